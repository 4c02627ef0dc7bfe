/*
 * Stand-in for the BLE watch. The watch is a device and is not rebuilt: this plays its side of the
 * protocol that BluetoothLeProfile speaks, on Robolectric's Bluetooth shadows (it is built for the
 * tests and uses their API). It keeps its own state and answers from it: while in range it
 * advertises its name, it accepts the app's GATT connection with the services and
 * characteristics of the profile's UUIDs, answers setting reads with the values it holds (unless
 * made busy), stores what is written, notifies mode changes, and receives the resource and system
 * transfers.
 * Notifications reach the app on the thread that runs its GATT code, after the work already
 * queued there, as they would over the air, and only on characteristics the app subscribed to.
 * A test acts as the wearer through the public methods and reads what the watch was sent.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class WatchStandIn {
    public static final int HEART_RATE = 0x2a37, IDENTIFY = 0xffc1, BLOCK = 0xffc2;
    public static final int PROTOCOL = 0xff01, MODE = 0xff02, SETTING = 0xff03, REAL_TIME = 0xff1f;
    public static final int FONT_CONTROL = 0xff21, FONT_DATA = 0xff20, KEY = 0xff30;
    public static final int LINE1 = 0xff31, LINE2 = 0xff32, DISPLAY_CONTROL = 0xff33;

    private static final UUID CCC = uuid(0x2902);
    private static final int READ_FLAG = 0x0a, WRITE_FLAG = 0x0b;
    /* silence after a packet that makes the watch ask again for the next one it lacks */
    private static final long PAUSE_MS = 150;

    private final BluetoothDevice device;
    private final ShadowBluetoothAdapter adapter;
    private final byte[] advertisement;
    private final int[] settings = new int[32];
    private final Map<Integer, byte[]> commands = new ConcurrentHashMap<>();
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();
    private final Map<UUID, byte[]> lastWrites = new ConcurrentHashMap<>();
    private final Set<UUID> subscribed = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(
                    r -> {
                        Thread t = new Thread(r, "watch-timer");
                        t.setDaemon(true);
                        return t;
                    });
    private final Transfer resource = new Transfer(FONT_CONTROL);
    private final Transfer system = new Transfer(BLOCK);
    private volatile int mode;
    private volatile boolean inRange;
    private volatile boolean answersReads = true;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile Handler appThread;

    public WatchStandIn(String name, String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        byte[] n = name.getBytes();
        advertisement = new byte[5 + n.length];
        advertisement[0] = 2; // flags: LE general discoverable, no BR/EDR
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (n.length + 1); // complete local name
        advertisement[4] = 0x09;
        System.arraycopy(n, 0, advertisement, 5, n.length);
    }

    public static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    // ---- the wearer's side ----

    /** Advertises every 20 ms to the phone's running scans until out of range. */
    public void inRange() {
        if (inRange) return;
        inRange = true;
        Thread advertiser =
                new Thread(
                        () -> {
                            while (inRange) {
                                advertise();
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                        },
                        "watch-advertiser");
        advertiser.setDaemon(true);
        advertiser.start();
    }

    public void outOfRange() {
        inRange = false;
    }

    public void setSetting(int id, int value) {
        settings[id] = value;
    }

    public int getSetting(int id) {
        return settings[id];
    }

    /** A busy watch acknowledges setting reads but sends no value back. */
    public void answerSettingReads(boolean answer) {
        answersReads = answer;
    }

    /** The wearer changes the mode on the watch. */
    public void setMode(int mode) {
        this.mode = mode;
        notifyApp(MODE, new byte[] {(byte) mode});
    }

    public int getMode() {
        return mode;
    }

    public void pushRealTime(int id, int value) {
        notifyApp(
                REAL_TIME,
                new byte[] {(byte) id, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)});
    }

    public void pushHeartRate(byte... measurement) {
        notifyApp(HEART_RATE, measurement);
    }

    public void pressKey() {
        notifyApp(KEY, new byte[] {1, 0, 0});
    }

    // ---- what the watch holds ----

    public boolean isConnected() {
        return gatt != null;
    }

    public boolean isSubscribed(int id) {
        return subscribed.contains(uuid(id));
    }

    /** The last value the app wrote to a characteristic, or null. */
    public byte[] lastWrite(int id) {
        return lastWrites.get(uuid(id));
    }

    /** The last settings command with this id and more than a 16-bit value (time 32, call 33). */
    public byte[] lastCommand(int settingId) {
        return commands.get(settingId);
    }

    public void forgetCommand(int settingId) {
        commands.remove(settingId);
    }

    public byte[] receivedResource() {
        return resource.data;
    }

    public byte[] receivedSystem() {
        return system.data;
    }

    // ---- the radio ----

    private void advertise() {
        List<BluetoothAdapter.LeScanCallback> scans;
        try {
            scans = new ArrayList<>(adapter.getLeScanCallbacks());
        } catch (RuntimeException scanListChanging) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -60, advertisement);
        }
    }

    /* Runs inside the app's connectGatt, on its GATT thread. Out of range, the attempt waits. */
    private void onConnect(BluetoothGatt newGatt) {
        if (!inRange) return;
        ShadowBluetoothGatt link = shadowOf(newGatt);
        app = link.getGattCallback();
        link.setGattCallback(radio);
        appThread = new Handler(Looper.myLooper());
        subscribed.clear();
        characteristics.clear();
        for (BluetoothGattService service : services()) {
            link.addDiscoverableService(service);
        }
        gatt = newGatt;
        link.notifyConnection(device.getAddress());
    }

    private final BluetoothGattCallback radio =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    BluetoothGattCallback to = app;
                    if (state == BluetoothProfile.STATE_DISCONNECTED) {
                        gatt = null;
                        subscribed.clear();
                    }
                    appThread.post(() -> to.onConnectionStateChange(g, status, state));
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    BluetoothGattCallback to = app;
                    appThread.post(() -> to.onServicesDiscovered(g, status));
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    app.onCharacteristicRead(g, c, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    byte[] value = c.getValue().clone();
                    app.onCharacteristicWrite(g, c, status);
                    received(c.getUuid(), value);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    if (d.getUuid().equals(CCC)) {
                        if ((d.getValue()[0] & 1) != 0) {
                            subscribed.add(d.getCharacteristic().getUuid());
                        } else {
                            subscribed.remove(d.getCharacteristic().getUuid());
                        }
                    }
                    app.onDescriptorWrite(g, d, status);
                }
            };

    private List<BluetoothGattService> services() {
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int stream = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        BluetoothGattService hr = service(0x180d);
        BluetoothGattService oad = service(0xffc0);
        BluetoothGattService user = service(0xff00);
        add(hr, HEART_RATE, notify);
        add(oad, IDENTIFY, write | notify);
        add(oad, BLOCK, stream | notify);
        add(user, PROTOCOL, read).setValue(new byte[] {1});
        add(user, MODE, read | write | notify).setValue(new byte[] {(byte) mode});
        add(user, SETTING, write | notify);
        add(user, 0xff04, read | write);
        add(user, REAL_TIME, notify);
        add(user, FONT_CONTROL, write | notify);
        add(user, FONT_DATA, stream);
        add(user, KEY, notify);
        add(user, LINE1, write);
        add(user, LINE2, write);
        add(user, DISPLAY_CONTROL, write);
        return Arrays.asList(hr, oad, user);
    }

    private static BluetoothGattService service(int id) {
        return new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, int id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        characteristics.put(c.getUuid(), c);
        return c;
    }

    /* A write from the app, on its GATT thread. */
    private void received(UUID uuid, byte[] value) {
        lastWrites.put(uuid, value);
        if (uuid.equals(uuid(MODE))) {
            mode = value[0];
            notifyApp(MODE, new byte[] {value[0]});
        } else if (uuid.equals(uuid(SETTING))) {
            int id = value[0] & 0xff;
            if (value.length == 4 && value[1] == READ_FLAG) {
                if (answersReads) {
                    notifyApp(SETTING, new byte[] {value[0], (byte) settings[id], (byte) (settings[id] >> 8)});
                }
            } else if (value.length == 4 && value[1] == WRITE_FLAG) {
                settings[id] = (value[2] & 0xff) | (value[3] & 0xff) << 8;
            } else if (value[1] == WRITE_FLAG) {
                commands.put(id, value);
            }
        } else if (uuid.equals(uuid(FONT_CONTROL)) && value[0] == 1 && value[1] == 0) {
            resource.start();
        } else if (uuid.equals(uuid(FONT_DATA))) {
            resource.packet(value);
        } else if (uuid.equals(uuid(IDENTIFY))) {
            system.start();
        } else if (uuid.equals(uuid(BLOCK))) {
            system.packet(value);
        }
    }

    /* Sets the characteristic's value and, when subscribed, notifies it, on the app's GATT thread. */
    private void notifyApp(int id, byte[] value) {
        Handler to = appThread;
        if (to == null) return;
        to.post(
                () -> {
                    BluetoothGattCharacteristic c = characteristics.get(uuid(id));
                    BluetoothGatt link = gatt;
                    if (c == null || link == null) return;
                    c.setValue(value);
                    if (subscribed.contains(c.getUuid())) {
                        app.onCharacteristicChanged(link, c);
                    }
                });
    }

    /**
     * One transfer: 18-byte packets of 16 data bytes and a little-endian index, stored at index x
     * 16. After each group of 16 the start of the next group is notified, and after a pause with no
     * packet, the index of the next packet the watch lacks.
     */
    private class Transfer {
        final int control;
        volatile byte[] data = new byte[0];
        int groupStart;
        int inGroup;
        int next;
        ScheduledFuture<?> pause;

        Transfer(int control) {
            this.control = control;
        }

        void start() {
            data = new byte[0];
            groupStart = inGroup = next = 0;
            notifyApp(control, index(0));
        }

        void packet(byte[] p) {
            int idx = (p[16] & 0xff) | (p[17] & 0xff) << 8;
            byte[] d = data.length < (idx + 1) * 16 ? Arrays.copyOf(data, (idx + 1) * 16) : data;
            System.arraycopy(p, 0, d, idx * 16, 16);
            data = d;
            next = Math.max(next, idx + 1);
            if (++inGroup == 16) {
                groupStart += 16;
                inGroup = 0;
                notifyApp(control, index(groupStart));
            }
            if (pause != null) pause.cancel(false);
            pause = timer.schedule(() -> appThread.post(this::askForNext), PAUSE_MS, TimeUnit.MILLISECONDS);
        }

        void askForNext() {
            groupStart = next;
            inGroup = 0;
            notifyApp(control, index(next));
        }

        byte[] index(int i) {
            return new byte[] {(byte) i, (byte) (i >> 8)};
        }
    }
}
