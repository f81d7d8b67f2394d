package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** The parts of the devices that Robolectric's shadows leave out, as a real device does them. */
public class DeviceShadows {

    /** An insecure RFCOMM socket connects like a secure one: the device's one socket. */
    @Implements(BluetoothDevice.class)
    public static class InsecureRfcomm extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * A HID device: a transfer on an IN endpoint takes the next packet that the device sends, or
     * fails (-1) when none comes within the timeout (0 waits without end) or the connection is
     * closed; OUT transfers go to the outgoing stream, or fail while failWrites is set.
     */
    @Implements(UsbDeviceConnection.class)
    public static class HidConnection extends ShadowUsbDeviceConnection {
        public static final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        public static HidConnection last;
        public static volatile boolean failWrites;
        private volatile boolean closed;

        public HidConnection() {
            last = this;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (closed) return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return failWrites ? -1 : super.bulkTransfer(endpoint, buffer, length, timeout);
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
            try {
                while (!closed && (timeout == 0 || System.nanoTime() < end)) {
                    byte[] packet = sent.poll(20, TimeUnit.MILLISECONDS);
                    if (packet == null) continue;
                    int n = Math.min(length, packet.length);
                    System.arraycopy(packet, 0, buffer, 0, n);
                    return n;
                }
            } catch (InterruptedException e) {
                // as a failed transfer
            }
            return -1;
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }
}
