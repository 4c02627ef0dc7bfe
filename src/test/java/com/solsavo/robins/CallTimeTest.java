package com.solsavo.robins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;
import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallTimeTest.StatusRecordingGattServer.class)
public class CallTimeTest {
    /**
     * These are the service and characteristics the test looks up on the app's server. TIME,
     * CURRENT_TIME and CCC are the Bluetooth standard Current Time service, its current-time
     * characteristic and the client characteristic configuration descriptor.
     */
    private static final UUID ANCS = UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
    private static final UUID SOURCE = UUID.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
    private static final UUID DATA = UUID.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");
    private static final UUID CONTROL = UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");
    private static final UUID TIME = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    private static final UUID CURRENT_TIME = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The host's contacts: one person, Alice, at 5551234. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the number and display-name columns. Only a first selection
            // argument of 5551234 yields a row, so for any other number the app finds no contact.
            MatrixCursor rows = new MatrixCursor(new String[] {Phone.NUMBER, Phone.DISPLAY_NAME});
            if (args[0].equals("5551234")) rows.addRow(new Object[] {"5551234", "Alice"});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Robolectric's GATT server, also keeping the status of each response. */
    @Implements(BluetoothGattServer.class)
    public static class StatusRecordingGattServer extends ShadowBluetoothGattServer {
        /**
         * The list is static, so it outlives each test instance and has to be cleared in the
         * setup. Each response the server sends adds one entry, in send order.
         */
        static final List<Integer> statuses = new ArrayList<>();

        @Implementation
        @Override
        protected boolean sendResponse(BluetoothDevice d, int request, int status, int offset, byte[] value) {
            statuses.add(status);
            // The call is passed on so the shadow's own list of responses, which lastResponse
            // reads, still fills.
            return super.sendResponse(d, request, status, offset, value);
        }
    }

    private AppHost host;
    private WatchStandIn watch;

    @Before
    public void connectedWithContacts() {
        // The list is cleared here because, being static, it would otherwise still hold the
        // previous test's statuses.
        StatusRecordingGattServer.statuses.clear();
        // Registers Contacts under the contacts authority, so the app's caller lookups reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        host = new AppHost();
        watch = new WatchStandIn("RB123456", "11:22:33:44:55:66");
        // The service is left in STATE_READY with this watch logged in, which every test needs
        // before it expects commands.
        host.connect(watch, "RB123456");
    }

    @After
    public void outOfRange() {
        watch.outOfRange();
    }

