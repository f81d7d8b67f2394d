/*
 * Finds the first attached USB device, opens an HID interface that has interrupt IN and OUT
 * endpoints, and exchanges text with it. connect stores the context, which has to be a
 * MainActivity, and the read handler, then setupDevice picks a device and setupConnection claims
 * the interface and starts a ConnectedThread. That thread blocks on the IN endpoint and hands each
 * decoded packet to the ReadHandler, while write sends text out through the same thread object.
 * The static connectedThread holds the shared connection state: non-null means connected, and it
 * is cleared under the MyUSB.class lock that write also holds. connect has to run before write,
 * because setupDevice uses the stored activity.
 */
package ag.bot.aplayer.tools;

import ag.bot.aplayer.MainActivity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import java.util.HashMap;

public class MyUSB {

  /**
   * Returns at once while a connection exists, so a second call keeps the first handler. The cast
   * throws ClassCastException for any context that is not a MainActivity.
   */
  public static void connect(Context context, ReadHandler readHandler) {
    if (connectedThread != null) return;

    MyUSB.context = context;
    mainActivity = (MainActivity) context;

    MyUSB.readHandler = readHandler;

    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    w("connect");

    setupDevice();
  }

  public static synchronized void write(String text) {
    // With no connection the text is dropped. The call only retries device setup, so the caller
    // has to write again once connected. Synchronized with onError, so the reader thread can't
    // end the connection during a write.
    if (connectedThread == null) {
      setupDevice();
      return;
    }
    connectedThread.write(text);
  }

  //---------------------------------------------------------------
  private static Context context;
  private static MainActivity mainActivity;
  private static UsbManager usbManager;
  private static ConnectedThread connectedThread;

  private static ReadHandler readHandler;

  /**
   * Runs on connect and on each write made without a connection, so a device plugged in later is
   * looked for again on every such write.
   */
  private static void setupDevice() {
    mainActivity.log("setupDevice");
    if (usbManager == null) return;

    final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    if (deviceList.isEmpty()) {
      toast("USB device not found");
      return;
    }

    // HashMap order is unspecified, so with several devices attached, which one is chosen is not
    // fixed.
    UsbDevice usbDevice = deviceList.values().iterator().next();
    w("setupDevice: v:"
            + usbDevice.getVendorId() + ".p:"
            + usbDevice.getProductId() + ".c:"
            + usbDevice.getDeviceClass() + ".s:"
            + usbDevice.getDeviceSubclass() + ".p:"
            + usbDevice.getDeviceProtocol()
    );

    if (usbDevice != null) setupConnection(usbDevice);
  }

  /**
   * The same action string registers usbReceiver and builds the permission PendingIntent, so the
   * broadcast always matches the receiver's filter.
   */
  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

