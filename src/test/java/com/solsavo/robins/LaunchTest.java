/*
 * Starts ActivityMain against the Robolectric host and checks its first screen. The tests cover
 * the wait dialog while the service comes up, the hand-off to ActivityLogin, what a cancelled
 * login does, the zeroed sports readings, and how location fixes move the map. AppHost is built
 * first in each test so the service is there to bind when the activity starts.
 */
package com.solsavo.robins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void mainScreenWaitsForTheWatchAndOpensLogin() {
        AppHost host = new AppHost();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.service_wait), AppHost.messageOf(wait));

        // Once the profile is idle, the service is in the foreground and notification 1 shows the
        // idle text. The wait dialog stays up because no watch is logged in yet.
        host.waitForState(BluetoothLeProfile.STATE_IDLE);
        assertNotNull(shadowOf(host.service).getLastForegroundNotification());
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        String idle = host.app.getString(R.string.service_ble_idle);
        host.waitFor(() -> shadowOf(nm).getNotification(1) != null && idle.equals(String.valueOf(
                shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertTrue(wait.isShowing());

        // Main has started ActivityLogin for a result. Result code 0, not the 1 a successful login
        // returns, makes main finish.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        shadowOf(main).receiveResult(login, 0, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sportsDataStartsAtZero() {
        new AppHost();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Each reading before any watch data arrives: distance with two decimals, and time as
        // minutes'seconds".
        assertEquals("0", text(main, R.id.textView_step_value));
        assertEquals("0.00", text(main, R.id.textView_distance_value));
        assertEquals("0'00\"", text(main, R.id.textView_time_value));
        assertEquals("0", text(main, R.id.textView_speed_value));
        assertEquals("0", text(main, R.id.textView_hr_value));
    }

    @Test
    public void anAccurateFixMovesTheMapAndAnInaccurateOneDoesNot() {
        new AppHost();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LocationManager lm = main.getSystemService(LocationManager.class);
        MapView map = main.findViewById(R.id.mapview);

        // A fix with 30 m accuracy centres the map on it. Idling the main looper runs the location
        // listener and the camera move before the check.
        shadowOf(lm).simulateLocation(fix(31.23, 121.47, 30));
        shadowOf(Looper.getMainLooper()).idle();
        LatLng target = map.getMap().getCameraPosition().target;
        assertEquals(31.23, target.latitude, 1e-4);
        assertEquals(121.47, target.longitude, 1e-4);

        // A 100 m fix is ignored: the camera stays on the first fix, and the activity keeps
        // running.
        shadowOf(lm).simulateLocation(fix(39.90, 116.40, 100));
        shadowOf(Looper.getMainLooper()).idle();
        target = map.getMap().getCameraPosition().target;
        assertEquals(31.23, target.latitude, 1e-4);
        assertFalse(main.isFinishing());
    }

    /**
     * Shared with LiveDataCameraTest to read a TextView's text by view id.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Location fix(double lat, double lng, float accuracy) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
