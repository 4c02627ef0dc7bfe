package com.solsavo.robins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveDataCameraTest {
    private AppHost host;
    private WatchStandIn watch;
    private ActivityMain main;

    @Before
    public void mainScreenWithAConnectedWatch() {
        host = new AppHost();
        watch = new WatchStandIn("RB123456", "11:22:33:44:55:66");
        watch.setSetting(24, 7); // step length 70 cm
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        host.connect(watch, "RB123456");
    }

    @After
    public void outOfRange() {
        watch.outOfRange();
    }

    @Test
    public void sportModeBringsLiveDataToTheMainScreen() {
        // Mode 3 makes the app subscribe to both live-data and heart-rate notifications; mode 0 at
        // the end makes it drop both.
        watch.setMode(3);
        host.waitFor(() -> watch.isSubscribed(WatchStandIn.REAL_TIME)
                && watch.isSubscribed(WatchStandIn.HEART_RATE));

        // 1234 steps of 70 cm make 863.8 m, which is shown in kilometres to two places as 0.86.
        watch.pushRealTime(BluetoothLeProfile.RT_STEP, 1234);
        host.waitFor(() -> "1234".equals(text(R.id.textView_step_value)));
        assertEquals("0.86", text(R.id.textView_distance_value));
        // 125 s is shown as 2'05". Speed uses 863 m over those 125 s: 6.904 m/s times 3.6 gives
        // 24.85 km/h.
        watch.pushRealTime(BluetoothLeProfile.RT_SEC, 125);
        host.waitFor(() -> "2'05\"".equals(text(R.id.textView_time_value)));
        assertEquals("24.85", text(R.id.textView_speed_value)); // 863 m in 125 s
        // A flags byte of 0 means a one-byte rate, here 72. Flags 0x01 means two bytes, low byte
        // first, so 0x2c, 0x01 is 44 + 256 = 300.
        watch.pushHeartRate((byte) 0x00, (byte) 72);
        host.waitFor(() -> "72".equals(text(R.id.textView_hr_value)));
        watch.pushHeartRate((byte) 0x01, (byte) 0x2c, (byte) 0x01);
        host.waitFor(() -> "300".equals(text(R.id.textView_hr_value)));

        watch.setMode(0);
        host.waitFor(() -> !watch.isSubscribed(WatchStandIn.REAL_TIME)
                && !watch.isSubscribed(WatchStandIn.HEART_RATE));
    }

    @Test
    public void busyWatchRefusesTheCamera() {
        // The wait reads main's mWatchMode field, so the menu click only happens after main has
        // seen mode 7.
        watch.setMode(7);
        host.waitFor(() -> (int) ReflectionHelpers.getField(main, "mWatchMode") == 7);
        shadowOf(main).clickMenuItem(R.id.action_photo);
        // In that mode the photo request is refused with a toast, and the watch's mode stays at 7.
        assertEquals(host.app.getString(R.string.photo_enter_mode_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(7, watch.getMode());
    }

    @Test
    public void remoteCameraTakesSavesDropsSwitchesAndLeaves() throws Exception {
        // From the default mode, the request shows the wait dialog. The app then puts the watch in
        // mode 1 and starts ActivityPhoto.
        shadowOf(main).clickMenuItem(R.id.action_photo);
        assertEquals(host.app.getString(R.string.photo_enter_mode_wait),
                AppHost.messageOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()));
        Intent[] open = new Intent[1];
        // Started intents are taken one at a time until the ActivityPhoto one appears; the
        // one-slot array lets the lambda keep it.
        host.waitFor(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(ActivityPhoto.class.getName())) {
                open[0] = started;
            }
            return open[0] != null;
        });
        assertEquals(1, watch.getMode());

        // the host's camera and surface
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Two cameras are registered so the switch button below has a second id to open.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        assertFalse(album.exists());
        // Built from the intent that main started. Once up, it subscribes to the watch's key and
        // writes the prompt.
        ActivityPhoto photo = Robolectric.buildActivity(ActivityPhoto.class, open[0]).setup().get();
        host.waitFor(() -> watch.isSubscribed(WatchStandIn.KEY));
        // The prompt, in UTF-16LE, is split at 16 bytes per watch line: bytes 0 to 15 go to LINE1
        // and 16 to 31 to LINE2, then 0xff goes to the display control.
        byte[] prompt = host.app.getString(R.string.photo_watch_prompt_chinese)
                .getBytes(StandardCharsets.UTF_16LE);
        assertArrayEquals(Arrays.copyOfRange(prompt, 0, 16), watch.lastWrite(WatchStandIn.LINE1));
        assertArrayEquals(Arrays.copyOfRange(prompt, 16, 32), watch.lastWrite(WatchStandIn.LINE2));
        assertArrayEquals(new byte[] {(byte) 0xff}, watch.lastWrite(WatchStandIn.DISPLAY_CONTROL));
        SurfaceView surface = photo.findViewById(R.id.surfaceView_photo);
        SurfaceHolder holder = surface.getHolder();
        // The test raises surfaceCreated on each registered callback itself, which opens camera 0.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        View ok = photo.findViewById(R.id.button_photo_ok);
        View cancel = photo.findViewById(R.id.button_photo_cancel);
        // A key press on the watch takes a shot: OK and cancel appear and the prompt hides.
        watch.pressKey();
        host.waitFor(() -> ok.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.textView_photo_prompt).getVisibility());
        // A plain file named Camera now sits at the album's path, so the app cannot make the
        // folder; it keeps the picture and OK stays shown.
        assertTrue(album.getParentFile().mkdirs() && album.createNewFile()); // no folder can be made
        ok.performClick();
        assertEquals(View.VISIBLE, ok.getVisibility()); // the picture is kept
        // With the file gone, the second OK saves exactly one JPEG named solsavo.<digits>.jpg and
        // hides OK.
        assertTrue(album.delete()); // and saved once the folder can be made
        ok.performClick();
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("solsavo\\.\\d+\\.jpg"));
        assertEquals(View.INVISIBLE, ok.getVisibility());

        watch.pressKey();
        host.waitFor(() -> cancel.getVisibility() == View.VISIBLE);
        // Cancel after the next shot saves nothing and brings the prompt back.
        cancel.performClick();
        assertEquals(1, album.listFiles().length);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.textView_photo_prompt).getVisibility());

        // Each click on the switch button opens the other camera, 1 and then 0.
        photo.findViewById(R.id.imageButton_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        photo.findViewById(R.id.imageButton_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // the screen goes to the background and comes back
        Camera camera = ReflectionHelpers.getField(photo, "mCamera");
        // Losing the surface releases the open camera. Getting it back starts the preview on the
        // camera then held in mCamera.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceDestroyed(holder);
        }
        assertTrue(shadowOf(camera).isReleased());
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(photo, "mCamera")).isPreviewing());

        // Back finishes ActivityPhoto, returns the watch to mode 0 and drops the key subscription,
        // while main stays open.
        photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.waitFor(photo::isFinishing);
        assertEquals(0, watch.getMode());
        host.waitFor(() -> !watch.isSubscribed(WatchStandIn.KEY));
        assertFalse(main.isFinishing());
    }

    private String text(int id) {
        return LaunchTest.text(main, id);
    }
}
