/*
 * Robolectric test of relocking. CaptureRecordActivity, built on BaseActivity, starts CalcActivity
 * when it is first resumed and again when it is resumed after a stop, but not when it stops. With
 * the shake preference on, it also starts CalcActivity after an accelerometer event that changes
 * fast enough. Static app state is reset first, because it is shared with earlier tests.
 * assertLocks takes the single started intent and checks that no other one follows.
 */
package com.daldaria.beifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.daldaria.beifen.activity.BaseActivity;
import com.daldaria.beifen.activity.CalcActivity;
import com.daldaria.beifen.activity.CaptureRecordActivity;
import com.daldaria.beifen.application.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** A vault screen goes back to the calculator lock on return from background or a shake. */
public class RelockJobTest extends AppTestBase {

    @Test
    public void backgroundReturnAndShakeLeadToCalculator() throws Exception {
        signIn();
        // Turns shake-to-lock on, so the screen listens to the accelerometer.
        prefs().edit().putBoolean("shake_to_calc", true).commit();
        // An accelerometer registered with the shadow sensor manager, so events can be sent to the
        // listeners the screen registers.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // No screen of the app is shown yet (other tests' screens are no longer on view).
        Constants.startedActivityCount = 0;
        // Cleared, so that an earlier test's pause state cannot decide whether this screen locks.
        BaseActivity.mIsPausePrivate = false;

        ActivityController<CaptureRecordActivity> controller =
                Robolectric.buildActivity(CaptureRecordActivity.class).setup();
        CaptureRecordActivity screen = controller.get();
        // The first resume, coming from a count of 0, opens the calculator lock.
        assertLocks(screen);
        controller.pause().stop();
        // Pausing and stopping start nothing. The lock comes on the way back.
        assertNull(shadowOf(screen).getNextStartedActivity());
        controller.restart().resume();
        // Coming back from the background locks again.
        assertLocks(screen);

        // A gentle move does nothing; a shake (500 in 150 ms) locks.
        shake(sensors, accelerometer, 0, 0);
        // Spaces the events about 150 ms apart, since their timestamps come from System.nanoTime.
        Thread.sleep(150);
        shake(sensors, accelerometer, 1, 0);
        // From (0,0) to (1,0) is a change of 1, too small to lock.
        assertNull(shadowOf(screen).getNextStartedActivity());
        Thread.sleep(150);
        // From (1,0) to (301,400) is a change of 300 and 400, together 500, within 150 ms: enough
        // to lock.
        shake(sensors, accelerometer, 301, 400);
        assertLocks(screen);
    }

    private static void shake(ShadowSensorManager sensors, Sensor sensor, float x, float y) {
        // The z value stays 0. Only x and y change between events.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{x, y, 0}).setTimestamp(System.nanoTime()).build());
    }

    private static void assertLocks(Activity screen) {
        // Consumes the calculator intent, so the next check looks past it.
        assertEquals(CalcActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Exactly one screen was started per lock.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
