/*
 * Shared state and Robolectric shadows for the SDK tests. Each shadow replaces one hand-off or
 * device call with a method that formats its arguments into a line in calls. The camera session
 * shadow also keeps every repeating request in requests and its callback in captureCallback. Tests
 * call reset first so that singletons and records start empty, then compare calls with an expected
 * list. settle and awaitCall let work posted to loopers, or run on other threads, land before that
 * comparison.
 */
package ai.peldaria.tests;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import ai.peldaria.shenai_sdk.AndroidAccelerometerBridge;
import ai.peldaria.shenai_sdk.PolarH10AndroidBridge;
import ai.peldaria.shenai_sdk.ShenAIView;
import ai.peldaria.shenai_sdk.ShenaiSdkAndroid;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Test shadows that record where a job ends in a native call or on a device. */
public final class Recording {
    /**
     * Copy-on-write because records can come from threads other than the test's, such as the
     * camera thread.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static final List<CaptureRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because it is written on the thread that submits the request and read by the test
     * thread.
     */
    public static volatile CameraCaptureSession.CaptureCallback captureCallback;
    /**
     * Returned as every renderer instance's id, so release and touch records can be matched
     * against 42.
     */
    public static final long INSTANCE_ID = 42;

    private Recording() {}

    /** Fresh singletons and records for each test. */
    public static void reset() {
        calls.clear();
        requests.clear();
        // Reflection goes by field name, so these names must match the SDK classes; nulling them
        // makes the next access build fresh objects.
        ReflectionHelpers.setStaticField(ShenaiSdkAndroid.class, "SDK_INSTANCE", null);
        ReflectionHelpers.setStaticField(AndroidAccelerometerBridge.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PolarH10AndroidBridge.class, "sInstance", null);
        // Reset to 0 in each test so that one test's logging level doesn't carry over to the next.
        ShenaiSdkAndroid.SetLoggingLevel(0);
    }

    static void record(Object... parts) {
        StringBuilder call = new StringBuilder();
        for (Object part : parts) {
            // A space goes before every part except the first, and byte arrays print their
            // contents; for example, ("control", 9L, {3}) gives "control 9 [3]".
            call.append(call.length() == 0 ? "" : " ")
                    .append(part instanceof byte[] ? Arrays.toString((byte[]) part) : part);
        }
        calls.add(call.toString());
    }

    /** Waits for a call made on another thread, such as the GL thread. */
    static boolean awaitCall(String call) throws InterruptedException {
        // Up to 500 tries of 10 ms, about five seconds of real time, ending early once the call
        // appears.
        for (int tries = 0; tries < 500 && !calls.contains(call); tries++) {
            Thread.sleep(10);
        }
        // Checked once more so that a call arriving during the last sleep still counts.
        return calls.contains(call);
    }

    /** Runs what the main and background loopers hold, such as the camera thread's callbacks. */
    static void settle() {
        // Three rounds because a task run on one looper may post work to a looper already idled in
        // that round; idle runs only what is due at the current clock time.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Implements(ShenAIView.class)
    public static class View extends ShadowGLSurfaceView {
        @Implementation
        protected void onTouchBegin(long instanceId, float x, float y, double timeSeconds) {
            record("touchBegin", instanceId, x, y, timeSeconds);
        }

        @Implementation
        protected void onTouchMove(long instanceId, float x, float y, double timeSeconds) {
            record("touchMove", instanceId, x, y, timeSeconds);
        }

        @Implementation
        protected void onTouchEnd(long instanceId, float x, float y, double timeSeconds) {
            record("touchEnd", instanceId, x, y, timeSeconds);
        }
    }

    /**
     * Named by a string because the renderer is a nested class, given by its binary name.
     */
    @Implements(className = "ai.peldaria.shenai_sdk.ShenAIView$ShenAIViewRenderer")
    public static class Renderer {
        @Implementation
        protected long createInstance() {
            return INSTANCE_ID;
        }

        @Implementation
        protected void release(long instanceId) {
            record("release", instanceId);
        }
    }

    @Implements(AndroidAccelerometerBridge.class)
    public static class Accelerometer {
        @Implementation
        protected static void nativeOnAccelerometerData(
                long handle, float x, float y, float z, long timestampNs) {
            // The handle, the three axis values and the timestamp land in one record, such as
            // "accel 5 1.0 2.0 3.0 77".
            record("accel", handle, x, y, z, timestampNs);
        }
    }

    @Implements(SensorManager.class)
    public static class Sensors extends ShadowSensorManager {
        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // Recorded before delegating, so the parent still tracks the listener for hasListener
            // and for event delivery.
            record("rate", rate);
            return super.registerListener(listener, sensor, rate);
        }
    }

    @Implements(PolarH10AndroidBridge.class)
    public static class Strap {
        @Implementation
        protected static void nativeOnDeviceReady(long handle) {
            // The handle alone is recorded, giving "ready 9" in PolarH10Test.
            record("ready", handle);
        }

        @Implementation
        protected static void nativeOnControlNotification(long handle, byte[] data) {
            record("control", handle, data);
        }

        @Implementation
        protected static void nativeOnDataNotification(long handle, byte[] data) {
            record("data", handle, data);
        }
    }

    /** Writes are recorded and left in flight; the test answers them as the strap would. */
    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @Implementation
        @Override
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            // Returns true as if the write were queued; nothing answers it, so the test must call
            // onDescriptorWrite itself.
            record("writeDescriptor", descriptor.getCharacteristic().getUuid(), descriptor.getValue());
            return true;
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // Only the value bytes are recorded, such as "writeCharacteristic [1]"; as with
            // descriptors, the test sends the acknowledgment.
            record("writeCharacteristic", characteristic.getValue());
            return true;
        }
    }

    /** As on a device, a null handler means the calling thread's looper. */
    @Implements(CameraDeviceImpl.class)
    public static class CameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // Without a handler, the session callbacks go to the calling thread's looper, where
            // settle can run them.
            super.createCaptureSession(outputs, callback,
                    handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    @Implements(CameraCaptureSessionImpl.class)
    public static class CaptureSession extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            // Kept in arrival order; CameraTest reads the last one as the current request.
            requests.add(request);
            // Each new request replaces the stored callback, so results always go to the callback
            // of the latest request.
            captureCallback = callback;
            return super.setRepeatingRequest(request, callback, handler);
        }
    }
}
