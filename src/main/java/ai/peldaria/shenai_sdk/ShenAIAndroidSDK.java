package ai.peldaria.shenai_sdk;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.Optional;

/**
 * Thin Java facade over the native ShenaiSDK library. Every method below marked native runs in
 * that library, which the constructor loads, so no native method may be called on an instance
 * built without it.
 */
public class ShenAIAndroidSDK {
    private ShenaiSdkAndroid shenaiSdk;


    public enum InitializationResult {
        OK,
        INVALID_API_KEY,
        CONNECTION_ERROR,
        INVALID
    }

    public enum LightingConditions {
        OK,
        DARK,
        TOO_DARK,
        TOO_BRIGHT_BACKGROUND,
        TOO_BRIGHT_FACE,
        TOO_BRIGHT,
        INVALID
    }

    public enum FaceState {
        OK,
        TOO_FAR,
        TOO_CLOSE,
        NOT_CENTERED,
        NOT_VISIBLE,
        UNKNOWN
    }

    public enum OperatingMode {
         POSITIONING,
         MEASURE,
         SYSTEM_OVERLOADED
    }

    public enum MeasurementState {
        NOT_STARTED,
        WAITING_FOR_FACE,
        RUNNING_SIGNAL_SHORT,
        RUNNING_SIGNAL_GOOD,
        RUNNING_SIGNAL_BAD,
        RUNNING_SIGNAL_BAD_DEVICE_UNSTABLE,
        FINISHED,
        FAILED
    }

    public enum CameraMode {
        OFF,
        FACING_USER,
        FACING_ENVIRONMENT
    }

    public enum Event {
        START_BUTTON_CLICKED,
        STOP_BUTTON_CLICKED,
        MEASUREMENT_FINISHED,
        USER_FLOW_FINISHED,
    }

    public enum PrecisionMode {
        STRICT,
        RELAXED
    }

    public enum Screen {
        INITIALIZATION,
        ONBOARDING,
        MEASUREMENT,
        INSTRUCTIONS,
        RESULTS,
        HEALTH_RISKS,
        HEALTH_RISKS_EDIT
    }

    public enum OnboardingMode {
        HIDDEN,
        SHOW_ONCE,
        SHOW_ALWAYS
    }

    public enum MeasurementPreset {
        ONE_MINUTE_HR_HRV_BR,
        ONE_MINUTE_BETA_METRICS,
        INFINITE_HR,
        INFINITE_METRICS,
        FOURTY_FIVE_SECONDS_UNVALIDATED,
        THIRTY_SECONDS_UNVALIDATED
    }

    public enum Race {
        WHITE,
        AFRICAN_AMERICAN,
        OTHER
    }

    public enum Gender {
        MALE,
        FEMALE,
        OTHER
    }

    public enum Metric {
        HEART_RATE,
        HRV_SDNN,
        BREATHING_RATE,
        SYSTOLIC_BP,
        DIASTOLIC_BP,
        CARDIAC_STRESS,
        PNS_ACTIVITY,
        CARDIAC_WORKLOAD,
        AGE,
        BMI,
    }

    public ShenAIAndroidSDK() {
        // Loads the native library before any native method can bind. Loading the same library
        // again in one class loader is a no-op, so ShenAIView loading it too does no harm.
        System.loadLibrary("ShenaiSDK");
    }


    /**
     * Uses an empty string as the user ID and the native default settings.
     */
    public InitializationResult initialize(Activity activity,
            String apiKey) {
        return initialize(activity, apiKey, "");
    }

    /**
     * Settings come from the native library, so getDefaultInitializationSettings needs the library
     * loaded, which the constructor has already done.
     */
    public InitializationResult initialize(Activity activity,
            String apiKey,
            String userID) {
        InitializationSettings initializationSettings = getDefaultInitializationSettings();
        return initialize(activity, apiKey, userID, initializationSettings);
    }

    /**
     * Order matters: the SDK instance must be acquired and attached to the activity before the
     * callback is registered on it and before native initialization runs. A null settings object
     * throws a NullPointerException at the eventCallback check, after the activity is already
     * attached.
     */
    public InitializationResult initialize(Activity activity,
        String apiKey,
        String userID,
        InitializationSettings initializationSettings) {
        attachToActivity(activity);
        // Register event callback, if provided in the settings
        if (initializationSettings.eventCallback != null) {
            // A null callback is skipped, so a callback registered earlier through
            // setEventCallback stays in place.
            shenaiSdk.setEventCallback(initializationSettings.eventCallback);
        }

        // The outcome is only reported through the returned enum; nothing here throws on an
        // invalid key or a connection error.
        return initializeNative(apiKey, userID, initializationSettings);
    }

