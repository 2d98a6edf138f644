/*
 * Checks the accelerometer bridge under Robolectric against a shadowed sensor manager that holds
 * one accelerometer, comparing what Recording captured afterwards. Recording.Sensors logs the
 * delay class of each registration and Recording.Accelerometer logs each reading that reaches the
 * hand-off. Recording.calls therefore shows whether registration and forwarding happened, and in
 * what order. The tests set a native handle, start the bridge with a frequency, push events and
 * then stop it.
 */
package ai.peldaria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import ai.peldaria.shenai_sdk.AndroidAccelerometerBridge;
import ai.peldaria.shenai_sdk.ShenAIAndroidSDK;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Recording.Accelerometer.class, Recording.Sensors.class})
public class AccelerometerTest {
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private final AndroidAccelerometerBridge bridge = AndroidAccelerometerBridge.getInstance();

    @Before
    public void setUp() {
        // Clears earlier records and nulls the SDK and bridge singletons, so no handle or listener
        // carries over from a previous test.
        Recording.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge is started only after the SDK has been initialized against this activity; the
        // same key is refused in ExampleActivityTest, so nothing here relies on it being accepted.
        new ShenAIAndroidSDK().initialize(activity, "any-key");
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // Added to the shadow manager so that the bridge finds an accelerometer when it starts.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
    }

    // Every reading carries values 1, 2, 3 and timestamp 77, which the expected records print as
    // "1.0 2.0 3.0 77".
    private static SensorEvent reading(Sensor sensor) {
        return SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {1, 2, 3}).setTimestamp(77).build();
    }

    @Test
    public void readingsAreForwardedUnderTheHandleUntilStopped() {
        bridge.setNativeHandle(5);
        // Frequency 50 is expected to register with SENSOR_DELAY_GAME, and the record of that
        // registration comes before any reading.
        bridge.startAccelerometer(50);
        assertTrue(sensors.hasListener(bridge, accelerometer));
        sensors.sendSensorEventToListeners(reading(accelerometer));
        // Handle 5, set before starting, travels with the reading into the record.
        assertEquals(Arrays.asList("rate " + SensorManager.SENSOR_DELAY_GAME, "accel 5 1.0 2.0 3.0 77"),
                Recording.calls);

        bridge.stopAccelerometer();
        // hasListener without a sensor looks at every sensor, so stopping must unregister the
        // bridge completely.
        assertFalse(sensors.hasListener(bridge));
    }

    @Test
    public void frequencyChoosesTheDelayClass() {
        // Frequency 100 is expected to map to FASTEST and 15 to NORMAL, alongside the 50 to GAME
        // case above.
        bridge.startAccelerometer(100);
        bridge.startAccelerometer(15);
        assertEquals(Arrays.asList("rate " + SensorManager.SENSOR_DELAY_FASTEST,
                "rate " + SensorManager.SENSOR_DELAY_NORMAL), Recording.calls);
    }

    @Test
    public void readingsWithoutAHandleOrFromAnotherSensorAreDropped() {
        bridge.startAccelerometer(50);
        // Removes the registration record so that only forwarded readings could show up in the
        // check below.
        Recording.calls.clear();
        // Sent before any handle is set, so it is expected to be dropped.
        sensors.sendSensorEventToListeners(reading(accelerometer));
        bridge.setNativeHandle(5);
        // Called directly because the gyroscope is never registered; the reading is expected to be
        // dropped because it comes from another sensor type.
        bridge.onSensorChanged(reading(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)));
        assertEquals(Arrays.asList(), Recording.calls);
    }
}
