/*
 * Wraps the Android Camera2 API in one lazily created instance that holds the activity, the output
 * surface and all camera state, while static methods forward calls to it. initializeCamera asks
 * for camera permission if needed and polls for it once a second. It then picks a front or back
 * camera, records its capabilities, hardware level, field of view and orientation, and opens the
 * device on its own handler thread. Opening continues asynchronously: onOpened builds a
 * record-template request aimed at the surface, and onConfigured starts it repeating. Lock,
 * unlock, manual-exposure and face-region calls all edit that one shared request builder and
 * resubmit it. The capture callback stores the latest sensitivity, exposure and color correction,
 * and opens condition variables when auto exposure and white balance converge or lock.
 */
package ai.peldaria.shenai_sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.SizeF;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ShenaiSdkAndroid {
  /**
   * Passed to requestPermissions; the activity's permission result callback receives it back to
   * identify this request.
   */
  private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 108;
  /**
   * With the one-second interval the poll checks at most 31 times: once at 1 s, then 30 reposts,
   * the last check near 31 s after the request.
   */
  private static final int MAX_RETRY_COUNT = 30;

  /**
   * Reset to 0 by each startRetryTimer; it counts reposted checks, not the first one.
   */
  private int retryCount = 0;

  private static final long RETRY_INTERVAL_MS = 1000;

  /**
   * Main-thread handler for the permission poll; deinitializeCamera removes every pending runnable
   * from it.
   */
  private Handler retryHandler;
  /**
   * Created by getSdkInstance; most static entry points below dereference it directly, so it must
   * exist before they are called.
   */
  private static ShenaiSdkAndroid SDK_INSTANCE;

  private ShenAIAndroidSDK.EventCallback eventCallback;

  private boolean sdk_lib_loaded = false;

  private Activity mainActivity;
  /**
   * Lens choice saved by initializeCamera so the permission poll can call it again with the same
   * value.
   */
  private boolean retryFrontCamera;

  /**
   * Device limits read at initialization; changeCameraParameters rejects values outside them, and
   * a null range rejects every value.
   */
  private Range<Integer> sensitivityRange;
  private Range<Long> exposureTimeRange;

  /**
   * Field of view in degrees from the sensor width, 0 until initializeCamera computes it.
   */
  private double fov = 0;
  /**
   * Sensor orientation in degrees as reported, except that 0 is replaced by 270.
   */
  private long rotation = 0;

  /**
   * Updated from each completed capture result that carries the value, so these reflect what the
   * sensor actually used; exposure time is in nanoseconds.
   */
  private int currentSensitivity = 0;
  private long currentExposureTime = 0;
  /**
   * Stays null until a capture result carries both color correction gains and transform.
   */
  private String colorCorrection = null;


  private CameraManager cameraManager;
  private Surface cameraSurface;
  private CameraDevice cameraDevice;
  private CameraCaptureSession cameraCaptureSession;
  private HandlerThread cameraThread;
  /**
   * Non-null from the start of opening until deinitializeCamera; initializeCamera treats a
   * non-null value as a camera already open or opening.
   */
  private Handler cameraThreadHandler;
  /**
   * One builder shared by every setter: each change is written into it and the whole request
   * rebuilt, so earlier settings such as a metering region persist in later requests.
   */
  private CaptureRequest.Builder captureRequestBuilder;

  /**
   * Sensor active array in pixels, used to scale face fractions into metering coordinates.
   */
  private Rect activeArraySize;
  /**
   * Autofocus mode chosen by getPreferredAfMode, used for the first request and restored on
   * unlock.
   */
  private int afMode;

  private Set<CameraCapabilities> cameraCapabilities;
  private HardwareLevel cameraHardwareLevel;
  /**
   * Records whether exposure was last switched to automatic control by lockCamera or to manual
   * values by changeCameraParameters.
   */
  private CameraMode cameraMode = CameraMode.AUTOMATIC;

  private CameraCaptureSession.CaptureCallback captureCallback;
  /**
   * The capture callback opens the first only while AE and AWB both report converged and the
   * second only while both report locked; tryLockCamera waits on the first.
   */
  private ConditionVariable cameraParametersConvergedCV;
  private ConditionVariable cameraParametersLockedCV;

  /**
   * A message is logged when this level's ordinal is at most the message's, so DEBUG lets every
   * message through and ERROR lets only errors through.
   */
  private static ShenaiLoggingLevel loggingLevel = ShenaiLoggingLevel.DEBUG;

  private ShenaiSdkAndroid() {
    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
      Log.i("mxlib", "ShenAI instance constructed!");
    }
  }

  /**
   * Creates the single instance on the first call; every later call returns that same object.
   */
  public static ShenaiSdkAndroid getSdkInstance() {
    if (SDK_INSTANCE == null) {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
        Log.i("mxlib", "Creating ShenAI instance...");
      }
      SDK_INSTANCE = new ShenaiSdkAndroid();
    }
    return SDK_INSTANCE;
  }

  public void dispose() {}

  /**
   * Needs attachToActivity to have been called first.
   */
  public String getAppDir() {
    return mainActivity.getFilesDir().getAbsolutePath();
  }

  public double getFoV() {
    return this.fov;
  }

  public long getRotation() {
    return this.rotation;
  }

  public long getSensitivity() {
    return this.currentSensitivity;
  }

  public long getExposureTime() {
    return this.currentExposureTime;
  }

  public String getColorCorrection() {
    return this.colorCorrection;
  }

  /**
   * Must be set before initializeCamera, which returns 0 without it; the capture session and every
   * request target this surface.
   */
  public void attachCameraToSurface(Surface surface) {
    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
      Log.i("mxlib", "HELO MISTER, GONA SAVE A NICE SURFACE!");
    }
    this.cameraSurface = surface;
  }

  public void attachToActivity(Activity activity) {
    this.mainActivity = activity;
  }

  public void setEventCallback(ShenAIAndroidSDK.EventCallback callback) {
    this.eventCallback = callback;
  }



  /**
   * Requires initializeCamera to have read a camera's characteristics, since the set is null
   * before that. EnumSet iterates in declaration order, so names come back in enum order, not
   * device order.
   */
  public String[] getCameraCapabilities() {
    List<String> capabilities = new ArrayList<String>();
    for (CameraCapabilities capability : cameraCapabilities) {
      capabilities.add(capability.name());
    }
    return capabilities.toArray(new String[0]);
  }

  /**
   * Replaces any set from an earlier camera with a fresh one; unknown codes are logged and
   * dropped, and repeated codes collapse into one entry.
   */
  private void acquireCameraCapabilities(CameraCharacteristics characteristics) {
    int[] capabilities =
        characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
    cameraCapabilities = EnumSet.noneOf(CameraCapabilities.class);
    for (int capability : capabilities) {
      switch (capability) {
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE:
          cameraCapabilities.add(CameraCapabilities.BACKWARD_COMPATIBLE);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR:
          cameraCapabilities.add(CameraCapabilities.MANUAL_SENSOR);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING:
          cameraCapabilities.add(CameraCapabilities.MANUAL_POST_PROCESSING);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW:
          cameraCapabilities.add(CameraCapabilities.RAW);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING:
          cameraCapabilities.add(CameraCapabilities.PRIVATE_REPROCESSING);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS:
          cameraCapabilities.add(CameraCapabilities.READ_SENSOR_SETTINGS);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE:
          cameraCapabilities.add(CameraCapabilities.BURST_CAPTURE);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING:
          cameraCapabilities.add(CameraCapabilities.YUV_REPROCESSING);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT:
          cameraCapabilities.add(CameraCapabilities.DEPTH_OUTPUT);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO:
          cameraCapabilities.add(CameraCapabilities.CONSTRAINED_HIGH_SPEED_VIDEO);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MOTION_TRACKING:
          cameraCapabilities.add(CameraCapabilities.MOTION_TRACKING);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA:
          cameraCapabilities.add(CameraCapabilities.LOGICAL_MULTI_CAMERA);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME:
          cameraCapabilities.add(CameraCapabilities.MONOCHROME);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_SECURE_IMAGE_DATA:
          cameraCapabilities.add(CameraCapabilities.SECURE_IMAGE_DATA);
          break;
        case 14: // REQUEST_AVAILABLE_CAPABILITIES_SYSTEM_CAMERA
          cameraCapabilities.add(CameraCapabilities.SYSTEM_CAMERA);
          break;
        case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_OFFLINE_PROCESSING:
          cameraCapabilities.add(CameraCapabilities.OFFLINE_PROCESSING);
          break;
        default:
          if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            Log.w("mxlib", "Unknown camera capability " + capability);
          }
      }
    }
  }

  /**
   * Requires initializeCamera to have read a camera's characteristics; the field is null before
   * that.
   */
  public String getCameraHardwareLevel() {
    return cameraHardwareLevel.name();
  }

  /**
   * Any level outside the five known constants is logged and stored as UNKNOWN.
   */
  private void acquireHardwareLevel(CameraCharacteristics characteristics) {
    int level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
    switch (level) {
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
        cameraHardwareLevel = HardwareLevel.LIMITED;
        break;
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
        cameraHardwareLevel = HardwareLevel.FULL;
        break;
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
        cameraHardwareLevel = HardwareLevel.LEGACY;
        break;
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
        cameraHardwareLevel = HardwareLevel.LEVEL_3;
        break;
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
        cameraHardwareLevel = HardwareLevel.EXTERNAL;
        break;
      default:
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
          Log.w("mxlib", "Unknown supported hardware level " + level);
        }
        cameraHardwareLevel = HardwareLevel.UNKNOWN;
    }
  }

  /**
   * Runs on the main thread after the permission prompt. A check that finds permission granted
   * calls initializeCamera with the saved lens choice, which repeats its own guards; otherwise the
   * runnable reposts itself until the retry limit, then stops without notice.
   */
  private void startRetryTimer() {
    retryCount = 0;
    retryHandler = new Handler(Looper.getMainLooper());
    retryHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        boolean cameraPermissionGiven = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (cameraPermissionGiven)
        {
          // Once permission is seen the chain ends here and is not reposted.
          initializeCamera(retryFrontCamera);
        } else {
          if (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            retryHandler.postDelayed(this, RETRY_INTERVAL_MS);
          }
        }
      }
    }, RETRY_INTERVAL_MS);
  }

  /**
   * Returns the field of view in degrees once opening has been issued, or 0.0 when skipped,
   * deferred for permission or failed. The device opens asynchronously, so on return the session
   * and request builder are not ready yet.
   */
  public double initializeCamera(boolean isFrontCamera) {
      // A non-null camera thread handler means a camera is already open or opening, so repeated
      // calls do nothing and return 0. A missing activity or surface also returns 0 without
      // opening anything.
      if (this.mainActivity == null || this.cameraSurface == null || this.cameraThreadHandler != null) {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
      Log.i("mxlib", "NEVERMIND, NOT INITIALIZING AFTER ALL!");
      }
      return 0.0;
      }

      this.retryFrontCamera = isFrontCamera;

      if (ContextCompat.checkSelfPermission(this.mainActivity, Manifest.permission.CAMERA)
      != PackageManager.PERMISSION_GRANTED) {
      // Returns at once after prompting; the poll started next calls this method again once
      // permission appears.
      ActivityCompat.requestPermissions(this.mainActivity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSIONS_REQUEST_CODE);
      startRetryTimer();
      return 0.0;
    } else {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
        Log.i("mxlib", "MISTER, ON THE BEST WAY TO INITIALIZE THE CAMERA!");
      }
      try {
        int lensFacing;
        if (isFrontCamera) {
          lensFacing = CameraCharacteristics.LENS_FACING_FRONT;
        } else {
          lensFacing = CameraCharacteristics.LENS_FACING_BACK;
        }

        cameraManager = (CameraManager) mainActivity.getSystemService(Context.CAMERA_SERVICE);
        String[] cameraIds = cameraManager.getCameraIdList();
        // Fallback when no camera faces the requested way: the first listed id is used.
        String cameraId = cameraIds[0];
        // The first id in list order with a matching facing wins.
        for (String id : cameraIds) {
          CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
          if (c.get(CameraCharacteristics.LENS_FACING) == lensFacing) {
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
              Log.i("mxlib", "Hereby we have elected camera " + id);
            }
            cameraId = id;
            break;
          }
        }
        CameraCharacteristics cameraCharacteristics =
            cameraManager.getCameraCharacteristics(cameraId);

        acquireCameraCapabilities(cameraCharacteristics);
        acquireHardwareLevel(cameraCharacteristics);

        activeArraySize = new Rect(
          cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
        SizeF physicalSize =
            cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = cameraCharacteristics.get(
            CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        sensitivityRange = cameraCharacteristics.get(
            CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
          if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()
                  && sensitivityRange != null) {
              Log.i("Upper sensitivity value :",
                      String.valueOf(sensitivityRange.getUpper()));
          }

          if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()
                  && sensitivityRange != null) {
              Log.i("Lower sensitivity value :",
                      String.valueOf(sensitivityRange.getLower()));
          }

        exposureTimeRange = cameraCharacteristics.get(
              CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
          if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()
                  && exposureTimeRange != null) {
              Log.i("Upper exposure time value :",
                      String.valueOf(exposureTimeRange.getUpper()));
          }

          if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()
                  && exposureTimeRange != null) {
              Log.i("Lower exposure time value :",
                      String.valueOf(exposureTimeRange.getLower()));
          }

        afMode = getPreferredAfMode(cameraCharacteristics);

        // Only the first listed focal length is used; with none, 0 leads into the fallback below.
        float focalLengthMm = 0;
        if (focalLengths != null && focalLengths.length > 0) {
          focalLengthMm = focalLengths[0];
        } else {
          if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            Log.w("mxlib", "No focal length available, using 0");
          }
        }

        float width = 0;
        if (physicalSize != null) {
          width = physicalSize.getWidth();
        }

        // Example: a sensor 4.8 mm wide with a 4.0 mm lens gives atan(0.6) = 0.5404 rad, doubled
        // to 1.0808 rad, or about 61.9 degrees.
        double fov =
            Math.atan(width / (2.0f * focalLengthMm)) * 2.0 * 180.0 / Math.PI;
        // NaN arises when width and focal length are both 0; a zero width with a real lens gives 0
        // degrees, which the 5-degree floor also replaces with 50.
        if (Double.isNaN(fov) || fov < 5.0) {
          if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            Log.w("mxlib", "No FOV available, using 50");
          }
          fov = 50.0;
        }
        this.fov = fov;
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
          Log.i("mxlib", "SHALL OPEN CAMERA NOW (BTW FOV IS " + fov + ")");
        }
        this.rotation =
            cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Log.i("mxlib", "Rotation is " + this.rotation + ")");
        // A reported orientation of 0 is treated as missing.
        if (this.rotation == 0) {
          this.rotation = 270;
          if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
            Log.w("mxlib", "No rotation available, using 270");
          }
        }

        // Thread and handler are created before openCamera so the guard at the top rejects further
        // calls while opening is in flight; the device callbacks run on this thread.
        this.cameraThread = new HandlerThread("MX CAMERA THREAD");
        this.cameraThread.start();
        this.cameraThreadHandler = new Handler(cameraThread.getLooper());
        // New condition variables start closed, so tryLockCamera waits until the new session
        // reports convergence.
        this.cameraParametersConvergedCV = new ConditionVariable();
        this.cameraParametersLockedCV = new ConditionVariable();
        cameraManager.openCamera(
            cameraId, new CameraDevice.StateCallback() {
              // On an error or a disconnect the device is closed and all camera state torn down,
              // which also lets a later initializeCamera open again.
              public void onError(@NonNull CameraDevice camera, int error) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                  Log.e("mxlib", "openCamera got error: " + error);
                }
                camera.close();
                deinitializeCamera();
              }

              public void onClosed(@NonNull CameraDevice camera) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                  Log.i("mxlib", "UNFORTUNAT CAMERA WAS CLOSED");
                }
              }

              public void onDisconnected(@NonNull CameraDevice camera) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                  Log.i("mxlib", "UNFORTUNAT CAMERA WAS DISCONNECTED");
                }
                camera.close();
                deinitializeCamera();
              }

              // Stores the device and continues to session setup on this camera thread.
              public void onOpened(@NonNull CameraDevice camera) {
                if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
                  Log.i("mxlib", "Starting to have opened camera");
                }
                cameraDevice = camera;
                createCaptureSession();
              }
            }, cameraThreadHandler);

        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
          Log.i("mxlib", "After issued camera open command");
        }
        return fov;
      } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
          Log.e("mxlib", e.getMessage());
        }
        deinitializeCamera();
        return 0.0;
      }
    }
  }

  public void lockCamera() { lockCamera(true); }

  /**
   * Waits up to timeout milliseconds for AE and AWB to converge, then locks. Requires
   * initializeCamera to have created the condition variable. Must not be called on the camera
   * thread, where the capture results that open the variable are delivered.
   */
  public boolean tryLockCamera(long timeout) {
    if (cameraParametersConvergedCV.block(timeout)) {
      lockCamera(true);
      return true;
    } else {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.WARNING.ordinal()) {
        Log.w("MX java", "couldn't lock camera");
      }
      return false;
    }
  }

  public void unlockCamera() { lockCamera(false); }

  /**
   * Unlocks so AE and AWB can adapt again, then waits for convergence and locks; the result says
   * whether convergence came in time.
   */
  public boolean reloadCameraParameters(long timeout) {
    unlockCamera();
    if (tryLockCamera(timeout)) {
      return true;
    }
    // parameters did not converge in time; lock whatever is current
    lockCamera();
    return false;
  }

  /**
   * Without a running session it only logs which object is missing. Locking switches AF to AUTO
   * with an idle trigger and sets the AE and AWB locks; unlocking restores the preferred AF mode
   * and clears them. AE mode is set back to ON either way, which undoes manual exposure from
   * changeCameraParameters.
   */
  private void lockCamera(boolean shouldLock) {
    if (this.cameraSurface != null && this.cameraDevice != null &&
        this.cameraCaptureSession != null) {
      if (cameraMode != CameraMode.AUTOMATIC) {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
          Log.i("MX", "Changing to automatic camera mode");
        }
        cameraMode = CameraMode.AUTOMATIC;
      }
      if (shouldLock) {
        captureRequestBuilder.set(
            CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_AUTO);
        captureRequestBuilder.set(
            CaptureRequest.CONTROL_AF_TRIGGER, CameraCharacteristics.CONTROL_AF_TRIGGER_IDLE);
      } else {
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
      }
      captureRequestBuilder.set(
          CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON);
      captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, shouldLock);
      captureRequestBuilder.set(
          CaptureRequest.CONTROL_AWB_MODE, CameraCharacteristics.CONTROL_AWB_MODE_AUTO);
      captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, shouldLock);
        resubmitCaptureRequest();

    } else {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
        Log.e("MX", "Camera lock error - no active camera session.");
      }
      if (this.cameraSurface == null) {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
          Log.e("MX", "cameraSurface is null");
        }
      }
      if (this.cameraDevice == null) {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
          Log.e("MX", "cameraDevice is null");
        }
      }
      if (this.cameraCaptureSession == null) {
        if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
          Log.e("MX", "cameraCaptureSession is null");
        }
      }
    }
  }

  /** Resubmits the builder as the repeating request; a failure is only logged. */
  private void resubmitCaptureRequest() {
    try {
      // Uses the camera thread handler, so capture results keep arriving on the same thread as
      // those of the first repeating request.
      cameraCaptureSession.setRepeatingRequest(
          captureRequestBuilder.build(), captureCallback, cameraThreadHandler);
    } catch (CameraAccessException | IllegalStateException | IllegalArgumentException e) {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
        Log.e("mxlib", e.getMessage());
      }
    }
  }

  /**
   * Returns false, leaving the request unchanged, when no session is running or a value lies
   * outside the device range. Otherwise it turns auto exposure off and applies both values,
   * exposure time in nanoseconds. Example: with a sensitivity range of 100 to 3200, a request for
   * 50 returns false.
   */
  public boolean changeCameraParameters(int sensitivity, long exposureTime) {
    if (this.cameraSurface == null || this.cameraDevice == null ||
        this.cameraCaptureSession == null) {
      return false;
    }
    if (cameraMode != CameraMode.MANUAL) {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
        Log.i("MX", "Changing to manual camera mode");
      }
      cameraMode = CameraMode.MANUAL;
    }
    if (sensitivityRange == null || sensitivity < sensitivityRange.getLower() ||
        sensitivity > sensitivityRange.getUpper() ||
        exposureTimeRange == null || exposureTime < exposureTimeRange.getLower() ||
        exposureTime > exposureTimeRange.getUpper())
    {
      return false;
    }
    // AE must be off for manual sensitivity, exposure and frame duration to take effect;
    // lockCamera turns it back on.
    captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
    captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity);
    captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exposureTime);
    // 33,333,000 ns is about 33.3 ms per frame, roughly 30 frames a second.
    captureRequestBuilder.set(CaptureRequest.SENSOR_FRAME_DURATION, (long)33333000);
    // Compared with the last values seen in capture results, only to decide whether to log.
    if (sensitivity != currentSensitivity) {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
        Log.i("MX", "Setting sensitivity to: " + sensitivity);
      }
    }
    if (exposureTime != currentExposureTime) {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
        Log.i("MX", "Setting exposure time to: " + exposureTime);
      }
    }
    resubmitCaptureRequest();
    return true;
  }

    /**
     * Sets the auto-exposure metering region from fractions of the sensor array and does nothing
     * without a session. Example: on a 4000 by 3000 array, (0.25, 0.2, 0.5, 0.5) becomes a region
     * at (1000, 600) sized 2000 by 1500 with maximum weight; the casts truncate toward zero.
     */
    public void setFacePosition(float x_fraction, float y_fraction, float width, float height)
    {
      if (this.cameraSurface == null || this.cameraDevice == null ||
          this.cameraCaptureSession == null) {
        return;
      }
      // The fractions are scaled to the active array, whose top-left pixel is (0, 0) here.
      int arrayWidth = activeArraySize.width();
      int arrayHeight = activeArraySize.height();
      MeteringRectangle faceRegion = new MeteringRectangle(
          (int) (x_fraction * arrayWidth), (int) (y_fraction * arrayHeight),
          (int) (width * arrayWidth), (int) (height * arrayHeight),
          MeteringRectangle.METERING_WEIGHT_MAX);
      captureRequestBuilder.set(
          CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] {faceRegion});
      resubmitCaptureRequest();
    }

  /**
   * The session is closed before the device that owns it. The thread is quit last, and its handler
   * is cleared so no further work is posted to it. A pending permission retry is cancelled.
   */
  public void deinitializeCamera() {
    if (retryHandler != null) {
      retryHandler.removeCallbacksAndMessages(null);
    }
    if (cameraCaptureSession != null) {
      cameraCaptureSession.close();
      cameraCaptureSession = null;
    }
    if (cameraDevice != null) {
      cameraDevice.close();
      cameraDevice = null;
    }
    if (cameraThread != null) {
      cameraThread.quit();
      // Clearing the handler also reopens the guard at the top of initializeCamera.
      cameraThreadHandler = null;
    }
  }

  /**
   * Walks the preference list in order and returns the first mode the device lists, so device
   * order does not matter. Example: a device listing OFF, AUTO and CONTINUOUS_PICTURE gets
   * CONTINUOUS_PICTURE.
   */
  private int getPreferredAfMode(CameraCharacteristics cameraCharacteristics) {
    int[] modes =
        cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    int[] preferredModes = {CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
        CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
        CameraCharacteristics.CONTROL_AF_MODE_AUTO};
    for (int preferredMode : preferredModes) {
      for (int mode : modes) {
        if (mode == preferredMode) {
          return mode;
        }
      }
    }
    // AF is off when none of the preferred modes is available.
    return CameraCharacteristics.CONTROL_AF_MODE_OFF;
  }

  /**
   * Runs on the camera thread from onOpened. It replaces any previous session, builds a
   * record-template request aimed at the surface, and asks for a session with that surface as its
   * only output. The session is usable only from onConfigured on, so lock and parameter calls
   * return early until then.
   */
  private void createCaptureSession() {
    if (cameraCaptureSession != null) {
      cameraCaptureSession.close();
      cameraCaptureSession = null;
    }
    try {
      captureRequestBuilder =
          cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
      captureRequestBuilder.addTarget(cameraSurface);
    } catch (CameraAccessException e) {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
        Log.e("MX", e.getMessage());
      }
    }
    // Invoked for each completed frame of the repeating request, on the camera thread.
    captureCallback = new CameraCaptureSession.CaptureCallback() {
      @Override
      public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
          TotalCaptureResult result) {
        Integer sensitivity = result.get(CaptureResult.SENSOR_SENSITIVITY);
        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);
        if (sensitivity != null) {
          currentSensitivity = sensitivity.intValue();
        }
        if (exposureTime != null) {
          currentExposureTime = exposureTime.longValue();
        }
        ColorSpaceTransform colorCorrectionTransform = result.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
        RggbChannelVector colorCorrectionGains = result.get(CaptureResult.COLOR_CORRECTION_GAINS);
        // Updated only when both parts are present; the string joins their library text forms with
        // a space.
        if (colorCorrectionTransform != null && colorCorrectionGains != null) {
          colorCorrection = colorCorrectionGains.toString() + " " + colorCorrectionTransform.toString();
        }
        // Each result sets both variables. Example: AE converged while AWB is still searching
        // closes both, as does a result missing either state.
        if (aeState != null && awbState != null) {
          if (aeState.intValue() == CameraMetadata.CONTROL_AE_STATE_CONVERGED &&
              awbState.intValue() == CameraMetadata.CONTROL_AWB_STATE_CONVERGED) {
            cameraParametersConvergedCV.open();
            cameraParametersLockedCV.close();
          } else if (aeState.intValue() == CameraMetadata.CONTROL_AE_STATE_LOCKED &&
              awbState.intValue() == CameraMetadata.CONTROL_AWB_STATE_LOCKED) {
            cameraParametersConvergedCV.close();
            cameraParametersLockedCV.open();
          } else {
            cameraParametersConvergedCV.close();
            cameraParametersLockedCV.close();
          }
        } else {
          cameraParametersConvergedCV.close();
          cameraParametersLockedCV.close();
        }
      }
    };

    CameraCaptureSession.StateCallback stateCallback =
        new CameraCaptureSession.StateCallback() {
          // Storing the session here is what lets the setters run. The preferred AF mode is
          // applied before the first repeating request starts, and a null handler delivers its
          // results on this thread's looper, the camera thread.
          public void onConfigured(CameraCaptureSession session) {
            cameraCaptureSession = session;
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            try {
              cameraCaptureSession.setRepeatingRequest(
                  captureRequestBuilder.build(), captureCallback, null);
            } catch (CameraAccessException e) {
              if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
                Log.e("mxlib", e.getMessage());
              }
            }
            if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
              Log.i("mxlib", "HAI HAS CONFIGURED CAMERA YUHU");
            }
          }

          public void onConfigureFailed(CameraCaptureSession session) {}
        };

    List<Surface> targets = new ArrayList<Surface>();
    targets.add(cameraSurface);
    try {
      // A null handler delivers the state callbacks on the calling thread's looper, which here is
      // the camera thread.
      cameraDevice.createCaptureSession(targets, stateCallback, null);
    } catch (CameraAccessException e) {
      if (loggingLevel.ordinal() <= ShenaiLoggingLevel.ERROR.ordinal()) {
        Log.e("mxlib", e.getMessage());
      }
    }
  }


  /**
   * Declaration order matters: the logging checks and SetLoggingLevel both work by ordinal.
   */
  enum ShenaiLoggingLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR
  }

  enum CameraMode
  {
      AUTOMATIC,
      MANUAL
  }

  /**
   * This order fixes the order of names returned by getCameraCapabilities.
   */
  enum CameraCapabilities {
    BACKWARD_COMPATIBLE,
    MANUAL_SENSOR,
    MANUAL_POST_PROCESSING,
    RAW,
    PRIVATE_REPROCESSING,
    READ_SENSOR_SETTINGS,
    BURST_CAPTURE,
    YUV_REPROCESSING,
    DEPTH_OUTPUT,
    CONSTRAINED_HIGH_SPEED_VIDEO,
    MOTION_TRACKING,
    LOGICAL_MULTI_CAMERA,
    MONOCHROME,
    SECURE_IMAGE_DATA,
    SYSTEM_CAMERA,
    OFFLINE_PROCESSING
  }

  enum HardwareLevel {
    LIMITED,
    FULL,
    LEGACY,
    LEVEL_3,
    EXTERNAL,
    UNKNOWN,
  };


  /**
   * Maps the integer to the event at that position in the event enum's declaration order and
   * forwards it to the registered callback; nothing happens without an instance or a callback.
   */
  public static void HandleEvent(int eventId) {
    ShenaiSdkAndroid instance = ShenaiSdkAndroid.SDK_INSTANCE;
    if (instance != null && instance.eventCallback != null) {
      ShenAIAndroidSDK.Event event = ShenAIAndroidSDK.Event.values()[eventId];
      ShenaiSdkAndroid.SDK_INSTANCE.eventCallback.onEvent(event);
    }
  }

  public static Activity GetActivity() {
    ShenaiSdkAndroid instance = ShenaiSdkAndroid.SDK_INSTANCE;
    return instance != null ? instance.mainActivity : null;
  }

  /**
   * This and the forwarders below dereference the instance without a null check, so
   * getSdkInstance, and for this one attachToActivity, must have been called first.
   */
  public static String GetAppSpecificDirectory() {
    return ShenaiSdkAndroid.SDK_INSTANCE.getAppDir();
  }

  public static void ProvideSurfaceForCamera(Surface surface) {
    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
      Log.i("mxlib", "HELO MISTER, GONA SAVE A NICE SURFACE!");
    }
    ShenaiSdkAndroid.SDK_INSTANCE.attachCameraToSurface(surface);
  }

  public static void SetupCamera(boolean isFrontCamera) {
    if (loggingLevel.ordinal() <= ShenaiLoggingLevel.INFO.ordinal()) {
      Log.i("mxlib", "GOING TO SETUP THE CAMERA");
    }
    // The returned field of view is discarded here; GetFoV reads the stored value.
    ShenaiSdkAndroid.SDK_INSTANCE.initializeCamera(isFrontCamera);
  }

  public static long GetCameraSensitivity() {
    return ShenaiSdkAndroid.SDK_INSTANCE.getSensitivity();
  }

  public static long GetCameraExposureTime() {
    return ShenaiSdkAndroid.SDK_INSTANCE.getExposureTime();
  }

  public static void LockCamera() { ShenaiSdkAndroid.SDK_INSTANCE.lockCamera(); }

  public static void UnlockCamera() { ShenaiSdkAndroid.SDK_INSTANCE.unlockCamera(); }

  public static boolean TryLockCamera(long timeout) {
    return ShenaiSdkAndroid.SDK_INSTANCE.tryLockCamera(timeout);
  }

  public static boolean ReloadCameraParameters(long timeout) {
    return ShenaiSdkAndroid.SDK_INSTANCE.reloadCameraParameters(timeout);
  }

  public static void SetFacePosition(float x_fraction, float y_fraction, float width, float height)
  {
      ShenaiSdkAndroid.SDK_INSTANCE.setFacePosition(x_fraction, y_fraction, width, height);
  }

  public static boolean ChangeCameraParameters(int sensitivity, long exposureTime) {
    return ShenaiSdkAndroid.SDK_INSTANCE.changeCameraParameters(sensitivity, exposureTime);
  }

  public static String[] GetCameraCapabilities() {
    return ShenaiSdkAndroid.SDK_INSTANCE.getCameraCapabilities();
  }

  public static String GetCameraHardwareLevel() {
    return ShenaiSdkAndroid.SDK_INSTANCE.getCameraHardwareLevel();
  }

  public static void DeinitializeCamera() {
    ShenaiSdkAndroid.SDK_INSTANCE.deinitializeCamera();
  }

  public static double GetFoV() { return ShenaiSdkAndroid.SDK_INSTANCE.getFoV(); }

  public static long GetRotation() { return ShenaiSdkAndroid.SDK_INSTANCE.getRotation(); }

  /**
   * Clamps the index into the level range, then picks by ordinal. Example: 7 becomes ERROR and -2
   * becomes DEBUG.
   */
  public static void SetLoggingLevel(int loggingLevel) {
    ShenaiLoggingLevel[] levels = ShenaiLoggingLevel.values();
    ShenaiLoggingLevel level = levels[Math.max(
        0, Math.min(loggingLevel, levels.length - 1))];
    ShenaiSdkAndroid.loggingLevel = level;
  }
}
