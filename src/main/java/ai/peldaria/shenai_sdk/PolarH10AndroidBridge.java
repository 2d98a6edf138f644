/*
 * Connects to a Bluetooth LE strap whose advertised name contains a fixed prefix, then sets up its
 * PMD service so native code can send it commands and receive its data. Control moves through a
 * chain of callbacks: a low-latency scan finds the device, then it is bonded if needed, a GATT
 * connection is made after a 300 ms delay, and services are discovered after another 400 ms. Next,
 * client-configuration descriptor writes run one at a time, and nativeOnDeviceReady fires after
 * the last one succeeds. After that, writeControlCharacteristic sends commands one at a time
 * through a queue, and notifications are routed to native code by characteristic UUID. The
 * callbacks share the GATT client, both characteristics, both queues and the in-flight flag, so
 * setNativeHandle should come before startPolarScan, and commands sent before discovery finishes
 * are dropped.
 */
package ai.peldaria.shenai_sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

public class PolarH10AndroidBridge {
    private static final String TAG = "ble";

    // Device name prefix, built from a char array
    private static String deviceNamePrefix() {
        // onScanResult tests advertised names with contains, so a name holding this text anywhere
        // matches, not only at its start.
        return new String(new char[] { 'P', 'o', 'l', 'a', 'r', ' ', 'H', '1', '0' });
    }

    // --- Singleton ---
    private static PolarH10AndroidBridge sInstance;
    /**
     * Lazily created under the class lock; both callback objects are per-instance fields, so all
     * BLE state lives in this single instance.
     */
    public static synchronized PolarH10AndroidBridge getInstance() {
        if (sInstance == null) {
            sInstance = new PolarH10AndroidBridge();
        }
        return sInstance;
    }

    // --- Static UUIDs for Polar H10 PMD service ---
    private static final UUID PMD_SERVICE_UUID =
            new UUID(-360186265315314809L, 2066460417870131400L);
    private static final UUID PMD_CONTROL_CHAR_UUID =
            new UUID(-360186261020347513L, 2066460417870131400L);
    /**
     * Together with the service UUID, used both to look up the characteristics after discovery and
     * to route incoming notifications in onCharacteristicChanged.
     */
    private static final UUID PMD_DATA_CHAR_UUID =
            new UUID(-360186256725380217L, 2066460417870131400L);
    private static final UUID CCCD_UUID =
            new UUID(0x0000290200001000L, 0x800000805F9B34FBL);

    // --- Member fields ---
    private long nativeHandle = 0;
    /**
     * Assigned on the main looper 300 ms after a connect is requested, and closed and set to null
     * on disconnect or a failed connection status.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Set only when services are discovered; while null, writeControlCharacteristic drops
     * commands.
     */
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;

    // Queue of descriptor writes, performed one at a time
    private final Deque<BluetoothGattDescriptor> descriptorWriteQueue = new ArrayDeque<>();

    // Queue of pending Control Point writes
    private final Deque<byte[]> controlWriteQueue = new ArrayDeque<>();
    /**
     * True from the moment a control write is issued until its onCharacteristicWrite, so at most
     * one control write is in flight at a time.
     */
    private boolean writingControlNow = false;

    private PolarH10AndroidBridge() {
        // private constructor to enforce singleton
    }

    // ---------------------------------------------------------------------
    // Setter for native handle
    // ---------------------------------------------------------------------
    public final void setNativeHandle(long handle) {
        this.nativeHandle = handle;
    }

