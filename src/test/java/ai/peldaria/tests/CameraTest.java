/*
 * Drives the camera path of ShenaiSdkAndroid under Robolectric with camera2 shadows. setUp grants
 * the camera permission, initializes the SDK and hands it an output surface; each test then adds
 * cameras with chosen characteristics, calls SetupCamera and runs the loopers with
 * Recording.settle until the session starts. Recording.CaptureSession keeps every repeating
 * request and its callback. A test reads the last request back to check lock, focus, metering and
 * manual exposure settings, and feeds capture results through that callback. Covered here are
 * camera choice and its fallbacks, lock and unlock, manual parameter ranges, metering from the
 * face position, teardown, reconnection and the permission retry timer.
 */
package ai.peldaria.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.SizeF;
import android.view.Surface;

import ai.peldaria.shenai_sdk.ShenAIAndroidSDK;
import ai.peldaria.shenai_sdk.ShenaiSdkAndroid;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * One shadow gives session creation a handler when none is passed; the other records each
 * repeating request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Recording.CameraDevice.class, Recording.CaptureSession.class})
public class CameraTest {
    private Activity activity;
    private CameraManager cameraManager;

    @Before
    public void setUp() {
        Recording.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted up front so that SetupCamera can open a camera at once; the permission tests
        // deny it again afterwards.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        new ShenAIAndroidSDK().initialize(activity, "any-key");
        // Provided in setUp so a surface is in place before any test calls SetupCamera.
        ShenaiSdkAndroid.ProvideSurfaceForCamera(new Surface(new SurfaceTexture(0)));
    }