    @Test
    public void callerNameOrNumberGoesToTheWatchAndIdleClearsIt() {
        // 5551234 is in Contacts, so its 17-byte command carries the name; 5550000 is not, so it
        // carries the digits. Idle with no number gives an empty name, which leaves every byte
        // after 0x0b zero.
        assertArrayEquals(call("Alice"), callSent(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        assertArrayEquals(call("5550000"), callSent(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));
        assertArrayEquals(call(""), callSent(TelephonyManager.EXTRA_STATE_IDLE, null));
    }

    @Test
    public void timeChangeIsWrittenToTheWatch() {
        // The old command is dropped first so the wait below only sees a time command sent after
        // the broadcast, not the one sent at login.
        watch.forgetCommand(32);
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        host.waitFor(() -> watch.lastCommand(32) != null);
        AppHost.assertIsNow(watch.lastCommand(32));
    }

    @Test
    public void ancsServerAnnouncesTheCallAndAnswersTheWatch() {
        // Reaches the server that the service opened, through its mAncsServer field and then that
        // object's mServer field.
        BluetoothGattServer server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(host.service, "mAncsServer"), "mServer");
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("22:33:44:55:66:77");
        // A second device connects to the app's server; its address differs from the watch's.
        shadowOf(server).notifyConnection(reader);
        BluetoothGattServerCallback callback = shadowOf(server).getGattServerCallback();
        BluetoothGattService ancs = server.getService(ANCS);
        BluetoothGattCharacteristic source = ancs.getCharacteristic(SOURCE);
        BluetoothGattCharacteristic data = ancs.getCharacteristic(DATA);
        BluetoothGattCharacteristic time = server.getService(TIME).getCharacteristic(CURRENT_TIME);
        // Before any write, reading the source's configuration descriptor returns the
        // notifications-disabled value.
        callback.onDescriptorReadRequest(reader, 0, 0, source.getDescriptor(CCC));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, lastResponse(server));
        // Turns on notifications for source, data and time. The control point is not among them;
        // it is only checked for write permission, plain or encrypted.
        for (BluetoothGattCharacteristic c : Arrays.asList(source, data, time)) {
            callback.onDescriptorWriteRequest(reader, 1, c.getDescriptor(CCC), false, true, 0,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        assertNotEquals(0, ancs.getCharacteristic(CONTROL).getPermissions()
                & (BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED));

        // A ringing call sets the source value. Its first byte is 0 here and 2 after the idle
        // broadcast at the end, while the other seven bytes stay the same.
        callSent(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        assertArrayEquals(new byte[] {0, 2, 1, 1, 1, 0, 0, 0}, source.getValue());

        // In answer to this control-point request, the data value repeats the request's first six
        // bytes. Then come 5, 0 as a little-endian length and the five bytes of Alice, the name
        // Contacts gives for 5551234.
        shadowOf(server).notifyOnCharacteristicWriteRequest(reader, 2, ancs.getCharacteristic(CONTROL),
                false, true, 0, new byte[] {0, 1, 0, 0, 0, 1, 32, 0});
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 1, 5, 0, 'A', 'l', 'i', 'c', 'e'}, data.getValue());

        // The current-time read is answered with ten bytes, whose first two hold the year, low
        // byte first.
        callback.onCharacteristicReadRequest(reader, 3, 0, time);
        byte[] now = lastResponse(server);
        assertEquals(10, now.length);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (now[0] & 0xff) | (now[1] & 0xff) << 8);

        shadowOf(server).notifyOnCharacteristicWriteRequest(reader, 4, ancs.getCharacteristic(CONTROL),
                false, true, 0, new byte[] {0, 1});
        // The last three recorded statuses answer requests 2, 3 and 4. So size() - 3 is the
        // eight-byte control write's GATT_SUCCESS, and size() - 1 is the GATT_FAILURE for the
        // two-byte write just sent.
        List<Integer> statuses = StatusRecordingGattServer.statuses;
        assertEquals(BluetoothGatt.GATT_SUCCESS, (int) statuses.get(statuses.size() - 3));
        assertEquals(BluetoothGatt.GATT_FAILURE, (int) statuses.get(statuses.size() - 1));

        // Emptying the value lets the wait tell when the timezone broadcast has made the service
        // write a fresh ten-byte time.
        time.setValue(new byte[0]);
        host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        host.waitFor(() -> time.getValue().length == 10);
        callSent(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertArrayEquals(new byte[] {2, 2, 1, 1, 1, 0, 0, 0}, source.getValue());
    }

    /**
     * The last value the server sent in a response, whether to a read or to a write.
     */
    private static byte[] lastResponse(BluetoothGattServer server) {
        List<byte[]> responses = shadowOf(server).getResponses();
        return responses.get(responses.size() - 1);
    }

    /* A phone-state broadcast through the manifest's receiver; returns what the watch was sent. */
    private byte[] callSent(String state, String number) {
        // The last call command is dropped so the wait only returns once the watch gets the
        // command this broadcast causes.
        watch.forgetCommand(33);
        Intent phone = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        phone.putExtra(TelephonyManager.EXTRA_STATE, state);
        phone.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        // The broadcast goes through the app's receiver rather than straight to the service;
        // waitFor hands the resulting start intent on to ServiceBle.
        host.app.sendBroadcast(phone);
        host.waitFor(() -> watch.lastCommand(33) != null);
        return watch.lastCommand(33);
    }

    private static byte[] call(String name) {
        // Builds the expected 17-byte command: 33 and 0x0b, then the name's bytes from index 2,
        // then zeros. For Alice that is bytes 2 to 6 followed by ten zero bytes.
        byte[] expected = new byte[17];
        expected[0] = 33;
        expected[1] = 0x0b;
        System.arraycopy(name.getBytes(), 0, expected, 2, name.length());
        return expected;
    }
}