    /**
     * Sets the event callback for the SDK.
     * @param callback The event callback.
     */
    public void setEventCallback(EventCallback callback) {
        // Lets a callback be set before initialize. The instance is acquired lazily here, and
        // initialize then acquires it again through attachToActivity, so whether this callback
        // survives depends on getSdkInstance returning the same instance.
        if (shenaiSdk == null) {
            shenaiSdk = ShenaiSdkAndroid.getSdkInstance();
        }
        shenaiSdk.setEventCallback(callback);
    }

    /**
     * Acquires a ShenaiSdkAndroid instance and attaches it to the specified activity.
     *
     * <p>This method acquires an instance of ShenaiSdkAndroid and attaches it to the provided
     * activity. It logs an informational message before acquiring the instance.</p>
     *
     * @param activity The activity to which the SDK instance is attached.
     */
    private void attachToActivity(final Activity activity) {
        Log.i("mxlib", "Acquiring ShenaiSdkAndroid instance...");
        // Replaces any instance acquired earlier by setEventCallback.
        shenaiSdk = ShenaiSdkAndroid.getSdkInstance();
        shenaiSdk.attachToActivity(activity);
    }

    // General

    /**
    Initialize the Shen.AI SDK with the given API key and user ID.
    */
    private native InitializationResult initializeNative(String apiKey, String userID, InitializationSettings initializationSettings);
    /**
    Clean up and deallocate this SDK instance.
    */
    public native void deinitialize();
    /** Check if the SDK is initialized and ready to provide data. */
    public native boolean isInitialized();

    // Settings

    /** Get the current camera mode. */
    public native CameraMode getCameraMode();
    /** Set the camera mode. */
    public native void setCameraMode(CameraMode cameraMode);
    /**
    Enable or disable the camera swap button.
    */
    public native void setEnableCameraSwap(boolean enableCameraSwap);
    /** Check if the camera swap button is enabled. */
    public native boolean getEnableCameraSwap();
    /** Get the current operating mode. */
    public native OperatingMode getOperatingMode();

    /**
    Set the operating mode.
    */
    public native void setOperatingMode(OperatingMode operatingMode);

    /**
    Set the precision mode.
    */
    public native void setPrecisionMode(PrecisionMode precisionMode);

    /**
    Get the current precision mode.
    */
    public native PrecisionMode getPrecisionMode();

    /**
    Configure the SDK to enable or disable the start button after a successful measurement.
    */
    public native boolean setEnableStartAfterSuccess(boolean enable);

    /**
    Check if the SDK is configured to show the start button after a successful measurement.
    */
    public native boolean getEnableStartAfterSuccess();

    // General

    /** Get the default initialization settings. */
    public native InitializationSettings getDefaultInitializationSettings();

    /** Set the language of the web UI. */
    public native void setLanguage(String language);

    /** Set a custom color theme of the web UI. */
    public native void setCustomColorTheme(CustomColorTheme customTheme);

    /** Get the trace id of the current measurement. */
    public native String getTraceID();

    // Measurements

    /** Set the current measurement preset by which the measurement starts. */
    public native void setMeasurementPreset(MeasurementPreset measurementPreset);
    /** Get the current measurement preset by which the measurement starts. */
    public native MeasurementPreset getMeasurementPreset();
    /** Set a custom measurement config. */
    public native void setCustomMeasurementConfig(CustomMeasurementConfig customMeasurementConfig);

    /**
    Get measurement results.
    @returns A struct containing all available results and parameters for the current measurement.
    */
    public native MeasurementResults getMeasurementResults();

    /**
    Get the current measurement state.
    */
    public native MeasurementState getMeasurementState();

    /**
    Get the progress of the current measurement.
    */
    public native float getMeasurementProgressPercentage();

    /**
    Get the measurement ID of the current or last measurement.
    */
    public native String getMeasurementID();

    /**
    Configure whether to display the user interface.
    */
    public native void setShowUserInterface(boolean enable);

    /**
    Get current value whether to display the user interface.
    */
    public native boolean getShowUserInterface();

    /**
    Show debug overlays for visual warnings within the web UI.
    */
    public native void setShowVisualWarnings(boolean showVisualWarning);

    /**
    Get the current value whether to show debug overlays for visual warnings within the web UI.
    */
    public native boolean getShowVisualWarnings();

    /**
    Show overlays within the web UI that will indicate whether the face is detected correctly.
    */
    public native void setShowFacePositioningOverlay(boolean show);
    /**
    Get the current state of the face positioning overlay.
    */
    public native boolean getShowFacePositioningOverlay();

    /**
    Show a face mask overlay within the web UI.
    */
    public native void setShowFaceMask(boolean show);
    /**
    Get current state of whether we should display a face mask overlay.
    */
    public native boolean getShowFaceMask();

    /**
    Show face blood flow overlay within the web UI.
    */
    public native void setShowBloodFlow(boolean show);

