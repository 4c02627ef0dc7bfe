package com.solsavo.robins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import standin.WatchStandIn;

/**
 * The host's part of running the app under Robolectric: Bluetooth on, ServiceBle created and its
 * binder handed to every bind, the intents that the app starts handed to onStartCommand, and the
 * main looper run while the profile's own thread works.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<ServiceBle> controller;
    final ServiceBle service;
    int delivered;

    AppHost() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildService(ServiceBle.class).create();
        service = controller.get();
        shadowOf(app)
                .setComponentNameAndServiceForBindService(
                        new ComponentName(app, ServiceBle.class), service.onBind(null));
    }

    /** Runs the main looper one task at a time, and hands on started intents, until done. */
    void waitFor(BooleanSupplier done) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                service.onStartCommand(started, 0, ++delivered);
            } else if (!main.isIdle()) {
                main.runOneTask();
            } else if (System.currentTimeMillis() > end) {
                fail("timed out in state " + service.getBleState());
            } else {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    void waitForState(int state) {
        waitFor(() -> service.getBleState() == state);
    }

    /** Logs in to the watch as ActivityLogin does: message 30 with its name, then state 6. */
    void connect(WatchStandIn watch, String name) {
        search(watch, name);
        waitForState(BluetoothLeProfile.STATE_READY);
    }

    /** The watch in range, sends message 30 with its name once the profile is idle. */
    void search(WatchStandIn watch, String name) {
        watch.inRange();
        waitForState(BluetoothLeProfile.STATE_IDLE);
        Message msg = Message.obtain();
        msg.what = 30;
        msg.obj = name;
        service.sendMessage(msg);
    }

    /** The watch's time command [32, 0x0b, year-2000, month, day, hour, minute, second] is now. */
    static void assertIsNow(byte[] time) {
        assertEquals(0x0b, time[1]);
        Calendar sent = Calendar.getInstance();
        sent.set(2000 + time[2], time[3] - 1, time[4], time[5], time[6], time[7]);
        assertEquals(System.currentTimeMillis(), sent.getTimeInMillis(), 5000);
    }

    static String messageOf(ProgressDialog dialog) {
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }
}
