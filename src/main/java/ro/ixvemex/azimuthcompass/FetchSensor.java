/*
 * Turns accelerometer and magnetometer readings into a compass heading for MainActivity, which
 * calls register and unRegister from its lifecycle. Each event is smoothed into the shared gravity
 * or geomag array. The two arrays are combined into a rotation matrix, and the azimuth in degrees
 * goes to updateUI with the previous one so the dial animates between them. Accuracy is reported
 * to isCalibrated on every event and on every accuracy change.
 */
package ro.ixvemex.azimuthcompass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class FetchSensor extends Thread implements SensorEventListener {
    float[] inR = new float[16];
    float[] inclinationMatrix = new float[16];
    float[] gravity = new float[3];
    float[] geomag = new float[3];
    float[] orientation = new float[3];

    double azimuth = 0;
    double oldAzimuth = 0;
    boolean success;

    MainActivity mMain;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagneticField;

    public FetchSensor(MainActivity mMain, SensorManager mSensorManager, Sensor mAccelerometer, Sensor mMagneticField) {
        this.mMain = mMain;
        this.mSensorManager = mSensorManager;
        this.mAccelerometer = mAccelerometer;
        this.mMagneticField = mMagneticField;
    }

    public void register()    {
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_GAME);
    }
    public void unRegister()    {
        mSensorManager.unregisterListener(this);
    }

    static float ALPHA = 0.035f;
    /**
     * Exponential smoothing written into output in place: each element moves ALPHA/2 (0.0175) of
     * the way toward the new reading, so output 0 and input 10 give 0.175. With a null output the
     * input comes back unchanged.
     */
    protected float[] lowPass( float[] input, float[] output ) {
        if ( output != null ) {
            for(int i = 0; i < input.length; i++) {
                output[i] = output[i] + ALPHA * ((input[i] - output[i]) / 2);
            }
            input = output;
        }
        return input;
    }

    float map(float x, float in_min, float in_max, float out_min, float out_max) {
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // The calibration icon is refreshed on every event, not only when accuracy changes.
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.d("Sensor Unreliable",""+event.accuracy);
            mMain.isCalibrated(false);
        }
        else {
            mMain.isCalibrated(true);
        }

        switch(event.sensor.getType()) {
            // The result is discarded, because lowPass already updates geomag or gravity in place.
            case  Sensor.TYPE_MAGNETIC_FIELD: lowPass( event.values.clone(), geomag );
                break;
            case  Sensor.TYPE_ACCELEROMETER:  lowPass( event.values.clone(), gravity );
                break;
        }

        // get rotation matrix to get gravity and magnetic axes
        if (gravity != null && geomag != null) {
            // This fails while the filtered vectors cannot define an orientation, for example
            // while both are still near zero after start, and then no update is sent.
            success = SensorManager.getRotationMatrix(inR, inclinationMatrix, gravity, geomag);
            if (success)
            {
                SensorManager.getOrientation(inR, orientation);

                // Orientation contains: azimuth, pitch and roll
                azimuth = (float) Math.toDegrees(orientation[0]);

                // when crossing south between positive and negative values jump to the new value
                // without animating
                if (azimuth > 90 && oldAzimuth < -90) {
                    // For example, old -170 and new 175: the dial is set straight to 175 instead
                    // of sweeping 345 degrees the long way round.
                    mMain.updateUI((float) azimuth, (float) azimuth);
                }
                if (azimuth < -90 && oldAzimuth > 90) {
                    mMain.updateUI((float) azimuth, (float) azimuth);
                }
                else if ((azimuth >= 0 && oldAzimuth >= 0) || (azimuth <= 0 && oldAzimuth <= 0)) {
                    // Same-sign headings animate from the old value. A north crossing such as 2 to
                    // -3 matches no branch, so that event sends nothing, but oldAzimuth still
                    // moves on and the next event animates normally.
                    mMain.updateUI((float) oldAzimuth, (float) azimuth);
                }

                oldAzimuth = azimuth;
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.d("Sensor Unreliable",""+accuracy);
            mMain.isCalibrated(false);
        }
        else {
            mMain.isCalibrated(true);
        }
    }
}
