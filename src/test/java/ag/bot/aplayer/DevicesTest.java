/*
 * Checks three kinds of outside input to the player. A bonded Bluetooth device named Remote sends
 * serial commands that play a video or launch an app. BLE scan results pick content by their major
 * and minor. A USB HID device is opened, read and written. Each test first reaches MainActivity
 * through connect, then drives the Robolectric shadows of the adapter, scanner or USB manager and
 * waits with Host.settle for toasts, the video or outgoing intents to follow. Permissions and
 * devices are set up before each init call, since each call reports only what it finds at that
 * moment.
 */
package ag.bot.aplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ag.bot.aplayer.tools.MyBScanner;
import ag.bot.aplayer.tools.MyUSB;
import ag.bot.aplayer.ui.MyApplication;
import ag.bot.aplayer.ui.MyPlayer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import host.DeviceShadows;
import host.Host;
import host.TestHost;

import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers the DeviceShadows replacements for this class; HidConnection keeps, in static fields,
 * the last connection, a queue of bytes for the app's reader and a switch that makes writes fail.
 */
@Config(shadows = {DeviceShadows.InsecureRfcomm.class, DeviceShadows.HidConnection.class})
public class DevicesTest extends AppTest {

    private static final String SHOP_APP = "com.example.tv.shop";

