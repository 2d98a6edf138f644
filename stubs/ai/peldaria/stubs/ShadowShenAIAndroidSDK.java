/*
 * Stand-in for the native ShenaiSDK library behind ShenAIAndroidSDK, which can't be had here: a
 * Robolectric shadow of its native methods. It holds default settings, keeps what the setters are
 * given and answers it from the getters. The API-key (licence) check always refuses, so the SDK is
 * never initialized. Every native method not written here keeps Robolectric's default (nothing
 * measured, calls accepted).
 */
package ai.peldaria.stubs;

import ai.peldaria.shenai_sdk.ShenAIAndroidSDK;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK.CameraMode;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK.InitializationResult;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK.InitializationSettings;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK.MeasurementPreset;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK.OnboardingMode;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK.OperatingMode;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK.PrecisionMode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ShenAIAndroidSDK.class)
public class ShadowShenAIAndroidSDK {
    @RealObject
    private ShenAIAndroidSDK realObject;

    private InitializationSettings settings;
    private boolean recordingEnabled;

    @Implementation
    protected InitializationSettings getDefaultInitializationSettings() {
        InitializationSettings defaults = realObject.new InitializationSettings();
        defaults.cameraMode = CameraMode.FACING_USER;
        defaults.enableCameraSwap = true;
        defaults.operatingMode = OperatingMode.POSITIONING;
        defaults.measurementPreset = MeasurementPreset.ONE_MINUTE_HR_HRV_BR;
        defaults.showUserInterface = true;
        defaults.showFacePositioningOverlay = true;
        defaults.onboardingMode = OnboardingMode.SHOW_ONCE;
        defaults.enableSummaryScreen = true;
        defaults.precisionMode = PrecisionMode.STRICT;
        return defaults;
    }

    /** The licence check: no key passes it, and nothing is initialized. */
    @Implementation
    protected InitializationResult initializeNative(String apiKey, String userID,
            InitializationSettings initializationSettings) {
        return InitializationResult.INVALID_API_KEY;
    }

    private InitializationSettings settings() {
        if (settings == null) {
            settings = getDefaultInitializationSettings();
        }
        return settings;
    }

    @Implementation
    protected CameraMode getCameraMode() { return settings().cameraMode; }

    @Implementation
    protected void setCameraMode(CameraMode cameraMode) { settings().cameraMode = cameraMode; }

    @Implementation
    protected void setEnableCameraSwap(boolean enable) { settings().enableCameraSwap = enable; }

    @Implementation
    protected boolean getEnableCameraSwap() { return settings().enableCameraSwap; }

    @Implementation
    protected OperatingMode getOperatingMode() { return settings().operatingMode; }

    @Implementation
    protected void setOperatingMode(OperatingMode mode) { settings().operatingMode = mode; }

    @Implementation
    protected void setPrecisionMode(PrecisionMode mode) { settings().precisionMode = mode; }

    @Implementation
    protected PrecisionMode getPrecisionMode() { return settings().precisionMode; }

    @Implementation
    protected boolean setEnableStartAfterSuccess(boolean enable) {
        settings().enableStartAfterSuccess = enable;
        return true;
    }

    @Implementation
    protected boolean getEnableStartAfterSuccess() { return settings().enableStartAfterSuccess; }

    @Implementation
    protected void setMeasurementPreset(MeasurementPreset preset) {
        settings().measurementPreset = preset;
    }

    @Implementation
    protected MeasurementPreset getMeasurementPreset() { return settings().measurementPreset; }

    @Implementation
    protected void setShowUserInterface(boolean enable) { settings().showUserInterface = enable; }

    @Implementation
    protected boolean getShowUserInterface() { return settings().showUserInterface; }

    @Implementation
    protected void setShowVisualWarnings(boolean show) { settings().showVisualWarnings = show; }

    @Implementation
    protected boolean getShowVisualWarnings() { return settings().showVisualWarnings; }

    @Implementation
    protected void setShowFacePositioningOverlay(boolean show) {
        settings().showFacePositioningOverlay = show;
    }

    @Implementation
    protected boolean getShowFacePositioningOverlay() {
        return settings().showFacePositioningOverlay;
    }

    @Implementation
    protected void setShowFaceMask(boolean show) { settings().showFaceMask = show; }

    @Implementation
    protected boolean getShowFaceMask() { return settings().showFaceMask; }

    @Implementation
    protected void setShowBloodFlow(boolean show) { settings().showBloodFlow = show; }

    @Implementation
    protected boolean getShowBloodFlow() { return settings().showBloodFlow; }

    @Implementation
    protected void setRecordingEnabled(boolean enabled) { recordingEnabled = enabled; }

    @Implementation
    protected boolean getRecordingEnabled() { return recordingEnabled; }
}
