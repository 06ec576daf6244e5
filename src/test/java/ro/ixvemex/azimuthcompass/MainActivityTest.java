/*
 * Robolectric tests that launch MainActivity against a shadow sensor manager holding a fake
 * accelerometer and magnetometer, then drive it by sensor events, dialog buttons, direct updateUI
 * calls or a round trip through SettingsActivity. The helpers wrap each step: launch fully sets up
 * a fresh activity, send pushes one event to every registered listener, click presses a button on
 * the newest dialog, and openSettings, preference and leave follow the settings button out and the
 * back button in. Default shared preferences carry the launch counter and the chosen colour and
 * view from one launch to the next within a test.
 */
package ro.ixvemex.azimuthcompass;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as its host does, with Robolectric's sensors and store app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Expected ARGB tints: GREEN is what a fresh start shows, RED is what color_list value "0"
     * must give to the compass and to the theme's colorPrimary.
     */
    static final int RED = 0xFFF44336;
    static final int GREEN = 0xFF4CAF50;
    /**
     * URI that the positive button of both the missing-sensors and rating dialogs must start.
     */
    static final String STORE_PAGE = "market://details?id=ro.ixvemex.azimuthcompass";

    Context context = RuntimeEnvironment.getApplication();
    ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /**
     * Runs before every test so MainActivity finds both sensors; tests about the missing-sensors
     * dialog remove one again before launching.
     */
    @Before
    public void addSensors() {
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    /**
     * setup() drives create, start and resume, so by return the listeners are registered and any
     * start-up dialog is showing.
     */
    MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The accuracy goes through to the listener unchanged, which is what the calibration test
     * relies on; the timestamp is fixed at 1.
     */
    void send(Sensor sensor, int accuracy, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setAccuracy(accuracy).setValues(values).setTimestamp(1).build());
    }

    /**
     * The cast requires the view to carry a PorterDuffColorFilter; a colour of 0 is what the
     * calibration icon holds when accuracy is acceptable.
     */
    int tint(MainActivity activity, int id) {
        ImageView view = activity.findViewById(id);
        return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }

    String text(Window window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper lets the button's click handler run, including any startActivity,
     * before the caller asserts.
     */
    Dialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    /**
     * Same store MainActivity reads, so seeding init_rate here sets where the launch counter
     * starts.
     */
    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void startShowsTheCompassTintedGreen() {
        MainActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.angle));
        assertNotNull(activity.findViewById(R.id.busola));
        assertNotNull(activity.findViewById(R.id.fab));
        assertEquals(GREEN, tint(activity, R.id.busola_outer));
        assertEquals(GREEN, tint(activity, R.id.busola_point_outer));
        assertEquals(GREEN, tint(activity, R.id.calibration));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Gravity straight down the z axis with the field along -x and -z puts east along the device's
     * +y axis, which gives an azimuth of 90, shown as 90°E with the dial turned to -90.
     */
    @Test
    public void readingsTurnTheDialAndShowTheHeading() {
        MainActivity activity = launch();
        for (int i = 0; i < 10; i++) {
            send(accelerometer, 3, 0, 0, 9.81f);
            send(magnetometer, 3, -30, 0, -40);
        }
        assertEquals("90\u00B0E", text(activity.getWindow(), R.id.angle));
        Animation ra = activity.findViewById(R.id.busola).getAnimation();
        assertSame(ra, activity.findViewById(R.id.busola_outer).getAnimation());
        assertEquals(-90f, (float) ReflectionHelpers.getField(ra, "mToDegrees"), 0.01f);
        assertEquals(250, ra.getDuration());
        assertTrue(ra.getFillAfter());

        // 179.5 then -179.5: crossing south jumps to the new heading
        FetchSensor listener = (FetchSensor) sensors.getListeners().get(0);
        // Assigning the filtered buffers directly bypasses the low-pass, and the accelerometer
        // input equals the set gravity, so each event computes from exactly these vectors; an x of
        // -0.2618 or 0.2618 against -30 puts the heading about half a degree either side of south,
        // at 179.5 and -179.5.
        listener.gravity = new float[] {0, 0, 9.81f};
        listener.geomag = new float[] {-0.2618f, -30, -40};
        send(accelerometer, 3, 0, 0, 9.81f);
        listener.geomag = new float[] {0.2618f, -30, -40};
        send(accelerometer, 3, 0, 0, 9.81f);
        assertEquals("180\u00B0S", text(activity.getWindow(), R.id.angle));
    }

    /**
     * Accuracy 0 from either sensor lights the icon at full alpha with the green tint; 1 or 2 dims
     * it to 0.3 and clears the tint to 0.
     */
    @Test
    public void accuracyZeroShowsTheCalibrationIcon() {
        MainActivity activity = launch();
        FetchSensor listener = (FetchSensor) sensors.getListeners().get(0);
        send(accelerometer, 0, 0, 0, 9.81f);
        assertEquals(1f, activity.calibration.getAlpha(), 0);
        assertEquals(GREEN, tint(activity, R.id.calibration));
        send(accelerometer, 2, 0, 0, 9.81f);
        assertEquals(0.3f, activity.calibration.getAlpha(), 0.001f);
        assertEquals(0, tint(activity, R.id.calibration));
        listener.onAccuracyChanged(magnetometer, 0);
        assertEquals(GREEN, tint(activity, R.id.calibration));
        listener.onAccuracyChanged(magnetometer, 1);
        assertEquals(0, tint(activity, R.id.calibration));
    }

    /**
     * The listener must cover both sensors after resume, drop all of them on pause, return on
     * resume and be gone once the activity finishes.
     */
    @Test
    public void sensorsAreHeardOnlyWhileTheScreenIsResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FetchSensor listener = (FetchSensor) sensors.getListeners().get(0);
        assertTrue(sensors.hasListener(listener, accelerometer));
        assertTrue(sensors.hasListener(listener, magnetometer));
        controller.pause();
        assertFalse(sensors.hasListener(listener));
        controller.resume();
        assertTrue(sensors.hasListener(listener));
        controller.get().finish();
        assertFalse(sensors.hasListener(listener));
    }

    /**
     * With only the magnetometer removed, the dialog names that sensor and its positive button
     * opens the store page.
     */
    @Test
    public void missingSensorsDialogOpensTheStorePage() {
        sensors.removeSensor(magnetometer);
        MainActivity activity = launch();
        Dialog dialog = click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Missing Sensors", text(dialog.getWindow(), R.id.alertTitle));
        assertTrue(text(dialog.getWindow(), android.R.id.message).contains("missing the Magnetometer sensor"));
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * The second launch removes the magnetometer as well, so both sensors are gone and the message
     * names them together.
     */
    @Test
    public void missingSensorMessagesNameWhatIsMissing() {
        sensors.removeSensor(accelerometer);
        launch();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow(), android.R.id.message).contains("missing the Accelerometer sensor"));
        sensors.removeSensor(magnetometer);
        launch();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow(), android.R.id.message).contains("both the Magnetometer and the Accelerometer"));
    }

    /**
     * checkActivities(true) makes startActivity fail for any intent nothing resolves; only the
     * https page has a resolver here, so the market URI fails and the activity must fall back to
     * the web address.
     */
    @Test
    public void storePageFallsBackToTheWebWithoutAStoreApp() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ro.ixvemex.azimuthcompass"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        sensors.removeSensor(accelerometer);
        MainActivity activity = launch();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    /**
     * The launch counter lives in shared preferences, so the dialog appears only on the third
     * launch; after the positive button the fourth launch stays silent.
     */
    @Test
    public void thirdLaunchAsksForARating() {
        launch();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity activity = launch();
        Dialog dialog = click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rate this app", text(dialog.getWindow(), R.id.alertTitle));
        assertEquals(STORE_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Seeding 2 makes the next launch the third. Cancelling leaves the prompt pending for the
     * following launch, while the negative button stops it for good; ShadowDialog.reset clears the
     * latest dialog so each null check sees only the newest launch.
     */
    @Test
    public void cancelledRatingComesBackAndNeverShowAgainEndsIt() {
        preferences().edit().putInt("init_rate", 2).apply();
        launch();
        ShadowDialog.getLatestDialog().cancel();
        ShadowDialog.reset();
        launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Degrees are truncated and a sector's edge value still belongs to the lower sector: 22.5
     * reads 22°N but 22.6 reads 22°NE, and -157.5 maps to 202.5 and reads 202°S. An azimuth of
     * exactly 0 reads 360°N while 0.6 reads 0°N.
     */
    @Test
    public void headingTextNamesTheSectorUpToItsEdges() {
        MainActivity activity = launch();
        float[] azimuths = {0, 0.6f, 22.5f, 22.6f, 67.5f, 112.5f, 112.6f, 135, 157.5f, -157.5f, -157.4f, -135, -112.5f, -67.5f, -67.4f, -45, -22.5f};
        String[] texts = {"360N", "0N", "22N", "22NE", "67E", "112E", "112SE", "135SE", "157S", "202S", "202SW", "225SW", "247W", "292W", "292NW", "315NW", "337N"};
        for (int i = 0; i < azimuths.length; i++) {
            activity.updateUI(0, azimuths[i]);
            // The regex puts a degree sign right after the first run of digits, turning "22NE"
            // into "22°NE".
            assertEquals(texts[i].replaceFirst("(\\d+)", "$1\u00B0"), text(activity.getWindow(), R.id.angle));
        }
        // The first argument is the previous heading and the second the new one; the dial turns
        // between their negatives, from -30 to -60.
        activity.updateUI(30, 60);
        Animation ra = activity.findViewById(R.id.busola).getAnimation();
        assertEquals(-30f, (float) ReflectionHelpers.getField(ra, "mFromDegrees"), 0);
        assertEquals(-60f, (float) ReflectionHelpers.getField(ra, "mToDegrees"), 0);
    }

    /**
     * The constructor's collaborators are not needed by lowPass, so nulls suffice. Moving 0 toward
     * 10 lands on 0.175, a step of 0.0175 of the gap, while a value already equal to its input
     * stays put.
     */
    @Test
    public void lowPassMovesEachValueHalfAlphaOfTheWay() {
        float[] buffer = {0, 10};
        new FetchSensor(null, null, null, null).lowPass(new float[] {10, 10}, buffer);
        assertArrayEquals(new float[] {0.175f, 10}, buffer, 1e-6f);
    }

    /**
     * Builds SettingsActivity from the very intent the settings button started, so whatever
     * fragment it names must pass isValidFragment.
     */
    SettingsActivity openSettings() {
        MainActivity activity = launch();
        activity.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(PreferenceActivity.EXTRA_NO_HEADERS, false));
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * The first attached fragment must be GeneralPreferenceFragment; findPreference gives null for
     * a key its XML lacks.
     */
    Preference preference(SettingsActivity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof SettingsActivity.GeneralPreferenceFragment);
        return fragment.findPreference(key);
    }

    /**
     * The back press must start MainActivity with CLEAR_TOP and finish settings; building a new
     * MainActivity from that intent shows the freshly saved preferences.
     */
    MainActivity leave(SettingsActivity settings) {
        settings.onBackPressed();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertTrue(settings.isFinishing());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void settingsButtonOpensTheGeneralPreferences() {
        SettingsActivity settings = openSettings();
        assertNotNull(preference(settings, "color_list"));
        assertNotNull(preference(settings, "view_switch"));
        assertNotNull(leave(settings).findViewById(R.id.busola));
    }

    /**
     * Red has to reach the theme as well as the tint, so the chosen colour must be applied before
     * the views are inflated.
     */
    @Test
    public void choosingRedTintsTheCompassRed() {
        SettingsActivity settings = openSettings();
        ((ListPreference) preference(settings, "color_list")).setValue("0");
        MainActivity activity = leave(settings);
        assertEquals(RED, tint(activity, R.id.busola_outer));
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(RED, primary.data);
    }

    /**
     * The large view sets the dial to a height of 280 and turns it about a pivot at 1.28 of its
     * height, below its bottom edge.
     */
    @Test
    public void largeViewTurnsTheDialAroundALowPivot() {
        SettingsActivity settings = openSettings();
        ((SwitchPreference) preference(settings, "view_switch")).setChecked(true);
        MainActivity activity = leave(settings);
        assertEquals(280, activity.findViewById(R.id.busola).getLayoutParams().height);
        activity.updateUI(0, 90);
        Animation ra = activity.findViewById(R.id.busola).getAnimation();
        assertEquals(1.28f, (float) ReflectionHelpers.getField(ra, "mPivotYValue"), 0);
    }
}
