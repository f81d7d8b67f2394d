/*
 * Keeps one classic Bluetooth RFCOMM link to a bonded device chosen by name and passes the
 * received text to a Handler. connect stores the activity, handler and name. setupDevice then
 * finds the bonded address, and setupConnection opens the socket on an AsyncTask and starts
 * ConnectedThread, which reads in a loop. write sends through that thread; when there is none, it
 * starts a new connection attempt and drops the message. connectedThread marks a live link: it is
 * set when the socket connects and cleared by onError, by failed writes and by failed setups.
 */
package ag.bot.aplayer.tools;

import ag.bot.aplayer.MainActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

public class MyBT {
    /**
     * Replaced on every connect call, even when already connected, so the latest caller gets the
     * reads.
     */
    private static Handler readHandler;

    public static interface ReadHandler {
        void onRead(String data);
    }

    private static BluetoothAdapter bluetoothAdapter;
    private static MainActivity ma;
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int MESSAGE_READ = 2;

    private static String deviceName;

    /**
     * With a link already open this returns early after swapping the handler, and deviceName keeps
     * its earlier value.
     */
    public static void connect(MainActivity ma, String name, Handler rHandler) {
        w("connect: " + name);
        MyBT.ma = ma;
        readHandler = rHandler;
        if (connectedThread != null) {
            w("already connected: " + name);
            return;
        }
        deviceName = name;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            ma.toast("Bluetooth not enabled");
            return;
        }

        setupDevice();
    }

    public static void write(String msg) {
        w("write: " + msg);
        if (connectedThread == null) {
            setupDevice();
            return;
        }

        try {
            connectedThread.write(msg);
        } catch (Exception e) {
            ma.toastd("Could not send BT message");
            cancelConnectedThread();
        }
    }

    private static ConnectedThread connectedThread;

    private static void setupDevice() {
        w("setupDevice: " + deviceName);
        String address = getDeviceAddress(deviceName);
        // An unknown name also closes any current link.
        if (address == null) {
            ma.toastd("BT device not found: " + deviceName);
            cancelConnectedThread();
            return;
        }
        setupConnection(address);
    }

    private static void setupConnection(final String address) {
        w("setupConnection: " + address);

        // onError closes the socket and clears connectedThread, so the next write reconnects.
        final ConnectedThread.ConnectedThreadHandler ctHandler = new ConnectedThread.ConnectedThreadHandler() {
            @Override
            public void onRead(String data) {
                w("onRead: " + data);
                readHandler.onRead(data);
            }

            @Override
            public void onError() {
                w("onError:");
                if (connectedThread != null) {
                    connectedThread.close();
                }
                connectedThread = null;
            }
        };

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Tasks run one after the other: one queued earlier may have connected already.
                if (connectedThread != null) return null;
                BluetoothSocket btSocket = null;
                try {
                    bluetoothAdapter.cancelDiscovery();
                    BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(address);
                    // An insecure RFCOMM socket to the MY_UUID service record; connect blocks
                    // until the link is up or throws.
                    btSocket = dev.createInsecureRfcommSocketToServiceRecord(MY_UUID);
                    btSocket.connect();
                    w("Connected Socket");

                    connectedThread = new ConnectedThread(btSocket, ctHandler);
                    connectedThread.start();

                    w("BT device connected");

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (btSocket != null) btSocket.close(); // the socket that failed
                    } catch (IOException e2) {
                        w("Could not close socket");
                    }
                    // Also closes a thread created before the failure, so connectedThread is null
                    // after any failed attempt.
                    cancelConnectedThread();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (connectedThread != null) {
                    ma.toast("BT device connected: " + deviceName);
                } else {
                    ma.toast("BT device not connected: " + deviceName);
                }
            }
        }.execute();
    }

    private static String getDeviceAddress(String name) {
        w("getDeviceAddress: " + name);
        // Returns the address of the first bonded device whose name equals name exactly; devices
        // that are not bonded are never found.
        Set<BluetoothDevice> set = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice dev : set) {
            w("getDeviceAddress: " + dev.getName() + " - " + dev.getAddress());
            if (name.equals(dev.getName())) {
                return dev.getAddress();
            }
        }
        return null;
    }

    private static void cancelConnectedThread() {
        if (connectedThread != null) {
            connectedThread.close();
            connectedThread = null;
        }
    }

    public interface Handler {
        void onRead(String data);
    }

    private static class ConnectedThread extends Thread {
        private BluetoothSocket btSocket;
        private InputStream iStream;
        private OutputStream oStream;
        private ConnectedThreadHandler handler;

        public interface ConnectedThreadHandler {
            void onRead(String data);

            void onError();
        }

        public ConnectedThread(BluetoothSocket socket, ConnectedThreadHandler handler) {
            w("Create ConnectedThread");
            btSocket = socket;
            this.handler = handler;

            try {
                iStream = btSocket.getInputStream();
                oStream = btSocket.getOutputStream();
            } catch (IOException e) {
                w("Could not get streams");
                e.printStackTrace();
                this.handler.onError();
            }
        }

        public void run() {
            w("Run ConnectedThread");
            byte[] buffer = new byte[1024];  // buffer store for the stream
            while (true) {
                try {
                    // Read from the InputStream using the buffer argument
                    int len = iStream.read(buffer);
                    if (len <= 0) continue;
                    // Each chunk is decoded as ASCII, trimmed, and stripped of everything but
                    // letters and digits. So "A1\r\n" arrives as "A1", and a chunk of only spaces
                    // or newlines arrives as an empty string. A message split across two reads
                    // reaches the handler as two pieces.
                    String data = new String(buffer, 0, len, StandardCharsets.US_ASCII).trim().replaceAll("[^a-zA-Z0-9]", "");
                    handler.onRead(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    w("Disconnected");
                    handler.onError();
                    break;
                }
            }
        }

        public void write(String data) throws IOException {
            // Encodes with the platform default charset. An IOException goes to MyBT.write, which
            // then closes the link.
            oStream.write(data.getBytes());
        }

        /**
         * Closing the socket also makes a read blocked in run throw, which ends that loop.
         */
        public void close() {
            try {
                btSocket.close();
            } catch (IOException e) {
                w("Could not close socket");
                e.printStackTrace();
            }
        }
    }


    private static void w(String msg) {
        Alog.w("MyBT", msg);
    }
}
