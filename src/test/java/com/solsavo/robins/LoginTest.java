package com.solsavo.robins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final List<WatchStandIn> watches = new ArrayList<>();

    @After
    public void outOfRange() {
        for (WatchStandIn w : watches) w.outOfRange();
    }

    private WatchStandIn watch(String name, String address) {
        WatchStandIn w = new WatchStandIn(name, address);
        watches.add(w);
        return w;
    }

    @Test
    public void loginFindsTheWatchReadsItsSettingsAndSendsTheTime() throws Exception {
        AppHost host = new AppHost();
        // Both watches are in range. The number typed below is 123456, and the test expects
        // RB123456 to be connected and RB999999 not.
        WatchStandIn other = watch("RB999999", "11:22:33:44:55:00");
        WatchStandIn watch = watch("RB123456", "11:22:33:44:55:66");
        watch.setSetting(24, 7); // step length, in tens
        watch.setSetting(20, 0); // 24 hours, kept inverted
        watch.setSetting(0, 0x2305); // system version
        other.inRange();
        watch.inRange();

        ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class).setup();
        ActivityLogin login = controller.get();
        host.waitForState(BluetoothLeProfile.STATE_IDLE);
        EditText number = login.findViewById(R.id.editText_login_number);
        Button search = login.findViewById(R.id.button_login_search);
        // Search stays disabled until six digits are entered.
        number.setText("12345");
        assertFalse(search.isEnabled());
        number.setText("123456");
        assertTrue(search.isEnabled());

        // Waits for the dialog shown while the service starts to close. The dialog fetched next is
        // then reused by the search below.
        host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        search.performClick();
        List<String> shown = new ArrayList<>();
        // Records each new message while the dialog shows, skipping repeats, until login finishes.
        // The last three must be scan, connect and init, in that order.
        host.waitFor(
                () -> {
                    String m = AppHost.messageOf(dialog);
                    if (dialog.isShowing() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(m))) {
                        shown.add(m);
                    }
                    return login.isFinishing();
                });
        assertEquals(
                List.of(
                        host.app.getString(R.string.service_ble_scan),
                        host.app.getString(R.string.service_ble_connect),
                        host.app.getString(R.string.service_ble_init)),
                shown.subList(shown.size() - 3, shown.size()));
        // Result 1 is a successful login. Destroying the activity must also leave no service
        // bound.
        assertEquals(1, shadowOf(login).getResultCode());
        assertFalse(dialog.isShowing());
        assertFalse(other.isConnected());
        controller.destroy();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

        // The stored values become app settings: 7 tens gives 70, the inverted 0 gives HOURS_24 as
        // 1, and 0x2305 is kept as it is.
        Settings settings = host.service.getSettings();
        assertEquals(70, settings.getSettings(Settings.STEP_DISTANCE));
        assertEquals(1, settings.getSettings(Settings.HOURS_24));
        assertEquals(0x2305, settings.getSettings(Settings.SOFT_VERSION));
        // The watch name is saved, and the time command that then reaches the watch must match the
        // current time.
        host.waitFor(() -> "RB123456".equals(host.service.getSavedWatchName()));

        host.waitFor(() -> watch.lastCommand(32) != null);
        AppHost.assertIsNow(watch.lastCommand(32));
    }

    @Test
    public void bootSchedulesTheWakeUpsAndTheSecondOneReportsAFailedSearch() throws Exception {
        AppHost host = new AppHost();
        // Boot makes the app schedule a repeating elapsed-time wake-up every 60000 ms.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = host.app.getSystemService(AlarmManager.class);
        host.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(60000, alarm.getIntervalMs());

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // No watch is in range, so the search stays in STATE_SCAN.
        host.waitForState(BluetoothLeProfile.STATE_IDLE);
        View failed = login.findViewById(R.id.textView_login_failed);
        ((EditText) login.findViewById(R.id.editText_login_number)).setText("123456");
        login.findViewById(R.id.button_login_search).performClick();
        host.waitForState(BluetoothLeProfile.STATE_SCAN);

        // The first wake-up during a scan leaves the failure text hidden. The second ends the
        // search, shows the text and closes the dialog.
        wakeUp(host, alarm.operation);
        assertEquals(View.INVISIBLE, failed.getVisibility());
        wakeUp(host, alarm.operation);
        host.waitFor(() -> failed.getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Search works again, and finds the watch once it is in range.
        login.findViewById(R.id.button_login_search).performClick();
        // A new search hides the failure text and shows the dialog again. It completes once the
        // watch comes in range.
        assertEquals(View.INVISIBLE, failed.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        watch("RB123456", "11:22:33:44:55:66").inRange();
        host.waitFor(login::isFinishing);
        assertEquals(1, shadowOf(login).getResultCode());
    }

    @Test
    public void aWakeUpInInitAsksTheBusyWatchAgainAndTheNextOneGivesUp() throws Exception {
        AppHost host = new AppHost();
        WatchStandIn watch = watch("RB123456", "11:22:33:44:55:66");
        // The watch never answers settings reads, so login stalls in STATE_INIT after asking for
        // index 0.
        watch.answerSettingReads(false);
        host.search(watch, "RB123456");
        host.waitFor(() -> watch.lastWrite(WatchStandIn.SETTING) != null);
        assertEquals(0, watch.lastWrite(WatchStandIn.SETTING)[0]); // system version, unanswered

        // A broadcast with the receiver's MY_ALARM action, like the one the scheduled alarm sends.
        PendingIntent alarm = PendingIntent.getBroadcast(
                host.app, 0, new Intent(BroadcastReceiverSolsavo.MY_ALARM), PendingIntent.FLAG_IMMUTABLE);
        // In STATE_INIT, one wake-up moves on to the next read, index 1, without leaving the
        // state. The following wake-up gives up, and the profile returns to STATE_IDLE.
        wakeUp(host, alarm);
        host.waitFor(() -> watch.lastWrite(WatchStandIn.SETTING)[0] == 1); // the next read
        assertEquals(BluetoothLeProfile.STATE_INIT, host.service.getBleState());
        wakeUp(host, alarm);
        host.waitForState(BluetoothLeProfile.STATE_IDLE);
    }

    /* The alarm fires: its broadcast goes through the manifest's receiver to ServiceBle. */
    private static void wakeUp(AppHost host, PendingIntent alarm) throws Exception {
        // The count of intents handed to ServiceBle, so the wait only ends once this alarm's
        // intent has arrived.
        int before = host.delivered;
        alarm.send();
        host.waitFor(() -> host.delivered > before);
        // Gives the profile's own thread time to act on the intent, then runs whatever it posted
        // to the main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothOffClosesAndOnReconnectsToTheSavedWatch() {
        AppHost host = new AppHost();
        WatchStandIn watch = watch("RB123456", "11:22:33:44:55:66");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        host.connect(watch, "RB123456");
        // Main's first login is answered with result 1, as a successful login would be, so main
        // keeps running with the saved watch.
        Intent firstLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(firstLogin, 1, null);
        host.waitFor(() -> "RB123456".equals(host.service.getSavedWatchName()));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth reported off, the profile goes to STATE_CLOSE and main opens
        // ActivityLogin again, whose dialog then shows the closed message.
        shadowOf(adapter).setEnabled(false);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        host.waitForState(BluetoothLeProfile.STATE_CLOSE);
        host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityLogin.class.getName(), loginIntent.getComponent().getClassName());
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, loginIntent).setup().get();
        host.waitFor(
                () ->
                        host.app.getString(R.string.service_ble_close)
                                .equals(AppHost.messageOf((ProgressDialog) ShadowDialog.getLatestDialog())));

        // With Bluetooth back on, the service reconnects to the saved watch without a search and
        // login finishes with 1. Given that result, main stays open and starts no further login.
        shadowOf(adapter).setEnabled(true);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        host.waitFor(login::isFinishing);
        assertEquals(BluetoothLeProfile.STATE_READY, host.service.getBleState());
        assertEquals(1, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(loginIntent, 1, null);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }
}
