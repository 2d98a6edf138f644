/*
 * Exercises the ShenAIAndroidSDK facade under Robolectric, with a real Activity and a fresh SDK
 * object for each test, after Recording.reset(). The tests expect initialize to refuse every key
 * as INVALID_API_KEY while still handing the activity to ShenaiSdkAndroid. They expect integer
 * codes passed to HandleEvent to reach the registered callback as Event values. They also expect
 * settings getters to return the defaults and then the set values, and out-of-range logging levels
 * to be clamped.
 */
package ai.peldaria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import ai.peldaria.shenai_sdk.ShenAIAndroidSDK;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK.Event;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK.InitializationSettings;
import ai.peldaria.shenai_sdk.ShenaiSdkAndroid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkFacadeTest {
    /**
     * Events are kept in arrival order; JUnit builds a new instance for each test method, so this
     * list starts empty every time.
     */
    private final List<Event> events = new ArrayList<>();
    private Activity activity;
    private ShenAIAndroidSDK sdk;

    @Before
    public void setUp() {
        Recording.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new ShenAIAndroidSDK();
    }

    @Test
    public void initializeAttachesTheActivityAndTheLicenceCheckRefuses() {
        // All three initialize overloads are expected to fail the same way, yet the first failed
        // call must already have attached the activity and its files directory, read back through
        // ShenaiSdkAndroid's static getters.
        assertEquals(ShenAIAndroidSDK.InitializationResult.INVALID_API_KEY,
                sdk.initialize(activity, "any-key"));
        assertSame(activity, ShenaiSdkAndroid.GetActivity());
        assertEquals(activity.getFilesDir().getAbsolutePath(),
                ShenaiSdkAndroid.GetAppSpecificDirectory());
        assertEquals(ShenAIAndroidSDK.InitializationResult.INVALID_API_KEY,
                sdk.initialize(activity, "any-key", "user"));

        InitializationSettings settings = sdk.getDefaultInitializationSettings();
        settings.eventCallback = events::add;
        assertEquals(ShenAIAndroidSDK.InitializationResult.INVALID_API_KEY,
                sdk.initialize(activity, "any-key", "user", settings));
        // The callback in settings is expected to be kept despite the failed initialization: code
        // 2 reaches it as MEASUREMENT_FINISHED.
        assertFalse(sdk.isInitialized());
        ShenaiSdkAndroid.HandleEvent(2);
        assertEquals(Arrays.asList(Event.MEASUREMENT_FINISHED), events);
    }

    @Test
    public void callbackSetBeforeInitializeReceivesEvents() {
        // Registered before any initialize; codes 0 then 3 are expected as START_BUTTON_CLICKED
        // then USER_FLOW_FINISHED, in handling order.
        sdk.setEventCallback(events::add);
        sdk.initialize(activity, "any-key");
        ShenaiSdkAndroid.HandleEvent(0);
        ShenaiSdkAndroid.HandleEvent(3);
        assertEquals(Arrays.asList(Event.START_BUTTON_CLICKED, Event.USER_FLOW_FINISHED), events);
    }

    @Test
    public void settingsAnswerTheDefaultsThenWhatWasSet() {
        InitializationSettings defaults = sdk.getDefaultInitializationSettings();
        assertEquals(defaults.cameraMode, sdk.getCameraMode());
        assertEquals(defaults.showUserInterface, sdk.getShowUserInterface());

        sdk.setCameraMode(ShenAIAndroidSDK.CameraMode.FACING_ENVIRONMENT);
        sdk.setPrecisionMode(ShenAIAndroidSDK.PrecisionMode.RELAXED);
        // Flipping the default keeps this check meaningful whichever default the settings carry.
        sdk.setShowUserInterface(!defaults.showUserInterface);
        sdk.setRecordingEnabled(true);
        assertEquals(ShenAIAndroidSDK.CameraMode.FACING_ENVIRONMENT, sdk.getCameraMode());
        assertEquals(ShenAIAndroidSDK.PrecisionMode.RELAXED, sdk.getPrecisionMode());
        assertEquals(!defaults.showUserInterface, sdk.getShowUserInterface());
        assertTrue(sdk.getRecordingEnabled());
    }

    @Test
    public void loggingLevelIsClamped() {
        // With level 7, no INFO entry is expected under mxlib; -3 below is expected to allow INFO
        // again, so both ends of the range are checked.
        ShenaiSdkAndroid.SetLoggingLevel(7);
        ShenaiSdkAndroid.getSdkInstance();
        assertFalse(infoLogged());

        Recording.reset();
        ShenaiSdkAndroid.SetLoggingLevel(-3);
        ShenaiSdkAndroid.getSdkInstance();
        assertTrue(infoLogged());
    }

    /**
     * Clears ShadowLog after reading, so each call sees only what was logged since the previous
     * one.
     */
    private static boolean infoLogged() {
        boolean logged = ShadowLog.getLogsForTag("mxlib").stream()
                .anyMatch(item -> item.type == Log.INFO);
        ShadowLog.clear();
        return logged;
    }
}
