/*
 * Exercises PolarH10AndroidBridge against shadowed Bluetooth. setUp enables the adapter, grants
 * the scan and connect permissions, sets native handle 9 and starts a scan. Each test then feeds
 * scan results, bond broadcasts and GATT callbacks by hand. Recording.Gatt records writes without
 * answering them, so a test plays the strap by invoking the matching callback, and Recording.Strap
 * records what reaches the hand-off together with the handle. The tests pin down the order of
 * events: the scan stops on a match, connection waits for bonding, descriptors are written one at
 * a time, control writes queue behind the previous acknowledgment, and a disconnect closes the
 * connection.
 */
package ai.peldaria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import ai.peldaria.shenai_sdk.PolarH10AndroidBridge;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Recording.Strap.class, Recording.Gatt.class})
public class PolarH10Test {
    private static final int SUCCESS = BluetoothGatt.GATT_SUCCESS;

    private Activity activity;
    private BluetoothAdapter adapter;
    private ShadowBluetoothLeScanner scanner;
    private final PolarH10AndroidBridge bridge = PolarH10AndroidBridge.getInstance();
    private BluetoothGattCharacteristic control;
    private BluetoothGattCharacteristic data;

    @Before
    public void setUp() {
        Recording.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both Bluetooth permissions are granted so that neither the scan nor the connection is
        // blocked on a permission.
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        new ShenAIAndroidSDK().initialize(activity, "any-key");
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Every record the strap shadow makes carries this handle, 9.
        bridge.setNativeHandle(9);
        bridge.startPolarScan();
    }

    private static UUID uuid(String name) {
        // Reads the bridge's own private static UUIDs, so the service built here follows whatever
        // the bridge looks for.
        return ReflectionHelpers.getStaticField(PolarH10AndroidBridge.class, name);
    }

    private BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static String strapName() {
        // The prefix sits after "My " and before a suffix, so a match here means the prefix is
        // found anywhere in the name, not only at the start.
        return "My " + ReflectionHelpers.callStaticMethod(PolarH10AndroidBridge.class, "deviceNamePrefix") + " 1A2B";
    }

    private void found(BluetoothDevice device) {
        // Throws NoSuchElementException once the scan has stopped, so found() only works while a
        // scan callback is registered.
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // RSSI -50 and timestamp 0 are arbitrary; the tests vary only the device's name and bond
        // state.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
    }