    @Test
    public void bluetoothRemoteLaunchesTheAppOrPlaysTheVideo() throws Exception {
        // Granted before connect, so the Bluetooth attempt made while connecting reaches the
        // device lookup and toasts that Remote is not among the bonded devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = connect("app1");
        assertTrue(ShadowToast.showedToast("BT device not found: Remote"));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, initBTConnection only toasts instead of looking for the device.
        shadowOf(adapter).setEnabled(false);
        main.initBTConnection();
        assertTrue(ShadowToast.showedToast("Bluetooth not enabled"));

        shadowOf(adapter).setEnabled(true);
        // The bonded device carries the name Remote, the name the toasts report.
        BluetoothDevice remote = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(remote).setName("Remote");
        shadowOf(adapter).setBondedDevices(Set.of(remote));
        main.initBTConnection();
        main.initBTConnection(); // a second call before the connection is made: one connection
        assertTrue(Host.settle(() -> ShadowToast.showedToast("BT device connected: Remote")));
        // Drains pending work so the count below sees every thread the two calls started; exactly
        // one MyBT$ConnectedThread shows the second call did not open another connection.
        TestHost.drain();
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("MyBT$ConnectedThread")).count());
        // Bytes written to this shadow socket's feeder reach the app's connected thread as if the
        // remote sent them.
        OutputStream sends = shadowOf(remote.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        // Command 2, ended by CR LF, plays aris_media_v2.mp4.
        sends.write("2\r\n".getBytes());
        assertTrue(Host.settle(() -> "aris_media_v2.mp4".equals(video())));
        TestHost.installApp(SHOP_APP);
        Thread.sleep(300); // clicks closer than 250 ms to the last are dropped
        // Sent without a line ending, command 5 still launches SHOP_APP, and the click log keeps
        // it as "BT 5," followed by its timestamp.
        sends.write("5".getBytes());
        assertTrue(Host.settle(() -> Host.outside.stream().anyMatch(i -> SHOP_APP.equals(i.getPackage()))));
        assertTrue(MyApplication.pref.getClicks().contains("BT 5,"));
    }

    // Builds a scan result from one advertisement: a fixed hex prefix, the four-digit major and
    // minor, and a final byte, each pair of hex digits parsed into one byte, so major "0009" gives
    // the bytes 0x00 and 0x09. Pairs above 7f become negative bytes through the cast, which keeps
    // the bit pattern.
    private static ScanResult beacon(String major, String minor) {
        String hex = "0201061aff4c000215" + "3878f1cd42634b71bf1da49756074a53" + major + minor + "c5";
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new ScanResult(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), ScanRecord.parseFromBytes(bytes), -60, 0);
    }

    @Test
    public void beaconOfTheConfigMajorPlaysItsMinor() {
        MainActivity main = connect("app2");
        assertTrue(ShadowToast.showedToast("Grant Location permission"));
        MyBScanner.close(); // no scan was started
        // After the grant, calling initBTConnection again starts the scan; the first registered
        // callback is taken so results can be delivered by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.initBTConnection();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        int all = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
        callback.onScanResult(all, beacon("0009", "0001"));
        assertTrue(Host.settle(() -> "aris_media_v1.mp4".equals(video())));

        // Switching to v2 first makes the two ignored results below visible: had either played,
        // the video would be v1 again.
        MyPlayer.play("2");
        assertTrue(Host.settle(() -> "aris_media_v2.mp4".equals(video())));
        callback.onScanResult(all, beacon("0008", "0001")); // another major
        callback.onScanResult(all, beacon("0009", "0001")); // the same beacon within 3 s
        // Gives the app 200 ms so that a play, had one been queued, would show; v2 still showing
        // means both results were dropped.
        Host.run(200);
        assertEquals("aris_media_v2.mp4", video());
        // Moving the clock 3 s on ends the repeat window, so the same beacon plays v1 again.
        Host.advance(Duration.ofSeconds(3));
        callback.onScanResult(all, beacon("0009", "0001"));
        assertTrue(Host.settle(() -> "aris_media_v1.mp4".equals(video())));
    }

    // Builds a device with one configuration holding one HID-class interface. Endpoint 0x81 has
    // the IN direction bit 0x80 set and 0x01 is OUT; both are interrupt endpoints with 64-byte
    // packets and an interval of 10. With withOut false only the IN endpoint exists, which connect
    // reports as not compatible.
    private static UsbDevice hid(boolean withOut) {
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10);
        hid.setEndpoints(withOut ? new Parcelable[] {in, out} : new Parcelable[] {in});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[] {hid});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "keys", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void usbHidDeviceIsOpenedReadAndWritten() throws Exception {
        MainActivity main = connect("app1");
        List<String> read = new CopyOnWriteArrayList<>();
        MyUSB.connect(main, read::add);
        assertEquals("USB device not found", ShadowToast.getTextOfLatestToast());
        UsbManager usb = (UsbManager) main.getSystemService(Context.USB_SERVICE);
        UsbDevice inOnly = hid(false);
        shadowOf(usb).addOrUpdateUsbDevice(inOnly, true);
        MyUSB.connect(main, read::add);
        assertEquals("USB device not compatible", ShadowToast.getTextOfLatestToast());

        // The IN-only device is removed first so the next connect sees only the device with both
        // endpoints.
        shadowOf(usb).removeUsbDevice(inOnly);
        shadowOf(usb).addOrUpdateUsbDevice(hid(true), true);
        MyUSB.connect(main, read::add);
        assertEquals("USB device connected", ShadowToast.getTextOfLatestToast());
        // "led on" is six bytes, so the six-byte buffer reads back exactly what the app sent.
        MyUSB.write("led on");
        byte[] written = new byte[6];
        DeviceShadows.HidConnection.last.readOutgoingData(written);
        assertEquals("led on", new String(written));
        Thread.sleep(1200); // the device is idle over a second
        // Bytes queued here reach the app's reader, which hands the text to read::add; startsWith
        // below lets any bytes after the text pass.
        DeviceShadows.HidConnection.sent.add("key 1".getBytes());
        assertTrue(Host.settle(() -> !read.isEmpty()));
        assertTrue(read.get(0).startsWith("key 1"));

        // a write that fails ends the connection, without a crash of the reader; the next write sets it up again
        DeviceShadows.HidConnection.failWrites = true;
        // The failing write and 300 ms of running happen inside TestHost.exitStatusOf, whose
        // returned status is not checked here.
        TestHost.exitStatusOf(() -> {
            MyUSB.write("led off");
            Host.run(300);
        });
        DeviceShadows.HidConnection.failWrites = false;
        // No "Exception" in the error log means the reader ended without storing a crash.
        assertFalse(MyApplication.pref.getError().contains("Exception"));
        // The next write sets the connection up again and toasts "USB device connected" once more.
        MyUSB.write("led on");
        assertEquals("USB device connected", ShadowToast.getTextOfLatestToast());
    }
}