    /**
     * A camera whose sensor of the given width sits behind a 4.0 mm lens; width 0 gives neither,
     * nor sensitivity and exposure ranges.
     */
    private void addCamera(String id, int facing, float width, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        // The face-position metering fractions are scaled against this 4000 x 3000 active array.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Width 0 leaves out the physical size, the focal length and both ranges, which is how
        // tests reach the FoV fallback and the refusal of manual parameters.
        if (width > 0) {
            // The FoV expected in the first test comes from this width alone, over the 4.0 mm
            // focal length.
            shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(width, 3.6f));
            shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.0f});
            // Sensitivity 100 to 800 and exposure 1000 ns to 1 s bound the manual values that
            // ChangeCameraParameters accepts.
            shadow.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 800));
            shadow.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(1000L, 1000000000L));
        }
        // These are the two focus modes that lock and unlock switch between.
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraCharacteristics.CONTROL_AF_MODE_AUTO,
                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    /** The test clock stands still; a waiting call needs it to move on. */
    private static boolean withClockRunning(BooleanSupplier call) {
        AtomicBoolean done = new AtomicBoolean();
        // Each sleep moves the test clock on by 100 ms and the yield lets the waiting call observe
        // it; without this thread a call with a timeout would never see its timeout pass.
        new Thread(() -> {
            while (!done.get()) {
                SystemClock.sleep(100);
                Thread.yield();
            }
        }).start();
        try {
            return call.getAsBoolean();
        } finally {
            // Set in finally so the helper stops even if the call throws; it exits after at most
            // one more sleep.
            done.set(true);
        }
    }

    private static void result(int aeState, int awbState) {
        // Goes to the callback of the latest repeating request; the 200 and 10,000,000 ns values
        // are what GetCameraSensitivity and GetCameraExposureTime must report afterwards.
        Recording.captureCallback.onCaptureCompleted(null, lastRequest(),
                TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.CONTROL_AE_STATE, aeState)
                        .set(CaptureResult.CONTROL_AWB_STATE, awbState)
                        .set(CaptureResult.SENSOR_SENSITIVITY, 200)
                        .set(CaptureResult.SENSOR_EXPOSURE_TIME, 10000000L)
                        .build());
    }

    private static CaptureRequest lastRequest() {
        // Throws if nothing has been submitted yet, so callers settle the loopers first.
        return Recording.requests.get(Recording.requests.size() - 1);
    }

    @Test
    public void setupOpensTheFacingCameraAndDrivesItsSession() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 9.6f, 90);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 4.8f, 90);
        // With both cameras present, true is expected to pick the front one, and the FoV check
        // below proves which was chosen.
        ShenaiSdkAndroid.SetupCamera(true);
        Recording.settle();

        // Worked: front width 4.8 over 2 × 4.0 mm gives 0.6, so the FoV is 2·atan(0.6) ≈ 61.93°;
        // the back camera's 9.6 would give 2·atan(1.2) ≈ 100.39°.
        assertEquals(2 * Math.toDegrees(Math.atan(0.6)), ShenaiSdkAndroid.GetFoV(), 1e-3);
        assertEquals(90, ShenaiSdkAndroid.GetRotation());
        assertArrayEquals(new String[] {"BACKWARD_COMPATIBLE", "MANUAL_SENSOR"},
                ShenaiSdkAndroid.GetCameraCapabilities());
        assertEquals("FULL", ShenaiSdkAndroid.GetCameraHardwareLevel());
        // Setup submits exactly one repeating request, with continuous video focus.
        assertEquals(1, Recording.requests.size());
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                (int) lastRequest().get(CaptureRequest.CONTROL_AF_MODE));

        // Locking resubmits with AE and AWB locked and focus switched to AUTO.
        ShenaiSdkAndroid.LockCamera();
        assertTrue(lastRequest().get(CaptureRequest.CONTROL_AE_LOCK));
        assertTrue(lastRequest().get(CaptureRequest.CONTROL_AWB_LOCK));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO,
                (int) lastRequest().get(CaptureRequest.CONTROL_AF_MODE));
        // Unlocking clears the AE lock and goes back to continuous focus.
        ShenaiSdkAndroid.UnlockCamera();
        assertFalse(lastRequest().get(CaptureRequest.CONTROL_AE_LOCK));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                (int) lastRequest().get(CaptureRequest.CONTROL_AF_MODE));
        // With both states converged, the try-lock and reload calls below succeed within their
        // timeout of 10.
        result(CaptureResult.CONTROL_AE_STATE_CONVERGED, CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        assertEquals(200, ShenaiSdkAndroid.GetCameraSensitivity());
        assertEquals(10000000L, ShenaiSdkAndroid.GetCameraExposureTime());
        assertTrue(ShenaiSdkAndroid.TryLockCamera(10));
        assertTrue(lastRequest().get(CaptureRequest.CONTROL_AE_LOCK));
        ShenaiSdkAndroid.UnlockCamera();
        assertTrue(ShenaiSdkAndroid.ReloadCameraParameters(10));
        assertTrue(lastRequest().get(CaptureRequest.CONTROL_AE_LOCK));
        // Once locked, nothing is converged: try-lock gives up when the clock passes its timeout,
        // and reload locks what it has.
        result(CaptureResult.CONTROL_AE_STATE_LOCKED, CaptureResult.CONTROL_AWB_STATE_LOCKED);
        // Run with the clock moving, because the call only returns false once its timeout has
        // passed on the test clock.
        assertFalse(withClockRunning(() -> ShenaiSdkAndroid.TryLockCamera(10)));
        ShenaiSdkAndroid.UnlockCamera();
        assertFalse(withClockRunning(() -> ShenaiSdkAndroid.ReloadCameraParameters(10)));
        assertTrue(lastRequest().get(CaptureRequest.CONTROL_AE_LOCK));

        // Both 400 and 20,000,000 ns lie inside the camera's ranges, so the change is accepted; AE
        // is turned off so that camera2 applies the manual values.
        assertTrue(ShenaiSdkAndroid.ChangeCameraParameters(400, 20000000L));
        assertEquals(400, (int) lastRequest().get(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF,
                (int) lastRequest().get(CaptureRequest.CONTROL_AE_MODE));

        // After DeinitializeCamera, neither lock nor change may submit a request, and change
        // reports false.
        int submitted = Recording.requests.size();
        ShenaiSdkAndroid.DeinitializeCamera();
        ShenaiSdkAndroid.LockCamera();
        assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(400, 20000000L));
        assertEquals(submitted, Recording.requests.size());
    }

    @Test
    public void facePositionBecomesTheExposureMeteringRegion() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 4.8f, 90);
        ShenaiSdkAndroid.SetupCamera(true);
        Recording.settle();
        // Worked, as x, y, width and height fractions of the 4000 x 3000 array: left 0.25·4000 =
        // 1000, top 0.25·3000 = 750, right 1000 + 0.5·4000 = 3000, bottom 750 + 0.5·3000 = 2250.
        ShenaiSdkAndroid.SetFacePosition(0.25f, 0.25f, 0.5f, 0.5f);
        MeteringRectangle[] regions = lastRequest().get(CaptureRequest.CONTROL_AE_REGIONS);
        assertEquals(new Rect(1000, 750, 3000, 2250), regions[0].getRect());

        int submitted = Recording.requests.size();
        ShenaiSdkAndroid.DeinitializeCamera();
        // Ignored after teardown: the request count must not change.
        ShenaiSdkAndroid.SetFacePosition(0.1f, 0.1f, 0.2f, 0.2f);
        assertEquals(submitted, Recording.requests.size());
    }

    @Test
    public void withoutTheFacingCameraTheFirstIsUsedWithFallbacksAndNoManualParameters() {
        // With no front camera present, the first listed camera is used; this one has no size,
        // focal length or ranges, and orientation 0.
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 0, 0);
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, 4.8f, 90);
        ShenaiSdkAndroid.SetupCamera(true);
        // 50° is the fallback when no FoV can be derived; it is read before settle, so it is
        // already set when SetupCamera returns.
        assertEquals(50.0, ShenaiSdkAndroid.GetFoV(), 0);
        // Orientation 0 is expected to come back as 270.
        assertEquals(270, ShenaiSdkAndroid.GetRotation());
        Recording.settle();
        // The chosen camera has no sensitivity or exposure ranges, so any manual parameters are
        // refused.
        assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(400, 20000000L));
    }

    @Test
    public void manualParametersOutsideTheRangesAreRefused() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 4.8f, 90);
        ShenaiSdkAndroid.SetupCamera(true);
        Recording.settle();
        int submitted = Recording.requests.size();
        // Each probe sits one unit outside a bound: 99 below 100, 801 above 800, 999 ns below
        // 1000, and 1,000,000,001 ns above 1 s.
        assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(99, 20000000L));
        assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(801, 20000000L));
        assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(400, 999L));
        assertFalse(ShenaiSdkAndroid.ChangeCameraParameters(400, 1000000001L));
        // A refused change submits no request.
        assertEquals(submitted, Recording.requests.size());
    }

    @Test
    public void aDisconnectedCameraCanBeSetUpAgain() throws InterruptedException {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 4.8f, 90);
        ShenaiSdkAndroid.SetupCamera(true);
        Recording.settle();
        // The private camera thread is read by reflection so the test can wait for it to end after
        // the disconnect.
        HandlerThread cameraThread =
                ReflectionHelpers.getField(ShenaiSdkAndroid.getSdkInstance(), "cameraThread");
        shadowOf(cameraManager).triggerDisconnect();
        // Bounded at 5 seconds so that the test cannot hang on a thread that never ends.
        cameraThread.join(5000);
        ShenaiSdkAndroid.SetupCamera(true);
        Recording.settle();
        // Setup and reopen each submit one request, so a count of 2 shows that the second setup
        // opened the camera again.
        assertEquals(2, Recording.requests.size());
    }

    @Test
    public void withoutPermissionItAsksAndOpensOnceGranted() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 4.8f, 90);
        // Denies the camera permission again after the grant made in setUp.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ShenaiSdkAndroid.SetupCamera(true);
        // The prompt is expected to ask for the camera permission alone, under request code 108.
        assertEquals(108, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Three seconds with the permission still denied leave the camera closed, so FoV stays at
        // 0.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0.0, ShenaiSdkAndroid.GetFoV(), 0);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Within one second of the grant, a retry opens the camera and submits the first request.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Recording.settle();
        assertEquals(1, Recording.requests.size());
    }

    @Test
    public void theRetryTimerGivesUpAfterThirtyRetries() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, 4.8f, 90);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ShenaiSdkAndroid.SetupCamera(true);
        // 31 seconds of denial outlast the thirty retries, so the later grant finds no timer
        // running and FoV stays at 0.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0.0, ShenaiSdkAndroid.GetFoV(), 0);
    }
}