    // ---------------------------------------------------------------------
    // BluetoothAdapter helper
    // ---------------------------------------------------------------------
    private BluetoothAdapter getBluetoothAdapter() {
        // Resolved fresh on every call, so a missing activity or Bluetooth service makes scanning
        // and stopping quietly do nothing.
        Activity act = ShenaiSdkAndroid.GetActivity();
        if (act == null) return null;
        BluetoothManager btManager = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) return null;
        return btManager.getAdapter();
    }

    // ---------------------------------------------------------------------
    // Start scanning for "Polar H10"
    // ---------------------------------------------------------------------
    public final void startPolarScan() {
        Activity act = ShenaiSdkAndroid.GetActivity();
        if (act == null) {
            return;
        }

        // Permission check on Android 12+; the result is not acted on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(act, "android.permission.BLUETOOTH_SCAN");
        }

        BluetoothAdapter adapter = getBluetoothAdapter();
        // A disabled adapter ends the call with no scan and no callback, so the caller gets no
        // signal that nothing will connect.
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }

        // No filters are passed, so every advertisement reaches scanCallback and matching by name
        // happens there.
        List<ScanFilter> filters = new ArrayList<>();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        scanner.startScan(filters, settings, scanCallback);
    }

    // ---------------------------------------------------------------------
    // Write the next queued descriptor
    // ---------------------------------------------------------------------
    private void writeNextDescriptor() {
        // An empty queue means each queued descriptor write has succeeded, or none were queued
        // because neither descriptor was found, and either way native code is told the device is
        // ready.
        if (descriptorWriteQueue.isEmpty()) {
            // Done enabling both indications/notifications
            if (nativeHandle != 0) {
                nativeOnDeviceReady(nativeHandle);
            }
            return;
        }
        // Only one descriptor write is issued here; the next comes from onDescriptorWrite on
        // success, so a failed write ends the chain and ready is never reported.
        BluetoothGattDescriptor desc = descriptorWriteQueue.poll();
        if (desc != null && bluetoothGatt != null) {
            bluetoothGatt.writeDescriptor(desc);
        }
    }

    // ---------------------------------------------------------------------
    // Stop scanning
    // ---------------------------------------------------------------------
    private void stopScanning() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    // ---------------------------------------------------------------------
    // Send the next queued Control Point write
    // ---------------------------------------------------------------------
    private void performNextControlWrite() {
        byte[] cmd;
        // Taking the command and setting the flag under the same lock keeps a concurrent
        // writeControlCharacteristic from starting a second write.
        synchronized (controlWriteQueue) {
            if (controlWriteQueue.isEmpty()) {
                return;
            }
            cmd = controlWriteQueue.poll();
            writingControlNow = true; // mark we're in the middle of a write
        }

        // Check that the characteristic supports writing
        int props = controlCharacteristic.getProperties();
        boolean hasWrite   = (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        boolean hasNoResp  = (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;

        // If the characteristic supports neither write type, this command is dropped and the flag
        // is cleared; later commands stay queued until the next enqueue call.
        if (!hasWrite && !hasNoResp) {
            writingControlNow = false; // we aren't going to proceed
            return;
        }

        // Write with response
        controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        controlCharacteristic.setValue(cmd);

        boolean status = bluetoothGatt.writeCharacteristic(controlCharacteristic);

        // When the write cannot be started, the flag is cleared so the next enqueue call can try
        // again; the command already taken from the queue is not put back.
        if (!status) {
            writingControlNow = false;
        }
        // else: wait for onCharacteristicWrite callback
    }

    // ---------------------------------------------------------------------
    // Queue a write to the Control Characteristic
    // ---------------------------------------------------------------------
    public final void writeControlCharacteristic(byte[] data) {
        // Before discovery has set the characteristic, or after a disconnect, the command is
        // discarded rather than queued.
        if (controlCharacteristic == null || bluetoothGatt == null) {
            return;
        }
        synchronized (controlWriteQueue) {
            controlWriteQueue.add(data);
            // If no active write in progress, kick off
            if (!writingControlNow) {
                // Runs while this lock is still held; performNextControlWrite takes the same
                // monitor again, which Java allows because monitors are reentrant.
                performNextControlWrite();
            }
        }
    }

    // ---------------------------------------------------------------------
    // BLE Scan Callback
    // ---------------------------------------------------------------------
    private final ScanCallback scanCallback = new ScanCallback() {
        // The strap being bonded; bond changes of other devices are ignored
        private BluetoothDevice bondingDevice;

        // Listen to bond state changes
        private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bondState =
                            intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                                    BluetoothDevice.BOND_NONE);
                    // A missing bond-state extra defaults to BOND_NONE, so only an explicit bonded
                    // state leads to a connect.
                    if (device != null && device.equals(bondingDevice)
                            && bondState == BluetoothDevice.BOND_BONDED) {
                        // Pairing done, stop listening and connect
                        context.unregisterReceiver(this);
                        connect(device);
                    }
                }
            }
        };

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Advertisements with no name are skipped, because matching depends only on the name.
            if (name == null) return;
            if (!name.contains(deviceNamePrefix())) {
                return; // skip non-Polar devices
            }
            // Scanning stops at the first matching device, before any bonding or connecting
            // begins.
            stopScanning();

            // An unbonded device is bonded first, and the connection starts from bondStateReceiver
            // once the bonded broadcast arrives.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // Not paired yet: do createBond now. We'll wait for bond callback
                bondingDevice = device;
                device.createBond();

                // Also register receiver to know when bond is complete
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                ShenaiSdkAndroid.GetActivity().registerReceiver(bondStateReceiver, filter);
            } else {
                // Already paired in system
                connect(device);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Forward each batched result to onScanResult
            for (ScanResult r : results) {
                // Each batched result goes through the same name match, bonding and connect path
                // as a single result.
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        // This helper starts GATT connection
        private void connect(BluetoothDevice device) {
            Activity act = ShenaiSdkAndroid.GetActivity();
            if (act == null) {
                return;
            }

            // Connect after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The GATT client is assigned inside the delayed task, so bluetoothGatt stays null
                // during the 300 ms before the connect call runs.
                bluetoothGatt =
                        device.connectGatt(act, /*autoConnect=*/false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            }, 300);
        }
    };
    // ---------------------------------------------------------------------
    // BluetoothGattCallback
    // ---------------------------------------------------------------------
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Service discovery runs only after a successful connection and waits 400 ms on the
            // main looper.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED) {

                // Discover services after a short delay
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    gatt.discoverServices();
                }, 400);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing the client and clearing the field means a new scan is needed before
                // reconnecting; writeControlCharacteristic drops commands from here on.
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // connection error: close the GATT client
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService pmdService = gatt.getService(PMD_SERVICE_UUID);
                if (pmdService != null) {
                    controlCharacteristic = pmdService.getCharacteristic(PMD_CONTROL_CHAR_UUID);
                    dataCharacteristic = pmdService.getCharacteristic(PMD_DATA_CHAR_UUID);

                    // Both characteristics are required; if either is missing, nothing is enabled
                    // and nativeOnDeviceReady never fires.
                    if (controlCharacteristic != null && dataCharacteristic != null) {
                        // 1) Enable local notifications
                        gatt.setCharacteristicNotification(controlCharacteristic, true);
                        gatt.setCharacteristicNotification(dataCharacteristic, true);

                        // 2) Now let's enqueue the descriptor writes
                        // CONTROL => INDICATION, DATA => NOTIFICATION
                        descriptorWriteQueue.clear();

                        // Enable Indication for control
                        BluetoothGattDescriptor controlDesc =
                                controlCharacteristic.getDescriptor(CCCD_UUID);
                        // A missing descriptor is left out of the queue rather than treated as an
                        // error; the control one is queued first, so its write runs first.
                        if (controlDesc != null) {
                            controlDesc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            descriptorWriteQueue.add(controlDesc);
                        }

                        // Enable Notification for data
                        BluetoothGattDescriptor dataDesc =
                                dataCharacteristic.getDescriptor(CCCD_UUID);
                        if (dataDesc != null) {
                            dataDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            descriptorWriteQueue.add(dataDesc);
                        }

                        // Now trigger the first descriptor write
                        writeNextDescriptor();
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // A failed descriptor write does not advance the queue.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Success: move to next
                writeNextDescriptor();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();

            // Notifications are dispatched by characteristic UUID, and any other characteristic or
            // a null value is ignored.
            if (PMD_CONTROL_CHAR_UUID.equals(uuid)) {
                if (nativeHandle != 0 && value != null) {
                    nativeOnControlNotification(nativeHandle, value);
                }
            } else if (PMD_DATA_CHAR_UUID.equals(uuid)) {
                if (nativeHandle != 0 && value != null) {
                    nativeOnDataNotification(nativeHandle, value);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            UUID uuid = characteristic.getUuid();
            // Only completions on the control characteristic release the in-flight flag and send
            // the next queued command.
            if (PMD_CONTROL_CHAR_UUID.equals(uuid)) {
                // Done with this write => unlock, check if more to write
                synchronized (controlWriteQueue) {
                    writingControlNow = false;
                    // Next, under the same lock so no enqueue starts a write in between
                    performNextControlWrite();
                }
            }
        }
    };

    // ---------------------------------------------------------------------
    // Native callbacks
    // ---------------------------------------------------------------------
    private static native void nativeOnDeviceReady(long handle);
    private static native void nativeOnControlNotification(long handle, byte[] data);
    private static native void nativeOnDataNotification(long handle, byte[] data);
}