  /**
   * The permission request is asynchronous: its answer goes to usbReceiver, and this method
   * carries on at once to open the device without waiting for it.
   */
  private static void setupConnection(UsbDevice usbDevice) {
    mainActivity.log("setupConnection");
    boolean perm = usbManager.hasPermission(usbDevice);
    w("perm:" + perm);

    if (!perm) {
      context.registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION)); // until the answer
      PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
      usbManager.requestPermission(usbDevice, permissionIntent);
    }

    try {
      UsbInterface usbInterface = null;
      UsbEndpoint usbEndpointIn = null, usbEndpointOut = null;

      w("setupConnection: getInterfaceCount:" + usbDevice.getInterfaceCount());
      //--------------------------------------------------------------
      for (int i = 0; i < usbDevice.getInterfaceCount(); ++i) {

        UsbInterface usbi = usbDevice.getInterface(i);
        w("usbi: " + usbi.toString());
        w("ic:" + usbi.getInterfaceClass());

        // USB_CLASS_HID = 3;
        if (usbi.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {

          // Bulk, control and isochronous endpoints are skipped; only interrupt endpoints count.
          for (int j = 0; j < usbi.getEndpointCount(); ++j) {

            UsbEndpoint usbe = usbi.getEndpoint(j);
            w("usbe: " + usbe.toString() + " " + usbe.getType() + " " + usbe.getDirection());

            // USB_ENDPOINT_XFER_INT = 3;
            if (usbe.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {

              // USB_DIR_IN = 0x80;
              if (usbe.getDirection() == UsbConstants.USB_DIR_IN) usbEndpointIn = usbe;

              // USB_DIR_OUT = 0;
              if (usbe.getDirection() == UsbConstants.USB_DIR_OUT) usbEndpointOut = usbe;
            }
          }

          usbInterface = usbi;
          // The endpoints found belong to this interface: it is the one to claim.
          if (usbEndpointIn != null && usbEndpointOut != null) break;
        }
      }

      // All three must be found; otherwise the device is reported as not compatible and nothing is
      // opened.
      boolean check = (usbInterface != null && usbEndpointIn != null && usbEndpointOut != null);
      w("setupConnection: " + "check:" + (usbInterface != null) + ".." + (usbEndpointIn != null) + ".." + (usbEndpointOut != null));
      if (check == false) {
        toast("USB device not compatible");
        return;
      }

      // A null connection or any exception from here on lands in the catch below, which leaves
      // connectedThread null, so the next write runs setup again.
      UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
      w("udc:" + usbDeviceConnection);
      // Passing true lets the system detach a kernel driver bound to the interface.
      usbDeviceConnection.claimInterface(usbInterface, true);

      // Both callbacks run on the reader thread, so readHandler receives text off the UI thread.
      // onError closes and clears the connection inside the MyUSB.class lock, so it cannot
      // interleave with write.
      ConnectedThread.ConnectedThreadHandler handler = new ConnectedThread.ConnectedThreadHandler() {
        @Override
        public void onRead(String text) {
          readHandler.onRead(text);
        }

        @Override
        public void onError() {
          synchronized (MyUSB.class) {
            connectedThread.close();
            connectedThread = null;
          }
        }
      };

      // Assigned before start, since onError reads connectedThread and the thread could otherwise
      // reach it first.
      connectedThread = new ConnectedThread(usbDeviceConnection, usbEndpointIn, usbEndpointOut, handler);
      connectedThread.start();
      toast("USB device connected");
    } catch (Exception e) {
      w("ERROR: " + e.toString());
      toast("USB device not connected");
      e.printStackTrace();
    }
  }

  /**
   * Only logs the answer and unregisters itself; it does not open a connection, so after a grant
   * the connection is made by the next setupDevice run, for example from write.
   */
  private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      w("usbReceiver.onReceive: " + action);

      if (ACTION_USB_PERMISSION.equals(action)) {
        // Unregistered on the first answer, so each request made by setupConnection registers it
        // anew.
        context.unregisterReceiver(this);
        synchronized (this) {
          UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            if (device != null) w("permission granted: " + device);
          } else w("permission denied: " + device);
        }
      }
    }
  };


  private static void w(String text) {
    Alog.w("MyUSB", text);
  }

  /**
   * Needs the context stored by connect.
   */
  private static void toast(String text) {
    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    w(text);
  }

  /**
   * Owns the opened connection and its two endpoints; close releases the connection and drops all
   * three references, so the object can't be used afterwards.
   */
  private static class ConnectedThread extends Thread {
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint usbEndpointIn;
    private UsbEndpoint usbEndpointOut;

    private ConnectedThreadHandler handler;

    public interface ConnectedThreadHandler {
      void onRead(String text);

      void onError();
    }

    public ConnectedThread(final UsbDeviceConnection usbDeviceConnection, final UsbEndpoint usbEndpointIn, final UsbEndpoint usbEndpointOut, ConnectedThreadHandler handler) {
      this.usbDeviceConnection = usbDeviceConnection;
      this.usbEndpointIn = usbEndpointIn;
      this.usbEndpointOut = usbEndpointOut;

      this.handler = handler;
    }

    public void run() {
      while (true) {
        int count;

        // One packet per read: with a max packet size of 64, each transfer fills up to 64 bytes.
        count = usbEndpointIn.getMaxPacketSize();
        byte[] bytes = new byte[count];

        // Timeout 0 waits for the next packet, however long the device is idle. A negative count
        // (the device is gone or the connection closed) leads to onError and ends the loop.
        count = usbDeviceConnection.bulkTransfer(usbEndpointIn, bytes, bytes.length, 0);
        // The bytes read are decoded with the default charset.
        String text = new String(bytes, 0, Math.max(count, 0));

        w("Read:" + count + "-" + text);
        // Only a normal return from onError ends the loop; if it throws, the empty text still goes
        // to onRead and the loop reads again.
        if (count < 0) {
          try {
            handler.onError();
            break;
          } catch (Exception e) {
            w(e.toString());
          }
        }
        // A zero-length read reaches onRead as an empty string.
        handler.onRead(text);
      }
    }

    /**
     * The string is encoded with the default charset and sent in one transfer; timeout 0 blocks
     * until the device accepts it or the transfer fails.
     */
    public void write(String text) {
      w("write:" + text);
      byte[] bytes = text.getBytes();
      int rc = usbDeviceConnection.bulkTransfer(usbEndpointOut, bytes, bytes.length, 0);
      // A failed write closes the connection; the reader's transfer then fails, and the reader
      // thread itself ends the connection through onError.
      if (rc < 0) {
        usbDeviceConnection.close();
      }
    }

    /**
     * Called from onError; nulling the fields means any later read or write on this object throws,
     * which is why connectedThread is cleared in the same locked step.
     */
    public void close() {
      usbDeviceConnection.close();
      usbDeviceConnection = null;
      usbEndpointOut = null;
      usbEndpointIn = null;
    }
  }

  /**
   * Implemented by the caller of connect; onRead is called on the reader thread with each packet's
   * text.
   */
  public interface ReadHandler {
    void onRead(String text);
  }
}
