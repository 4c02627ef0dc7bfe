package com.solsavo.robins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final int TEMPERATURE_ROW = 3, HOURS_ROW = 6, STEP_ROW = 11;
    private static final int VERSION_ROW = 15, LOGOUT_ROW = 16;

    private AppHost host;
    private WatchStandIn watch;
    private ActivitySetting setting;
    private ListView list;

    @Before
    public void openSettingsOfAConnectedWatch() {
        host = new AppHost();
        watch = new WatchStandIn("RB123456", "11:22:33:44:55:66");
        watch.setSetting(19, 0); // temperature in Celsius
        watch.setSetting(20, 1); // 24 hours off: the watch keeps it inverted
        watch.setSetting(24, 7); // step length 70 cm, in tens
        watch.setSetting(0, 0x2305); // system version
        host.connect(watch, "RB123456");
        setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        list = setting.findViewById(R.id.list_settings);
    }

    @After
    public void outOfRange() {
        watch.outOfRange();
    }

    @Test
    public void listShowsTheValuesTheWatchHeld() {
        // A dialog must already exist, as a null one throws here, and it must be closed before the
        // rows are read.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Celsius", value(TEMPERATURE_ROW));
        assertEquals(R.drawable.set_swt_off, switchImage(HOURS_ROW));
        assertEquals("70", value(STEP_ROW));
        assertEquals("Version V2.3(005) ", value(VERSION_ROW));
    }

    @Test
    public void comboChoiceIsWrittenToTheWatchAndShown() {
        Intent open = click(TEMPERATURE_ROW);
        ActivitySettingCommbo commbo =
                Robolectric.buildActivity(ActivitySettingCommbo.class, open).setup().get();
        ListView choices = commbo.findViewById(R.id.listView_commbo);
        assertEquals(2, choices.getAdapter().getCount());
        View celsius = choices.getAdapter().getView(0, null, choices);
        View fahrenheit = choices.getAdapter().getView(1, null, choices);
        // Only the choice equal to the watch's value, 0, is checked; the other mark is invisible,
        // not gone.
        assertEquals(View.VISIBLE, celsius.findViewById(R.id.imageView_setting_commbo_checked).getVisibility());
        assertEquals(View.INVISIBLE, fahrenheit.findViewById(R.id.imageView_setting_commbo_checked).getVisibility());
        assertEquals("Fahrenheit", text(fahrenheit, R.id.textView_setting_commbo_value));
        assertEquals(R.string.settings_fah, choices.getItemAtPosition(1));

        // Position 1 finishes the picker with code 1. Setting 19 becomes 1, and the row reads
        // Fahrenheit, only after the handed-back result is written and the watch answers.
        choices.performItemClick(fahrenheit, 1, 1);
        assertTrue(commbo.isFinishing());
        assertEquals(1, shadowOf(commbo).getResultCode());
        deliverAndWaitForTheWatch(open, shadowOf(commbo).getResultIntent());
        assertEquals(1, watch.getSetting(19));
        assertEquals("Fahrenheit", value(TEMPERATURE_ROW));
    }

    @Test
    public void switchWritesTheInvertedValueAndFlips() {
        // A switch row opens nothing: the click itself writes the flipped value, 1 to 0 for
        // setting 20.
        clickRow(HOURS_ROW);
        waitForTheWatch();
        assertEquals(0, watch.getSetting(20));
        assertEquals(R.drawable.set_swt_on, switchImage(HOURS_ROW));
    }

    @Test
    public void numberEditorTakesDigitsOnlyAndTheWatchKeepsTens() {
        Intent open = click(STEP_ROW);
        ActivitySettingNumber editor =
                Robolectric.buildActivity(ActivitySettingNumber.class, open).setup().get();
        EditText field = editor.findViewById(R.id.editText_setting_number);
        Button ok = editor.findViewById(R.id.button_setting_ok);
        assertEquals("70", field.getHint().toString());
        // An empty field and a negative number are both refused, so the editor stays open.
        ok.performClick();
        assertFalse(editor.isFinishing());
        field.setText("-5");
        ok.performClick();
        assertFalse(editor.isFinishing());

        // 80 is stored as 80 / 10 = 8 in setting 24 and shown again as 80 once the watch's value
        // comes back.
        field.setText("80");
        ok.performClick();
        assertTrue(editor.isFinishing());
        deliverAndWaitForTheWatch(open, shadowOf(editor).getResultIntent());
        assertEquals(8, watch.getSetting(24));
        assertEquals("80", value(STEP_ROW));
    }

    @Test
    public void logoutForgetsTheWatchAndTheMainScreenOpensLogin() {
        // Built before logout so its reaction can be seen; at first it has started nothing for
        // result.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        clickRow(LOGOUT_ROW);
        assertTrue(setting.isFinishing());
        host.waitForState(BluetoothLeProfile.STATE_IDLE);
        assertNull(host.service.getSavedWatchName());
        host.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(ActivityLogin.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals(BluetoothLeProfile.STATE_IDLE, host.service.getBleState());
        assertFalse(watch.isConnected());
    }

    private void deliverAndWaitForTheWatch(Intent request, Intent result) {
        shadowOf(setting).receiveResult(request, 1, result);
        waitForTheWatch();
    }

    /* The setting dialog shows until the watch's value comes back. */
    private void waitForTheWatch() {
        // The cast holds only while the newest dialog is the saving one, so call this right after
        // the step that writes to the watch.
        ProgressDialog saving = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        assertEquals(host.app.getString(R.string.service_ble_setting), AppHost.messageOf(saving));
        host.waitFor(() -> !saving.isShowing());
    }

    private Intent click(int position) {
        clickRow(position);
        // Takes the intent off the queue of activities started for result, so the next click's
        // intent comes next.
        return shadowOf(setting).getNextStartedActivityForResult().intent;
    }

    private void clickRow(int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String value(int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.textView_settings_value);
    }

    private int switchImage(int position) {
        ImageView image = list.getAdapter().getView(position, null, list)
                .findViewById(R.id.ImageView_settings_switch_switch);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
