/*
 * Scans for BLE advertisements and hands the minor of matching beacons to a Handler. init stores
 * the activity and handler and checks the adapter, location permission, enabled state and LE
 * scanner. startBluetooth then restarts the scan at once and again every T.MIN_5 through
 * MyHandler. Each result is parsed by ABeacon, filtered by the fixed UUID and by ConfigJson.major,
 * and debounced with lastScan and lastTime. Its minor, without leading zeros, goes to
 * handler.onScanBeacon. All state is static, so the process shares one scanner, and close stops
 * both the scan and the repeating restart.
 */
package ag.bot.aplayer.tools;

import ag.bot.aplayer.MainActivity;
import ag.bot.aplayer.ui.ConfigJson;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

public class MyBScanner {
    /**
     * Debounce window in milliseconds: the same minor seen again within this time is dropped.
     */
    private static final long LAST_DETECTION = T.SEC_3;
    private static MainActivity ma;
    private static Handler handler;
    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothLeScanner bluetoothLeScanner;
    private static android.os.Handler hScan;
    private static ScanCallback scanCallback = new ScanCallback() {
        // Runs for each advertisement. Nothing reaches the handler unless the record contains the
        // UUID and its major equals ConfigJson.major.
        public void onScanResult(int callbackType, ScanResult res) {
            super.onScanResult(callbackType, res);
            ScanRecord rec = res.getScanRecord();

            ABeacon beacon = new ABeacon(rec);
            if (!beacon.isAris) {
                return;
            }
            if (!T.eq(beacon.major, ConfigJson.major)) {
                return;
            }

            w("onScanResult: " + beacon.minor);

            // ignore the same beacon seen again within LAST_DETECTION ms
            if (T.eq(lastScan, beacon.minor) && System.currentTimeMillis() - lastTime < LAST_DETECTION) {
                return;
            }
            lastScan = beacon.minor;
            lastTime = System.currentTimeMillis();

            // Strips only leading zeros: "0012" becomes "12", and "0000" becomes the empty string.
            String minor = beacon.minor.replaceFirst("^0*", "");
            
            w("onScanResult: " + minor + " -- handler");

            handler.onScanBeacon(minor);
        }

        public void onScanFailed(int errorCode) {
            w("onScanFailed: " + errorCode);
        }
    };
    /**
     * These start as 0 and "", and a parsed minor is always four characters, so the first matching
     * beacon always passes the debounce.
     */
    private static long lastTime = 0;
    private static String lastScan = "";
    private static String UUID_ARIS = "3878f1cd-4263-4b71-bf1d-a49756074a53";
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    public static void init(MainActivity ma, Handler handler) {
        w("init: ");
        MyBScanner.ma = ma;
        MyBScanner.handler = handler;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            toast("Bluetooth not supported");
            return;
        }
        if (!ma.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            toast("Grant Location permission");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            toast("Bluetooth not enabled");
            return;
        }

        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            toast("BLE not enabled");
            return;
        }

        startBluetooth();
    }

    public static void close() {
        if (bluetoothLeScanner != null) bluetoothLeScanner.stopScan(scanCallback);
        MyHandler.cancel(hScan);
    }

    private static void startBluetooth() {
        w("startBluetooth: ");
        // Cancels any earlier interval first, so calling init again does not stack repeating
        // restarts.
        if (hScan != null) MyHandler.cancel(hScan);

        hScan = MyHandler.interval(T.MIN_5, new Runnable() {
            @Override
            public void run() {
                startScanning();
            }
        });
        startScanning();
    }

    private static void startScanning() {
        w("startScanning: ");
        try {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            builder.setReportDelay(0);
            ScanSettings settings = builder.build();
            // Stopping before starting lets each periodic restart reuse the same callback. A null
            // filter list reports every advertisement, and onScanResult does the filtering.
            bluetoothLeScanner.stopScan(scanCallback);
            bluetoothLeScanner.startScan(null, settings, scanCallback);
        } catch (Exception e) {
            w("startScanning: error");
            e.printStackTrace();
        }
    }

    private static void stopScanning() {
        w("stopScanning: ");
        try {
            if (bluetoothLeScanner == null) return;
            bluetoothLeScanner.stopScan(scanCallback);
            bluetoothLeScanner = null;
        } catch (Exception e) {
            w("Could not stop scan: " + e.getMessage());

        }
    }

    /**
     * Needs ma, so init must have run first.
     */
    public static void toast(String msg) {
        w(msg);
        ma.toast(msg);
    }

    private static void w(String msg) {
        Alog.w("MyBScanner", msg);
    }

    /**
     * Looks for the UUID's hex, without dashes, anywhere in the lowercase hex dump of the record.
     * major is the next 4 hex chars (2 bytes) and minor the 4 after them. For example, if the UUID
     * ends at hex offset 40, major is chars 40 to 43 and minor is chars 44 to 47.
     */
    private static class ABeacon {
        public boolean isAris = false;
        public String minor = "";
        public String major = "";

        public ABeacon(ScanRecord rec) {
            String rawData = bytesToHex(rec.getBytes());

            String uuid = UUID_ARIS.replaceAll("-", "");
            isAris = rawData.contains(uuid);

            if (!isAris) return;

            // major and minor follow the UUID, 4 hex chars each
            int sep = rawData.indexOf(uuid);
            sep += uuid.length();

            major = rawData.substring(sep, sep + 4);
            minor = rawData.substring(sep + 4, sep + 8);
        }

        /**
         * Each byte becomes two lowercase hex chars, high nibble first, so 0xA5 becomes "a5".
         * Lowercase matches the form of the UUID constant being searched for.
         */
        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        }
    }

    public interface Handler {
        void onScanBeacon(String minor);
    }
}
