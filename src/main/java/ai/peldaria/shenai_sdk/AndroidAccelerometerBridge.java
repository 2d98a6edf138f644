/*
 * Registers one process-wide listener for the device's default accelerometer through the current
 * activity's SensorManager and passes each x, y, z reading, with its nanosecond timestamp, to
 * native code under a stored handle. setNativeHandle must receive a non-zero handle before
 * readings are forwarded; readings that arrive while the handle is 0 are dropped.
 * startAccelerometer turns a requested frequency into one of three platform delay classes, and
 * stopAccelerometer unregisters the sensor that the last start found.
 */
package ai.peldaria.shenai_sdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AndroidAccelerometerBridge implements SensorEventListener {
    private static final String TAG = "AndroidAccelerometerBridge";

    // --- Singleton ---
    private static AndroidAccelerometerBridge sInstance;
    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance and
     * one nativeHandle.
     */
    public static synchronized AndroidAccelerometerBridge getInstance() {
        if (sInstance == null) {
            sInstance = new AndroidAccelerometerBridge();
        }
        return sInstance;
    }

    // --- Member fields ---
    private long nativeHandle = 0;
    /**
     * Obtained once on the first successful start and reused by later start and stop calls.
     */
    private SensorManager sensorManager;
    /**
     * Replaced on every start call; stopAccelerometer unregisters whichever sensor was stored
     * last.
     */
    private Sensor accelerometer;

    private AndroidAccelerometerBridge() {
        // private constructor to enforce singleton
    }

    // setter for native handle
    public final void setNativeHandle(long handle) {
        // A value of 0 means no native receiver, and onSensorChanged then discards readings.
        this.nativeHandle = handle;
    }

    // initialize SensorManager & register for accelerometer
    public final void startAccelerometer(int frequencyHz) {
        // With no activity the call returns without registering anything, and no error reaches the
        // caller.
        Context act = ShenaiSdkAndroid.GetActivity();
        if (act == null) return;

        if (sensorManager == null) {
            sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager == null) return;
        }

        // Try to get the default accelerometer
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return;
        }

        // Choose proper delay based on frequencyHz
        //   (fastest rate if >= 100 Hz, normal rate if <= 15 Hz, else game rate)
        int rate = SensorManager.SENSOR_DELAY_GAME;
        // The requested value only chooses a delay class: 120 Hz gives FASTEST, 10 Hz gives
        // NORMAL, and 50 Hz falls through to GAME.
        if (frequencyHz >= 100) {
            rate = SensorManager.SENSOR_DELAY_FASTEST;
        } else if (frequencyHz <= 15) {
            rate = SensorManager.SENSOR_DELAY_NORMAL;
        }

        sensorManager.registerListener(this, accelerometer, rate);
    }

    // unregister
    public final void stopAccelerometer() {
        // Does nothing if no start call got as far as finding a sensor.
        if (sensorManager != null && accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // The type is checked before values[0..2] are read, so events from any other sensor type
        // are ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // event.timestamp is in nanoseconds
            long timestampNs = event.timestamp;

            // forward to native
            if (nativeHandle != 0L) {
                nativeOnAccelerometerData(nativeHandle, x, y, z, timestampNs);
            }
        }
    }

    /**
     * Accuracy changes are ignored, so readings keep being forwarded whatever accuracy the sensor
     * reports.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no-op
    }

    // --- Native callback ---
    private static native void nativeOnAccelerometerData(long handle, float x, float y, float z, long timestampNs);
}