    private void bonded(BluetoothDevice device) {
        // Sends the same broadcast the system sends when bonding completes, naming the device and
        // BOND_BONDED.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    private BluetoothGattCharacteristic characteristic(String name, int properties) {
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(uuid(name), properties, 0);
        // Each characteristic carries the client configuration descriptor that the bridge writes
        // to turn on indications or notifications.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                uuid("CCCD_UUID"), BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** Connects to the strap the scan found, up to its descriptor writes. */
    private BluetoothGatt connect(BluetoothDevice device) {
        // The connection is expected to open within 300 ms of the match; the first gatt opened for
        // the device is the one used.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service =
                new BluetoothGattService(uuid("PMD_SERVICE_UUID"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        control = characteristic("PMD_CONTROL_CHAR_UUID", BluetoothGattCharacteristic.PROPERTY_WRITE);
        data = characteristic("PMD_DATA_CHAR_UUID", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service.addCharacteristic(control);
        service.addCharacteristic(data);
        // Made discoverable before the connected callback, so that discovery started after
        // connecting finds the service.
        shadowOf(gatt).addDiscoverableService(service);
        callback(gatt).onConnectionStateChange(gatt, SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // 400 ms lets discovery finish and the first descriptor write go out.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return gatt;
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return shadowOf(gatt).getGattCallback();
    }

    @Test
    public void strapIsSetUpThenCommandsAndNotificationsFlowUntilDisconnect() {
        BluetoothDevice strap = device("00:11:22:33:AA:BB", strapName(), BluetoothDevice.BOND_BONDED);
        found(strap);
        // A matching strap stops the scan, leaving no callback registered.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        BluetoothGatt gatt = connect(strap);

        String controlDescriptor = "writeDescriptor " + control.getUuid() + " "
                + Arrays.toString(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        String dataDescriptor = "writeDescriptor " + data.getUuid() + " "
                + Arrays.toString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // At first only the control descriptor is written, with the indication value; the data
        // descriptor waits for that write to be acknowledged.
        assertEquals(Arrays.asList(controlDescriptor), Recording.calls);
        callback(gatt).onDescriptorWrite(gatt, control.getDescriptor(uuid("CCCD_UUID")), SUCCESS);
        callback(gatt).onDescriptorWrite(gatt, data.getDescriptor(uuid("CCCD_UUID")), SUCCESS);
        // The ready record for handle 9 appears only after both descriptor writes succeed.
        assertEquals(Arrays.asList(controlDescriptor, dataDescriptor, "ready 9"), Recording.calls);

        Recording.calls.clear();
        bridge.writeControlCharacteristic(new byte[] {1});
        bridge.writeControlCharacteristic(new byte[] {2});
        // The second write is held back until the first one is acknowledged.
        assertEquals(Arrays.asList("writeCharacteristic [1]"), Recording.calls);
        callback(gatt).onCharacteristicWrite(gatt, control, SUCCESS);
        assertEquals(Arrays.asList("writeCharacteristic [1]", "writeCharacteristic [2]"), Recording.calls);

        Recording.calls.clear();
        control.setValue(new byte[] {3});
        data.setValue(new byte[] {4});
        callback(gatt).onCharacteristicChanged(gatt, control);
        callback(gatt).onCharacteristicChanged(gatt, data);
        // Each notification goes to the hand-off for its own characteristic, together with handle
        // 9 and the value bytes.
        assertEquals(Arrays.asList("control 9 [3]", "data 9 [4]"), Recording.calls);

        callback(gatt).onConnectionStateChange(gatt, SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        bridge.writeControlCharacteristic(new byte[] {5});
        // The write after the disconnect is not sent, so only the two notification records remain.
        assertEquals(2, Recording.calls.size());
    }

    @Test
    public void onlyNamesHoldingThePrefixAreTakenAndUnbondedOnesBondFirst() {
        found(device("00:11:22:33:AA:01", null, BluetoothDevice.BOND_BONDED));
        found(device("00:11:22:33:AA:02", "Other strap", BluetoothDevice.BOND_BONDED));
        // The nameless device and the non-matching one are both ignored, and the scan keeps its
        // single callback.
        assertEquals(1, scanner.getScanCallbacks().size());

        BluetoothDevice strap = device("00:11:22:33:AA:03", strapName(), BluetoothDevice.BOND_NONE);
        found(strap);
        // The unbonded strap stops the scan, but no connection opens until it has bonded.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        BluetoothDevice other = device("00:11:22:33:AA:04", "Headphones", BluetoothDevice.BOND_BONDED);
        // A bond event for a different device must not start a connection to either device.
        bonded(other);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(strap).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());

        bonded(strap);
        // Runs the connection posted after the strap's bond event.
        ShadowLooper.idleMainLooper();
        connect(strap);
        // The single record is the control descriptor write, as in the first test.
        assertEquals(1, Recording.calls.size());
    }

    @Test
    public void aFailedDescriptorWriteEndsTheSetup() {
        BluetoothDevice strap = device("00:11:22:33:AA:BB", strapName(), BluetoothDevice.BOND_BONDED);
        found(strap);
        BluetoothGatt gatt = connect(strap);
        // A failure on the first descriptor write ends the setup there: no data descriptor write
        // follows and no ready record appears.
        callback(gatt).onDescriptorWrite(gatt, control.getDescriptor(uuid("CCCD_UUID")),
                BluetoothGatt.GATT_FAILURE);
        assertEquals(1, Recording.calls.size());
    }
}
