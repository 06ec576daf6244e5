/*
 * Shows a themed compass dial that rotates to the heading delivered by FetchSensor and prints the
 * heading with its cardinal letters. onCreate picks theme and layout from shared preferences and
 * tints the dial. It then either builds a FetchSensor, when both accelerometer and magnetometer
 * exist, or explains which sensor is missing. Sensor listening follows the activity lifecycle:
 * registered in onResume, released in onPause and finish. FetchSensor calls back into updateUI and
 * isCalibrated, which touch the views found in onCreate.
 */
package ro.ixvemex.azimuthcompass;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class MainActivity extends Activity {
    private TextView angle;

    private ImageView busola;
    private ImageView busolaOuter;
    ImageView calibration;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagneticField;

    RotateAnimation ra;

    private FloatingActionButton fab;

    private SharedPreferences preferences;
    private int alertDialogTheme;

    /**
     * Theme color table and the chosen index into it, kept so isCalibrated can re-tint the
     * calibration icon.
     */
    TypedArray ta;
    int color;

    /**
     * Rotates both dial layers from -oldAzimuth to -azimuth over 250 ms, turning the dial against
     * the heading; setFillAfter keeps the final angle instead of snapping back. The large layout
     * pivots below the image centre (1.28 of its height), the normal one at the centre. Passing
     * the same value twice, as FetchSensor does on a south crossing, sets the angle without
     * visible motion.
     */
    public void updateUI(float oldAzimuth, float azimuth) {
        if (preferences.getBoolean("view_switch", false)) {
            ra = new RotateAnimation(
                    -oldAzimuth,
                    -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 1.28f);
        }
        else {
            ra = new RotateAnimation(
                    -oldAzimuth,
                    -azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
        }
        ra.setInterpolator(new LinearInterpolator());
        ra.setDuration(250);
        ra.setFillAfter(true);
        busola.startAnimation(ra);
        busolaOuter.startAnimation(ra);

        // display the Cardinal direction
        // Azimuth range: -180 to 180 Degrees (N = 0; NE = 45; E = 90; S = 180|-180; W = -90)
        if (!(azimuth > 0.5)) {azimuth += 360d;}
        // The shift above maps headings of 0.5 or less into 0.5..360, so -90 becomes 270 (W) and
        // 0.2 becomes 360.2, shown as 360°N. Each sector spans 45 degrees centred on its
        // direction. The printed number is truncated while the sector test uses the unrounded
        // value, so 67.6 prints 67°E.
        if ((azimuth <= 22.5) || (azimuth >= 337.5)) { // north
            angle.setText(String.valueOf((int) azimuth + "\u00B0N"));
        } else if (azimuth > 22.5 && azimuth < 67.5) { // northeast
            angle.setText(String.valueOf((int) azimuth + "\u00B0NE"));
        } else if (azimuth >= 67.5 && azimuth <= 112.5) { // east
            angle.setText(String.valueOf((int) azimuth + "\u00B0E"));
        } else if (azimuth > 112.5 && azimuth < 157.5) { // southeast
            angle.setText(String.valueOf((int) azimuth + "\u00B0SE"));
        } else if (azimuth >= 157.5 && azimuth <= 202.5) { // south
            angle.setText(String.valueOf((int) azimuth + "\u00B0S"));
        } else if (azimuth > 202.5 && azimuth < 247.5) { // southwest
            angle.setText(String.valueOf((int) azimuth + "\u00B0SW"));
        } else if (azimuth >= 247.5 && azimuth <= 292.5) { // west
            angle.setText(String.valueOf((int) azimuth + "\u00B0W"));
        } else if (azimuth > 292.5 && azimuth < 337.5) { // northwest
            angle.setText(String.valueOf((int) azimuth + "\u00B0NW"));
        }
    }

    /**
     * Reads color_list as a string index (default "2", green) and applies the matching app and
     * dialog styles. It must run before setContentView so the inflated views use the theme. An
     * index outside 0..6 leaves both unchanged, and alertDialogTheme stays 0.
     */
    private void setTheme() {
        int color = Integer.parseInt(preferences.getString("color_list", "2"));
        // Force the theme
        switch(color){
            case 0:
                this.setTheme(R.style.AppThemeRed);
                alertDialogTheme = R.style.alertDialogRed;
                break;
            case 1:
                this.setTheme(R.style.AppThemeBlue);
                alertDialogTheme = R.style.alertDialogBlue;
                break;
            case 2:
                this.setTheme(R.style.AppThemeGreen);
                alertDialogTheme = R.style.alertDialogGreen;
                break;
            case 3:
                this.setTheme(R.style.AppThemeOrange);
                alertDialogTheme = R.style.alertDialogOrange;
                break;
            case 4:
                this.setTheme(R.style.AppThemeTeal);
                alertDialogTheme = R.style.alertDialogTeal;
                break;
            case 5:
                this.setTheme(R.style.AppThemeIndigo);
                alertDialogTheme = R.style.alertDialogIndigo;
                break;
            case 6:
                this.setTheme(R.style.AppThemePink);
                alertDialogTheme = R.style.alertDialogPink;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.animator.enter_anim, R.animator.exit_anim);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setTheme();
        if (preferences.getBoolean("view_switch", false)) {
            setContentView(R.layout.activity_main_large);
        }
        else {
            setContentView(R.layout.activity_main);
        }

        // The same color_list index picks the tint; 2 is the fallback color value if the array
        // entry is missing.
        ta = this.getResources().obtainTypedArray(R.array.colors);
        color = Integer.parseInt(preferences.getString("color_list", "2"));
        // These are local views. busolaOuter is copied into the field only in the sensor branch,
        // the only path where updateUI can be called.
        ImageView busolaOuter = findViewById(R.id.busola_outer);
        ImageView busolaPointOuter = findViewById(R.id.busola_point_outer);
        calibration = findViewById(R.id.calibration);
        busolaPointOuter.setColorFilter(ta.getColor(color, 2));
        busolaOuter.setColorFilter(ta.getColor(color, 2));
        calibration.setColorFilter(ta.getColor(color, 2));

        // initialize your android device sensor capabilities
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (mAccelerometer != null && mMagneticField != null) {
            // init_rate counts launches with both sensors, capped at 3 here. On the third launch
            // the rate dialog appears. Either button raises the count to 4 so it never shows
            // again, while dismissing the dialog leaves 3 and it returns on the next launch.
            if (preferences.getInt("init_rate", 0) < 3) {
                preferences.edit().putInt("init_rate", preferences.getInt("init_rate", 0) + 1).apply();
            }
            if (preferences.getInt("init_rate", 0) == 3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
                builder.setCancelable(true);
                builder.setTitle("Rate this app");
                builder.setPositiveButton(
                        "Rate",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final String appPackageName = getPackageName();
                                try {
                                    // Opens the store app by package name; if no activity handles
                                    // the market scheme, it falls back to the web page.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                preferences.edit().putInt("init_rate", preferences.getInt("init_rate", 0) + 1).apply();
                            }
                        });
                builder.setNegativeButton(
                        "Never Show Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                preferences.edit().putInt("init_rate", preferences.getInt("init_rate", 0) + 1).apply();
                            }
                        });
                builder.setMessage("If you find this application useful please take a few seconds to rate it.\n\nThanks!");
                builder.create().show();
            }
            // FetchSensor takes care about the calculations
            mFetchSensor = new FetchSensor(this, mSensorManager, mAccelerometer, mMagneticField);

            // Listening begins only when onResume calls register, which Android runs after
            // onCreate.
            mFetchSensor.start();

            // find the angle textview
            angle = findViewById(R.id.angle);

            // find the compass imageview
            busola = findViewById(R.id.busola);
            this.busolaOuter = busolaOuter;
        }
        else {
            // Without both sensors no FetchSensor is created, so updateUI is never called and
            // angle and busola stay unset. The dialog names the missing sensor, and its button
            // opens the app's store page.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, alertDialogTheme);
            builder.setCancelable(true);
            builder.setTitle("Missing Sensors");
            builder.setPositiveButton(
                    "Uninstall",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });
            if (mMagneticField == null && mAccelerometer == null) {
                builder.setMessage("Unfortunately your device is missing both the Magnetometer and the Accelerometer sensors.\nTherefore this application won't work on your device.");
            }
            else if (mMagneticField == null) {
                builder.setMessage("Unfortunately your device is missing the Magnetometer sensor.\nTherefore this application won't work on your device.");
            }
            else if (mAccelerometer == null) {
                builder.setMessage("Unfortunately your device is missing the Accelerometer sensor.\nTherefore this application won't work on your device.");
            }
            builder.create().show();
        }

        // Settings opens straight on the general preference fragment with no header list. Theme,
        // layout and tint are read only in onCreate.
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName() );
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true );
                MainActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Called by FetchSensor on each event and each accuracy change. When calibrated, the icon is
     * dimmed to 30% and its tint set to color 0; when unreliable, it is fully opaque in the theme
     * color.
     */
    public void isCalibrated (boolean isCalibrated) {
        if (isCalibrated) {
            calibration.setAlpha(0.3f);
            calibration.setColorFilter(0);
        }
        else {
            calibration.setAlpha(1f);
            calibration.setColorFilter(ta.getColor(color, 2));
        }
    }

    /**
     * Set in onCreate only when both sensors exist; the guards below use the same test, so it is
     * never used while null.
     */
    private FetchSensor mFetchSensor;
    @Override
    public void finish() {
        super.finish();
        // Mirrors onPause so listening stops when the activity is closed.
        if (mAccelerometer != null && mMagneticField != null) {
            mFetchSensor.unRegister();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (mAccelerometer != null && mMagneticField != null) {
            // Registration lives in onResume and onPause, so sensors stop while the activity is
            // not in the foreground.
            mFetchSensor.register();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mAccelerometer != null && mMagneticField != null) {
            mFetchSensor.unRegister();
        }
    }
}