    /**
    Get the current state of the blood flow overlay.
    */
    public native boolean getShowBloodFlow();

    /**
    Enable or disable recording.
    */
    public native void setRecordingEnabled(boolean enabled);

    /**
    Check if recording is enabled.
    */
    public native boolean getRecordingEnabled();

    /**
    Calculate the cardiovascular risks based on the given estimates
    */
    public native HealthRisks computeHealthRisks(RisksFactors personalInfoAndRisksFactors);

    /**
    Get the cardiovascular risks based on the provided BMI and risks factors' estimates (if any)
    */
    public native HealthRisks getHealthRisks();

    /**
    Get the personal info and risks factors considered in the calculation of the current cardiovascular risks
    */
    public native RisksFactors getHealthRisksFactors();

    /**
    Calculate the most likely cardiovascular risks based on the given estimates
    */
    public native HealthRisks getReferenceHealthRisks(RisksFactors personalInfoAndRisksFactors);

    /**
    Calculate the lowest possible cardiovascular risks based on the given estimates
    */
    public native HealthRisks getMinimalHealthRisks(RisksFactors personalInfoAndRisksFactors);

    /**
    Calculate the highest possible cardiovascular risks based on the given estimates
    */
    public native HealthRisks getMaximalHealthRisks(RisksFactors personalInfoAndRisksFactors);

    // Face

    /**
     Get the state of a face relative to the device.
     */
    public native FaceState getFaceState();

    /**
     Get the normalized bounding box of the face.
     */
    public native NormalizedFaceBbox getNormalizedFaceBbox();

    // Signal

    /** Get the current value of the signal quality. */
    public native float getCurrentSignalQualityMetric();
    /** Get the signal quality map. */
    public native byte[] getSignalQualityMapPng();

    /**
     * Get full signal ppg
     * @return The full PPG signal.
     */
    public native double[] getFullPpgSignal();

    /** Get the heartbeats detected in realtime. */
    public native Heartbeat[] getRealtimeHeartbeats();

    /** Get the realtime metrics. */
    public native MeasurementResults getRealtimeMetrics(float timeIncreaseFromLastPeakSeconds);

    /** Get the heart rate computed over the last 10 seconds. */
    public native int getHeartRate10s();

    /** Get the heart rate computed over the last 4 seconds. */
    public native int getHeartRate4s();

    /**
     * Get the total bad signal seconds.
     * @return The total bad signal seconds.
     */
    public native float getTotalBadSignalSeconds();

    // Blood Pressure Calibration

    /**
    Calibrates blood pressure readings by adjusting the systolic and diastolic measurements.
    * @param systolic_offset The systolic blood pressure offset.
    * @param diastolic_offset The diastolic blood pressure offset.
    */
    public native void setBpCalibrationOffset(double systolic_offset, double diastolic_offset);

    // Face avatar

    /** Get the current face texture as PNG data. */
    public native byte[] getFaceTexturePng();

    /**
    List of all measured parameters that enter the risks calculation
    */
    public class RisksFactors {
        /**
         * Every factor starts empty, so callers set only what they know. Country is a plain string
         * that defaults to empty rather than an Optional.
         */
        public Optional<Integer> age = Optional.empty();
        public Optional<Float> cholesterol = Optional.empty();
        public Optional<Float> cholesterolHdl = Optional.empty();
        public Optional<Float> sbp = Optional.empty();
        public Optional<Boolean> isSmoker = Optional.empty();
        public Optional<Boolean> hypertensionTreatment = Optional.empty();
        public Optional<Boolean> hasDiabetes = Optional.empty();
        public Optional<Float> bodyHeight = Optional.empty();
        public Optional<Float> bodyWeight = Optional.empty();
        public Optional<Gender> gender = Optional.empty();
        /**
         * Unlike the other factors, country is never absent; an unknown country is the empty
         * string.
         */
        public String country = "";
        public Optional<Race> race = Optional.empty();
    }

    /**
 * List of supported risks factors scores
 */
    public class RisksFactorsScores {
        public Optional<Integer> ageScore = Optional.empty();
        public Optional<Integer> sbpScore = Optional.empty();
        public Optional<Integer> smokingScore = Optional.empty();
        public Optional<Integer> diabetesScore = Optional.empty();
        public Optional<Integer> bmiScore = Optional.empty();
        public Optional<Integer> cholesterolScore = Optional.empty();
        public Optional<Integer> cholesterolHdlScore = Optional.empty();
        public Optional<Integer> totalScore = Optional.empty();
    }

    /**
     * All risks start empty, so a risk that was not computed stays empty rather than reading as
     * zero.
     */
    public class CVDiseasesRisks {
        public Optional<Float> overallRisk = Optional.empty();
        public Optional<Float> coronaryHeartDiseaseRisk = Optional.empty();
        public Optional<Float> strokeRisk = Optional.empty();
        public Optional<Float> heartFailureRisk = Optional.empty();
        public Optional<Float> peripheralVascularDiseaseRisk = Optional.empty();
    }

    public class HardAndFatalEventsRisks {
        public Optional<Float> coronaryDeathEventRisk = Optional.empty();
        public Optional<Float> fatalStrokeEventRisk = Optional.empty();
        public Optional<Float> totalCVMortalityRisk = Optional.empty();
        public Optional<Float> hardCVEventRisk = Optional.empty();
    }

    /**
     * The nested groups are created up front, so reading hardAndFatalEvents, cvDiseases or scores
     * never yields null unless something later assigns null to them.
     */
    public class HealthRisks {
        public HardAndFatalEventsRisks hardAndFatalEvents = new HardAndFatalEventsRisks();
        public CVDiseasesRisks cvDiseases = new CVDiseasesRisks();
        public Optional<Integer> vascularAge = Optional.empty();
        public RisksFactorsScores scores = new RisksFactorsScores();
    }

    public class NormalizedFaceBbox {
        public float x;
        public float y;
        public float width;
        public float height;
    }

    public class Heartbeat {
        public float startLocationSec;
        public float endLocationSec;
        public float durationMs;
    }

    /**
     * Only hrBpm, averageSignalQuality and heartbeats are plain fields. The Optional fields have
     * no initializer here, so they are null until assigned rather than empty, and callers should
     * check them for null before calling isPresent.
     */
    public class MeasurementResults {
        public float hrBpm;
        public float averageSignalQuality;
        public Heartbeat[] heartbeats;
        public Optional<Float> systolicBloodPressureMmhg;
        public Optional<Float> diastolicBloodPressureMmhg;
        public Optional<Float> hrvSdnnMs;
        public Optional<Float> hrvLnrmssdMs;
        public Optional<Float> brBpm;
        public Optional<Float> stressIndex;
        public Optional<Float> parasympatheticActivity;
        public Optional<Float> cardiacWorkloadMmhgPerSec;
        public Optional<Float> ageYears;
        public Optional<Float> bmiKgPerM2;
        public Optional<Float> heightCm;
        public Optional<Float> weightKg;
    }

    public interface EventCallback {
        void onEvent(Event event);
    }

    public class CustomColorTheme {
        /** Main theme color, or empty string if undefined */
        public String themeColor = "";
        /** Text color, or empty string if undefined */
        public String textColor = "";
        /** Background color, or empty string if undefined*/
        public String backgroundColor = "";
        /** Metric tile background color, or empty string if undefined*/
        public String tileColor = "";
    }

    /**
     * Each field left empty keeps whatever the active preset would otherwise use.
     */
    public class CustomMeasurementConfig {
        /** Measurement duration in seconds. */
        public Optional<Float> durationSeconds = Optional.empty();

        /**
         * Determines if the measurement time should be infinite.
         */
        public Optional<Boolean> infiniteMeasurement = Optional.empty();

        /**
         * Optional set of instant metrics to be tracked.
         */
        public Optional<List<Metric>> instantMetrics = Optional.empty();

        /**
         * Optional set of summary metrics to be tracked.
         */
        public Optional<List<Metric>> summaryMetrics = Optional.empty();

        /**
         * The time period in seconds for calculating and updating the heart rate.
         */
        public Optional<Float> realtimeHrPeriodSeconds = Optional.empty();

        /**
         * The time period in seconds for calculating and updating the heart rate variability.
         */
        public Optional<Float> realtimeHrvPeriodSeconds = Optional.empty();

        /**
         * The time period in seconds for calculating and updating the cardiac stress.
         */
        public Optional<Float> realtimeCardiacStressPeriodSeconds = Optional.empty();
    }

    ;

    /**
     * No field has an initializer, so an instance built directly has null enums and a null
     * callback. Start from getDefaultInitializationSettings and change only the fields needed.
     */
    public class InitializationSettings {
        public CameraMode cameraMode;
        public boolean enableCameraSwap;
        public OperatingMode operatingMode;
        public MeasurementPreset measurementPreset;
        public boolean enableHealthRisks;
        public boolean proVersionLock;
        public boolean showUserInterface;
        public boolean showFacePositioningOverlay;
        public boolean showFaceMask;
        public boolean showBloodFlow;
        public boolean showOutOfRangeResultIndicators;
        public boolean showTrialMetricLabels;
        public boolean showVisualWarnings;
        public OnboardingMode onboardingMode;
        public boolean enableSummaryScreen;
        public boolean enableStartAfterSuccess;
        public boolean hideShenaiLogo;
        public PrecisionMode precisionMode;
        public EventCallback eventCallback;
    }

    ;


}
