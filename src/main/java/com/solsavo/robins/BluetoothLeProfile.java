/*
 * Drives a Bluetooth LE link to one watch from a private background HandlerThread, as a state
 * machine running CLOSE, IDLE, SCAN, CONNECT, DISCOVERY, INIT and READY. Platform scan and GATT
 * callbacks, and other components calling SendMessage, only post Messages. onMessage then hands
 * each message to the handler for the current state, so all protocol work runs one message at a
 * time on that thread. Multi-step exchanges are BleRequest objects: request() sends the next GATT
 * operation, handleMessage() accepts the matching acknowledgement, and a reposted message triggers
 * the following step. Decoded watch data goes into Settings or out to the registered
 * ServiceBle.BluetoothLeProxy listeners.
 */
package com.solsavo.robins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BluetoothLeProfile {
    private static final String INFO_TAG = "com.solsavo.robins";

    /**
     * Service UUIDs that onBleDiscovered looks up to fill mCharacters.
     */
    private static final UUID UUID_OAD_SV = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_USER_SV = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HRP_SV = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that subscribe and disSubscribe write to switch a characteristic's notifications;
     * a characteristic without it only gets the local setCharacteristicNotification call and
     * produces no acknowledgement.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Connection states kept in mState. A normal session climbs from STATE_CLOSE to STATE_READY,
     * and closeConnection drops any state back to STATE_CLOSE. STATE_MAX has no handler in
     * onMessage.
     */
    public static final int STATE_CLOSE = 0;
    public static final int STATE_IDLE = 1;
    public static final int STATE_SCAN = 2;
    public static final int STATE_CONNECT = 3;
    public static final int STATE_DISCOVERY = 4;
    public static final int STATE_INIT = 5;
    public static final int STATE_READY = 6;
    public static final int STATE_MAX = 7;

    /**
     * Watch modes as carried in the single byte of the ID_MODE characteristic. MSG_MODE only
     * forwards values in WM_NORMAL..WM_CHARGE, and switchModeChanged reacts to changes into or out
     * of WM_REMOTE and WM_SPORT.
     */
    public static final int WM_NORMAL = 0;
    public static final int WM_REMOTE = 1;
    public static final int WM_UPDATE = 2;
    public static final int WM_SPORT = 3;
    public static final int WM_MISSED = 4;
    public static final int WM_CALLING = 5;
    public static final int WM_STANDBY = 6;
    public static final int WM_CHARGE = 7;

    /**
     * Ids passed to onSportsDataUpdated. handleBleRtData passes the first notification byte
     * through unchanged, while handleHrmMessage always reports with RT_HRM.
     */
    public static final int RT_STEP = 1;
    public static final int RT_DISTANCE = 2;
    public static final int RT_SEC = 3;
    public static final int RT_HRM = 10;

    /**
     * Codes the class posts to itself: MSG_INIT once from the constructor, MSG_STATE_UPDATE after
     * each changeToState, and the *_REQUEST codes to drive the current BleRequest one step
     * further.
     */
    private static final int MSG_STATE_UPDATE = 1;
    private static final int MSG_MODE_CHG = 4;
    private static final int MSG_MODE_CHG_REQUEST = 5;
    private static final int MSG_RMT_DSP_REQUEST = 2;
    private static final int MSG_UPDATE_REQUEST = 3;
    private static final int MSG_INIT = 0;

    /**
     * Public codes for SendMessage and SendEmptyMessage. Only MSG_REGISTER and MSG_UNREGISTER are
     * handled in every state; the rest go to the current state's handler and are dropped when it
     * has no case for them.
     */
    public static final int MSG_REGISTER = 10;
    public static final int MSG_UNREGISTER = 11;
    public static final int MSG_SETTINGS = 12;
    public static final int MSG_MODE = 13;
    public static final int MSG_BLE_STATE = 20;
    public static final int MSG_TIMER_WAKEUP = 21;
    public static final int MSG_PHONE_CALL = 22;
    public static final int MSG_LOGOUT = 23;
    public static final int MSG_DATE_CHG = 24;
    public static final int MSG_RMT_DSP = 25;
    public static final int MSG_NEW = 26;
    public static final int MSG_UPDATE = 27;

    /**
     * Scan and connection progress codes. MSG_CONNECT carries the BluetoothDevice in its Bundle
     * under MSG_DEVICE_KEY; the others are empty messages posted from the GATT callback.
     */
    public static final int MSG_FIND = 30;
    public static final int MSG_CONNECT = 31;
    public static final int MSG_CONNECTED = 32;
    public static final int MSG_DISCONNECTED = 33;
    public static final int MSG_DISCOVERED = 34;

    /**
     * GATT event codes posted by mGattCallback with arg1 set to the mCharacters index from
     * getCharacterId, or -1 for an unknown UUID. MSG_BLE_START and MSG_BLE_END share values with
     * MSG_BLE_READ and MSG_BLE_DESC_WRITE, so they bound the range inclusively.
     */
    public static final int MSG_BLE_START = 1000;
    public static final int MSG_BLE_READ = 1000;
    public static final int MSG_BLE_WRITE = 1001;
    public static final int MSG_BLE_CHANGED = 1002;
    public static final int MSG_BLE_DESC_READ = 1003;
    public static final int MSG_BLE_DESC_WRITE = 1004;
    public static final int MSG_BLE_END = 1004;

    /**
     * Step values reported through onUpdate along with a percentage; UPDATE_FINISHED goes out with
     * 100 when an UpdateRequest completes.
     */
    public static final int UPDATE_FINISHED = 0;
    public static final int UPDATE_RESOURCE = 1;
    public static final int UPDATE_SYSTEM = 2;

    public static final String MSG_DEVICE_KEY = "device";
    public static final String MSG_NAME_KEY = "name";
    public static final String MSG_GATT_KEY = "gatt";

    public static final int WAKEUP_TIMER = 60000; /* 1 minutes. */

    /**
     * Second byte of ID_SETTING commands. In the init flow a READ_FLAG command is expected to be
     * acknowledged and then answered by an ID_SETTING notification. handleBleSettingsMessage looks
     * for WRITE_FLAG to decide whether to read a value back after a write.
     */
    private static final byte READ_FLAG = (byte)0x0a;
    private static final byte WRITE_FLAG = (byte)0x0b;

    /**
     * Indexed by the ID_* constants below, so the order must match. ID_HRM lives under
     * UUID_HRP_SV, ID_IDEN and ID_IMG under UUID_OAD_SV, and ID_PROTOCOL..ID_DSP_CTL under
     * UUID_USER_SV, which onBleDiscovered loads in one loop. The strings stay lowercase because
     * getCharacterId compares them with UUID.toString(), which prints lowercase hex.
     */
    private static final String[] UUIDStrings = {
            "00002a37-0000-1000-8000-00805f9b34fb",
            "0000ffc1-0000-1000-8000-00805f9b34fb",
            "0000ffc2-0000-1000-8000-00805f9b34fb",

            "0000ff01-0000-1000-8000-00805f9b34fb",
            "0000ff02-0000-1000-8000-00805f9b34fb",
            "0000ff03-0000-1000-8000-00805f9b34fb",
            "0000ff04-0000-1000-8000-00805f9b34fb",

            "0000ff1f-0000-1000-8000-00805f9b34fb",
            "0000ff21-0000-1000-8000-00805f9b34fb",
            "0000ff20-0000-1000-8000-00805f9b34fb",
            "0000ff30-0000-1000-8000-00805f9b34fb",
            "0000ff31-0000-1000-8000-00805f9b34fb",
            "0000ff32-0000-1000-8000-00805f9b34fb",
            "0000ff33-0000-1000-8000-00805f9b34fb",
    };

    /**
     * Indexes into UUIDStrings and mCharacters, and the values of msg.arg1 for GATT events; ID_MAX
     * is the array length and the not-found bound in getCharacterId.
     */
    private static final int ID_HRM = 0;
    private static final int ID_IDEN = 1;
    private static final int ID_IMG = 2;
    private static final int ID_PROTOCOL = 3;
    private static final int ID_MODE = 4;
    private static final int ID_SETTING = 5;
    private static final int ID_NAME = 6;
    private static final int ID_RT_DATA = 7;
    private static final int ID_FONT_F = 8;
    private static final int ID_FONT_D = 9;
    private static final int ID_RMT_CTL = 10;
    private static final int ID_DSP_L1 = 11;
    private static final int ID_DSP_L2 = 12;
    private static final int ID_DSP_CTL = 13;
    private static final int ID_MAX = 14;

    /**
     * Watch-side setting ids, sent as the first byte of ID_SETTING commands. InitSettingsRequest
     * reads ids 0 and 1 and then 16 up to SET_INIT_MAX-1. Ids 16..27 map to app ids through
     * TRANSFER_IDS.
     */
    private static final int SET_SYSTEM_VER = 0;
    private static final int SET_FONT_VER = 1;
    private static final int SET_LANGUAGE = 16;
    private static final int SET_LENGTH = 17;
    private static final int SET_PRESS = 18;
    private static final int SET_TEMP = 19;
    private static final int SET_TIME_FMT = 20;
    private static final int SET_DATE_FMT = 21;
    private static final int SET_SHAKE = 22;
    private static final int SET_BRIGHT = 23;
    private static final int SET_STEP = 24;
    private static final int SET_HR_TARGET = 25;
    private static final int SET_HR_ALARM = 26;
    private static final int SET_WAKE_UP = 27;
    private static final int SET_INIT_MAX = 28;

    /**
     * Write-only commands with their own payload layouts, built by writeTime and setPhoneCall.
     */
    private static final int SET_CUR_TIME = 32;
    private static final int SET_PHONE_CALL = 33;

    /* app setting ids for the watch setting ids 16..27. */
    private static final int[] TRANSFER_IDS = {
            Settings.LANGUAGE, Settings.LENGTH_UNIT, Settings.PRESS_UNIT, Settings.TEMP_UNIT,
            Settings.HOURS_24, Settings.DATE_FMT, Settings.SHAKE, Settings.BRIGHT,
            Settings.STEP_DISTANCE, Settings.HR_TARGET, Settings.HR_ALARM, Settings.WAKE_UP,
    };

    /**
     * Set by onBleInit; while it is null, isBleOpen reports Bluetooth as off.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The live connection. onConnectionStateChange sets and clears it, and closeConnection clears
     * it as well; GATT calls check it for null first.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Device name that the scan callback compares exactly; onBleSearch sets it.
     */
    private String mNameToConnect;


    private Context mContext;

    /**
     * Registered proxies. Only MSG_REGISTER and MSG_UNREGISTER change this list, on the handler
     * thread, and they skip nulls and duplicates.
     */
    private ArrayList<ServiceBle.BluetoothLeProxy> mListeners = new ArrayList<>();

    /**
     * Current state; onMessage reads it to choose a handler, and only changeToState changes it.
     */
    private int mState = STATE_CLOSE;

    private HandlerThread mHandlerThread;
    private Handler mMsgHandler;

    /**
     * A multi-step GATT exchange. request() issues the operation for the current step and returns
     * true once every step is done. handleMessage() returns true when a GATT event acknowledges
     * the current step, and the caller then posts the driving message so request() runs again.
     */
    private interface BleRequest {
        boolean request();
        boolean handleMessage(Message msg);
    }

    /**
     * Connection-level request (settings init, remote display or update) and the code that drives
     * it in READY. mModeChangeRequest has its own code and can run while mRequest is still active.
     */
    private BleRequest mRequest;
    private BleRequest mModeChangeRequest = null;
    private int mRequestMsg = 0;
    private int mModeChangeRequestMsg = 0;

    /**
     * Number of MSG_TIMER_WAKEUP messages seen in the current state. changeToState resets it, and
     * the CONNECT, DISCOVERY and INIT handlers close the connection on the second wake-up in that
     * state.
     */
    private int mWaitTime = 0;
    private boolean mIsWaiting = false;

    private String mWatchName = null;

    /**
     * Characteristics indexed by ID_*, filled by onBleDiscovered. An entry is null when its
     * characteristic is missing, and it is left unchanged when its whole service is not found.
     */
    private BluetoothGattCharacteristic[] mCharacters = new BluetoothGattCharacteristic[ID_MAX];

    /**
     * Last mode reported by the watch, or -1 before the first ID_MODE read or notification;
     * RemoteDisplayRequest writes text only while it equals WM_REMOTE.
     */
    private int mWatchMode = -1;

    /**
     * Runs for each advertisement seen while scanning. A device whose name equals mNameToConnect
     * is posted as MSG_CONNECT, possibly several times; only SCAN acts on that code, because
     * CONNECT and the later states ignore it.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (mNameToConnect != null && mNameToConnect.equals(device.getName())) {
                Message msg = Message.obtain();
                msg.what = MSG_CONNECT;

                Bundle bundle = new Bundle();
                bundle.putParcelable(MSG_DEVICE_KEY, device);

                msg.setData(bundle);

                mMsgHandler.sendMessage(msg);
            }

            Log.i(INFO_TAG, "found device: " + device.getName());
        }
    };

    /**
     * Turns GATT callbacks into messages for the handler thread. Unsuccessful read, write and
     * descriptor callbacks are dropped, so a request waiting for them gets no acknowledgement.
     */
    private BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // The gatt is stored before MSG_CONNECTED is handled, so onBleConnected can
                    // start discovery on it.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        mBluetoothGatt = gatt;
                        mMsgHandler.sendEmptyMessage(MSG_CONNECTED);

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // The handle is closed and cleared here, so the closeConnection that runs
                        // for MSG_DISCONNECTED finds mBluetoothGatt null and only changes the
                        // state.
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.disconnect();
                            mBluetoothGatt.close();
                        }
                        mBluetoothGatt = null;
                        mMsgHandler.sendEmptyMessage(MSG_DISCONNECTED);
                        Log.i(INFO_TAG, "disconnected.");
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // A failed discovery posts nothing; DISCOVERY then ends through its wake-up
                    // timeout.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mMsgHandler.sendEmptyMessage(MSG_DISCOVERED);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Message msg = Message.obtain();
                        msg.what = MSG_BLE_READ;
                        // arg1 only identifies the characteristic; the value is read later from
                        // the cached object in mCharacters, not carried in the message.
                        msg.arg1 = getCharacterId(characteristic.getUuid().toString());
                        mMsgHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Message msg = Message.obtain();
                        msg.what = MSG_BLE_WRITE;
                        msg.arg1 = getCharacterId(characteristic.getUuid().toString());
                        mMsgHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    // Notifications have no status and are always forwarded.
                    Message msg = Message.obtain();
                    msg.what = MSG_BLE_CHANGED;
                    msg.arg1 = getCharacterId(characteristic.getUuid().toString());
                    mMsgHandler.sendMessage(msg);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Message msg = Message.obtain();
                        msg.what = MSG_BLE_DESC_READ;
                        // Descriptor events are keyed by the characteristic that owns the
                        // descriptor, so subscription acknowledgements arrive with that
                        // characteristic's ID_*.
                        msg.arg1 = getCharacterId(descriptor.getCharacteristic().getUuid().toString());
                        mMsgHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Message msg = Message.obtain();
                        msg.what = MSG_BLE_DESC_WRITE;
                        msg.arg1 = getCharacterId(descriptor.getCharacteristic().getUuid().toString());
                        mMsgHandler.sendMessage(msg);
                    }
                }
            };

    /**
     * Starts the background thread and queues MSG_INIT; the initial STATE_CLOSE handles it by
     * fetching the default adapter. Messages sent before the looper runs wait in its queue.
     */
    public BluetoothLeProfile(Context context) {
        mContext = context;
        mState = STATE_CLOSE;
        mListeners.clear();

        mHandlerThread = new HandlerThread("BleBackground");
        mHandlerThread.start();

        mMsgHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);

            }
        };

        mMsgHandler.sendEmptyMessage(MSG_INIT);
    }

    /**
     * Runs on the handler thread for every message. Listener registration is handled first,
     * whatever the state; every other message goes to the handler for mState, and a message that
     * handler has no case for is discarded.
     */
    private void onMessage(Message msg) {
        if (msg.what == MSG_REGISTER) {
            ServiceBle.BluetoothLeProxy proxy = (ServiceBle.BluetoothLeProxy) msg.obj;
            if (proxy != null) {
                if (mListeners.indexOf(proxy) == -1) {
                    mListeners.add(proxy);
                }
            }
        } else if (msg.what == MSG_UNREGISTER) {
            ServiceBle.BluetoothLeProxy proxy = (ServiceBle.BluetoothLeProxy) msg.obj;
            if (proxy != null) {
                mListeners.remove(proxy);
            }
        } else {

            switch (mState) {
                case STATE_CLOSE:
                    onMessageAtClose(msg);
                    break;
                case STATE_IDLE:
                    onMessageAtIdle(msg);
                    break;
                case STATE_SCAN:
                    onMessageAtScan(msg);
                    break;
                case STATE_CONNECT:
                    onMessageAtConnect(msg);
                    break;
                case STATE_DISCOVERY:
                    onMessageAtDiscovery(msg);
                    break;
                case STATE_INIT:
                    onMessageAtInit(msg);
                    break;
                case STATE_READY:
                    onMessageAtReady(msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Entry points for other components. The message is processed later on the handler thread, in
     * whatever state is current at that point.
     */
    public void SendEmptyMessage(int what) {
        mMsgHandler.sendEmptyMessage(what);
    }
    public void SendMessage(Message msg) {
        mMsgHandler.sendMessage(msg);
    }

    public int getState() {
        return mState;
    }

    /**
     * The notify helpers call each non-null proxy synchronously on the handler thread, so BLE
     * message processing waits until every listener returns.
     */
    private void notifyStateChanged(int lastState, int newState) {
        if (mListeners != null && !mListeners.isEmpty()) {
            for (ServiceBle.BluetoothLeProxy p : mListeners) {
                if (p != null)
                    p.onStateChanged(lastState, newState);
            }
        }
    }

    private void notifySettingsChanged(int setid) {
        if (mListeners != null && !mListeners.isEmpty()) {
            for (ServiceBle.BluetoothLeProxy p : mListeners) {
                if (p != null)
                    p.onSettingChanged(setid);
            }
        }
    }

    private void notifyWatchModeChanged(int mode) {
        if (mListeners != null && !mListeners.isEmpty()) {
            for (ServiceBle.BluetoothLeProxy p : mListeners) {
                if (p != null)
                    p.onWatchModeChanged(mode);
            }
        }
    }

    private void notifyRtData(int id, int rtdata) {
        if (mListeners != null && !mListeners.isEmpty()) {
            for (ServiceBle.BluetoothLeProxy p : mListeners) {
                if (p != null)
                    p.onSportsDataUpdated(id, rtdata);
            }
        }
    }

    private void notifyScanFailed() {
        if (mListeners != null && !mListeners.isEmpty()) {
            for (ServiceBle.BluetoothLeProxy p : mListeners) {
                if (p != null)
                    p.onScanFailed();
            }
        }
    }

    private void notifyOnKey() {
        if (mListeners != null && !mListeners.isEmpty()) {
            for (ServiceBle.BluetoothLeProxy p : mListeners) {
                if (p != null)
                    p.onKeyPress();
            }
        }
    }

    private void notifyNew(int needUpdateFont, int needUpdateSystem) {
        if (mListeners != null && !mListeners.isEmpty()) {
            for (ServiceBle.BluetoothLeProxy p : mListeners) {
                if (p != null)
                    p.onNew(needUpdateFont, needUpdateSystem);
            }
        }
    }

    private void notifyUpdate(int step, int percent) {
        if (mListeners != null && !mListeners.isEmpty()) {
            for (ServiceBle.BluetoothLeProxy p : mListeners) {
                if (p != null)
                    p.onUpdate(step, percent);
            }
        }
    }

    /**
     * Each transition resets the wake-up count and posts MSG_STATE_UPDATE, which the new state's
     * handler treats as its entry action. For example, SCAN clears mWaitTime, INIT sends the first
     * InitSettingsRequest step, and READY saves the watch name and writes the time.
     */
    private void changeToState(int lastState, int newState) {

        mWaitTime = 0;
        mState = newState;
        mMsgHandler.sendEmptyMessage(MSG_STATE_UPDATE);
        // Listeners are told after mState already holds the new value, and before the posted
        // MSG_STATE_UPDATE is handled.
        notifyStateChanged(lastState, newState);

        Log.i(INFO_TAG, String.valueOf(newState));
    }

    /**
     * Returns the saved name, or null when none is stored or when it is the empty string that
     * MSG_LOGOUT saves.
     */
    public String readWatchName() {
        SharedPreferences preferences = mContext.getSharedPreferences("solsavo", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("watch_name", "");
            if (name.equals("") == false) {
                return name;
            }
        }

        return null;
    }

    /**
     * Stores the name asynchronously through apply(). An empty string makes readWatchName return
     * null, which keeps IDLE from searching.
     */
    private void setWatchName(String name) {
        SharedPreferences preferences = mContext.getSharedPreferences("solsavo", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("watch_name", name);
                editor.apply();
            }
        }
    }

    /**
     * Until MSG_INIT runs, mBluetoothAdapter is null, so isBleOpen is false and the state stays
     * put. After it, the posted MSG_STATE_UPDATE moves to IDLE if Bluetooth is enabled; otherwise
     * later wake-ups or MSG_BLE_STATE try again.
     */
    private void onMessageAtClose(Message msg) {
        switch (msg.what) {
            case MSG_INIT:
                onBleInit();

                mMsgHandler.sendEmptyMessage(MSG_STATE_UPDATE);
                break;

            case MSG_BLE_STATE:
            case MSG_TIMER_WAKEUP:
            case MSG_STATE_UPDATE:

                // This is also the first step of reconnecting. closeConnection enters CLOSE, the
                // MSG_STATE_UPDATE it posts lands here, and IDLE then searches again for the saved
                // watch.
                if (isBleOpen()) {
                    changeToState(STATE_CLOSE, STATE_IDLE);
                }

                break;

            default:
                break;
        }
    }

    /**
     * IDLE searches only for a saved name of exactly 8 characters that starts with "RB". For
     * example, a 7-character name or one starting with "rb" leaves the profile idle until
     * something else posts an acceptable MSG_FIND.
     */
    private void onMessageAtIdle(Message msg) {
        switch (msg.what) {
            case MSG_BLE_STATE:
            case MSG_TIMER_WAKEUP:
            case MSG_STATE_UPDATE:
                if (!isBleOpen()) {
                    changeToState(STATE_IDLE, STATE_CLOSE);
                } else {
                    String watchName = readWatchName();
                    if (watchName != null) {
                        if (watchName.length() == 8) {
                            if (watchName.startsWith("RB")) {
                                // The saved name goes out as MSG_FIND instead of searching
                                // directly, so it passes the same checks below as names supplied
                                // by other components.
                                Message watchMsg = Message.obtain();
                                watchMsg.what = MSG_FIND;
                                watchMsg.obj = watchName;

                                mMsgHandler.sendMessage(watchMsg);
                            }
                        }
                    }
                }

                break;
            case MSG_FIND:
                if (isBleOpen()) {
                    String watchName = (String)msg.obj;
                    if (watchName != null) {
                        if (watchName.length() == 8) {
                            if (watchName.startsWith("RB")) {
                                // onBleSearch may already post MSG_CONNECT for a device that is
                                // already connected. That message queues behind the
                                // MSG_STATE_UPDATE from changeToState and is handled in SCAN.
                                onBleSearch(watchName);
                                changeToState(STATE_IDLE, STATE_SCAN);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * SCAN times out softly. mWaitTime counts wake-ups, and from the second one on every wake-up
     * reports onScanFailed while the scan keeps running.
     */
    private void onMessageAtScan(Message msg) {
        Bundle bundle = msg.getData();

        switch (msg.what) {
            case MSG_STATE_UPDATE:
                mWaitTime = 0;
                break;
            // Example: entering SCAN sets mWaitTime to 0, the first wake-up makes it 1, and the
            // second makes it 2 and calls notifyScanFailed. There is no break, so each wake-up
            // also runs the adapter check below.
            case MSG_TIMER_WAKEUP:
                mWaitTime++;
                if (mWaitTime > 1) {
                    if (mBluetoothAdapter != null) {
                        notifyScanFailed();
                    }
                }
            case MSG_BLE_STATE:
                if (!isBleOpen()) {
                    // The scan stops before closeConnection moves to CLOSE. The adapter is
                    // non-null here because IDLE enters SCAN only while isBleOpen is true.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    closeConnection();
                }
                break;

            // A new name restarts the search. onBleSearch stops the old scan first, so only the
            // latest name is matched.
            case MSG_FIND:
                if (isBleOpen()) {
                    String watchName = (String)msg.obj;
                    if (watchName != null) {
                        if (watchName.length() == 8) {
                            if (watchName.startsWith("RB")) {
                                onBleSearch(watchName);
                            }
                        }
                    }
                }
                break;

            // The bundle holds the device put there by the scan callback or by onBleSearch.
            case MSG_CONNECT:
                BluetoothDevice device = bundle.getParcelable(MSG_DEVICE_KEY);
                onBleFound(device);
                changeToState(STATE_SCAN, STATE_CONNECT);

                break;


            default:
                break;
        }


    }

    /**
     * CONNECT and DISCOVERY allow one wake-up without progress: the first MSG_TIMER_WAKEUP only
     * counts, and the second closes the connection.
     */
    private void onMessageAtConnect(Message msg) {
        switch (msg.what) {

            case MSG_BLE_STATE:
                if (!isBleOpen()) {
                    closeConnection();
                }
                break;

            case MSG_TIMER_WAKEUP:
                if (mWaitTime > 0) {
                    closeConnection();
                } else {
                    mWaitTime++;
                }
                break;
            case MSG_CONNECTED:
                // onBleConnected blocks the handler thread for 500 ms before it requests
                // discovery.
                onBleConnected();
                changeToState(STATE_CONNECT, STATE_DISCOVERY);
                break;
            case MSG_DISCONNECTED:
                closeConnection();
                break;
            default:
                break;
        }
    }

    /**
     * Returns to CLOSE from any state and releases the GATT handle if it is still held.
     * mCharacters and mRequest are left as they are; onBleDiscovered refills the first and
     * replaces the second on the next connection.
     */
    private void closeConnection() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        changeToState(mState, STATE_CLOSE);
    }

    private void onMessageAtDiscovery(Message msg) {
        switch (msg.what) {

            case MSG_BLE_STATE:
                if (!isBleOpen()) {
                    closeConnection();
                }
                break;

            // onBleDiscovered caches the characteristics and sets mRequest to a new
            // InitSettingsRequest, which the MSG_STATE_UPDATE from changeToState then starts.
            case MSG_DISCOVERED:
                onBleDiscovered();
                changeToState(STATE_DISCOVERY, STATE_INIT);
                break;

            case MSG_TIMER_WAKEUP:
                if (mWaitTime > 0) {
                    closeConnection();
                } else {
                    mWaitTime++;
                }
                break;

            case MSG_DISCONNECTED:
                closeConnection();
                break;
            default:
                break;

        }
    }

    /**
     * INIT runs InitSettingsRequest. Each MSG_STATE_UPDATE calls request() to send the current
     * step, and each GATT event the request accepts posts another MSG_STATE_UPDATE for the next
     * step. When request() reports completion, the state moves to READY.
     */
    private void onMessageAtInit(Message msg) {
        switch (msg.what) {

            case MSG_BLE_STATE:
                if (!isBleOpen()) {
                    closeConnection();
                }
                break;
            case MSG_STATE_UPDATE:
                if (mRequest != null) {
                    boolean finished = mRequest.request();
                    if (finished) {
                        mIsWaiting = false;
                        mRequest = null;
                        changeToState(STATE_INIT, STATE_READY);
                    }
                }
                break;

            // The first wake-up asks again for the current step, the second closes.
            case MSG_TIMER_WAKEUP:
                if (mWaitTime > 0) {
                    closeConnection();
                } else {
                    // Sending the current step again retries the operation whose acknowledgement
                    // never came; for setting reads it also clears both acknowledgement flags.
                    mMsgHandler.sendEmptyMessage(MSG_STATE_UPDATE);
                    mWaitTime++;
                }
                break;

            case MSG_BLE_READ:
            case MSG_BLE_WRITE:
            case MSG_BLE_CHANGED:
            case MSG_BLE_DESC_READ:
            case MSG_BLE_DESC_WRITE:
                // During INIT the request sees every GATT event first. InitSettingsRequest decodes
                // each event itself through handleBleMessage, so events it does not accept still
                // update settings and mode.
                boolean isReqResp = false;
                if (mRequest != null) {
                    isReqResp = mRequest.handleMessage(msg);
                }
                if (isReqResp)
                {
                    mMsgHandler.sendEmptyMessage(MSG_STATE_UPDATE);
                }
                break;
            case MSG_DISCONNECTED:
                closeConnection();
                break;
            default:
                break;

        }
    }

    /**
     * READY handles commands from outside and runs at most one mRequest and one mModeChangeRequest
     * at a time, each driven by its own reposted message code.
     */
    private void onMessageAtReady(Message msg) {
        switch (msg.what) {
            case MSG_STATE_UPDATE:
                // Entry action: the connected device's name is saved so later reconnects scan for
                // it, and MSG_DATE_CHG writes the phone's time to the watch.
                if (mBluetoothGatt != null) {
                    setWatchName(mBluetoothGatt.getDevice().getName());
                }
                mMsgHandler.sendEmptyMessage(MSG_DATE_CHG);
                break;
            case MSG_BLE_STATE:
                if (!isBleOpen()) {
                    closeConnection();
                }
                break;

            case MSG_MODE_CHG:
                // arg1 is the previous mWatchMode (-1 on the first report) and arg2 the new mode,
                // as posted by handleBleModeMessage. The MSG_MODE_CHG posted for the mode read
                // during init is handled while still in INIT, where it is ignored, so only reports
                // after READY reach switchModeChanged.
                int lastMode = msg.arg1;
                int nextMode = msg.arg2;

                switchModeChanged(lastMode, nextMode);

                break;
            // Driven by MSG_MODE_CHG_REQUEST reposts after each acknowledgement mModeChangeRequest
            // accepts.
            case MSG_MODE_CHG_REQUEST: {
                if (mModeChangeRequest != null) {
                    boolean finished = mModeChangeRequest.request();
                    if (finished) {
                        mModeChangeRequest = null;
                        mModeChangeRequestMsg = 0;
                    }
                }
                break;
            }
            // Replaces mRequest with a display request for this text; a request still in progress
            // is dropped without finishing.
            case MSG_RMT_DSP:
                String remoteStr = (String)msg.obj;
                mRequest = new RemoteDisplayRequest(remoteStr);
                mRequestMsg = MSG_RMT_DSP_REQUEST;
                mMsgHandler.sendEmptyMessage(MSG_RMT_DSP_REQUEST);
                break;
            case MSG_RMT_DSP_REQUEST: {
                if (mRequest != null) {
                    boolean finished = mRequest.request();
                    if (finished) {
                        mRequest = null;
                        mRequestMsg = 0;
                    }
                }
                break;
            }
            // arg1 and arg2 equal to 1 select the font and system transfers; any other value skips
            // that part.
            case MSG_UPDATE:
                boolean needFont = msg.arg1 == 1;
                boolean needSystem = msg.arg2 == 1;
                Log.i(INFO_TAG, "BLE Received Update Message," + needFont + "," + needSystem);
                mRequest = new UpdateRequest(needFont, needSystem);
                mRequestMsg = MSG_UPDATE_REQUEST;
                mMsgHandler.sendEmptyMessage(MSG_UPDATE_REQUEST);

                break;
            case MSG_NEW:
                notifyNew(msg.arg1, msg.arg2);
                break;
            // updateFonts and updateSystem report progress during the transfer; this adds the
            // final UPDATE_FINISHED report.
            case MSG_UPDATE_REQUEST: {
                if (mRequest != null) {
                    boolean finished = mRequest.request();
                    if (finished) {
                        mRequest = null;
                        mRequestMsg = 0;
                        notifyUpdate(UPDATE_FINISHED, 100);
                    }
                }
                break;
            }
            case MSG_PHONE_CALL:
                String phoneName = (String)msg.obj;
                setPhoneCall(phoneName);
                break;

            // The saved name is cleared before falling through to closeConnection, so IDLE does
            // not reconnect afterwards.
            case MSG_LOGOUT:
                setWatchName("");
            case MSG_DISCONNECTED:

                closeConnection();
                break;
            case MSG_DATE_CHG:
                writeTime();
                break;

            // READY has no timeout, so wake-ups are ignored.
            case MSG_TIMER_WAKEUP:
                break;

            case MSG_BLE_READ:
            case MSG_BLE_WRITE:
            case MSG_BLE_CHANGED:
            case MSG_BLE_DESC_READ:
            case MSG_BLE_DESC_WRITE:
                // The connection request looks at each event first, then the mode-change request,
                // then the general decoders. An event that a request accepts is not passed to
                // handleBleMessage here, so its data reaches neither mSettings nor the listeners.
                boolean isReqResp = false;
                if (mRequest != null) {
                    isReqResp = mRequest.handleMessage(msg);
                }
                if (isReqResp)
                {
                    mMsgHandler.sendEmptyMessage(mRequestMsg);
                    break;
                }
                if (mModeChangeRequest != null) {
                    isReqResp = mModeChangeRequest.handleMessage(msg);
                }
                if (isReqResp) {
                    mMsgHandler.sendEmptyMessage(mModeChangeRequestMsg);
                    break;
                }
                handleBleMessage(msg);
                break;

            // Turns an app setting from arg1/arg2 into a watch write. The four on/off settings are
            // stored inverted on the watch, and step distance is sent in tenths:
            // Settings.STEP_DISTANCE with 75 is written as 7, which reads back as 70. An unknown
            // app id gives -1, and then nothing is sent.
            case MSG_SETTINGS:
                int id = transferBleId(msg.arg1);
                if (id != -1) {
                    int v = msg.arg2;

                    if (id == SET_BRIGHT || id == SET_SHAKE ||
                            id == SET_TIME_FMT || id == SET_WAKE_UP) {
                        if (v == 0) {
                            v = 1;
                        }
                        else {
                            v = 0;
                        }
                    }

                    if (id ==  SET_STEP) {
                        v /= 10;
                    }
                    writeSetting(id, v);
                }
                break;

            // Only the low byte of arg1 is kept, and it is then read as a signed byte. For
            // example, 0x103 writes WM_SPORT, while 200 becomes -56 and is rejected.
            case MSG_MODE:
                byte[] mode = new byte[1];
                mode[0] = (byte)(msg.arg1 & 0x00ff);
                if (mode[0] >= WM_NORMAL && mode[0] <= WM_CHARGE) {
                    if (mBluetoothGatt != null && mCharacters[ID_MODE] != null) {
                        mCharacters[ID_MODE].setValue(mode);
                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_MODE]);
                    }
                }
                break;
            default:
                break;

        }
    }

    /**
     * Builds at most one subscription change. Later checks overwrite earlier ones, so going from
     * WM_REMOTE straight to WM_SPORT only subscribes ID_HRM and ID_RT_DATA. Any earlier
     * mode-change request is discarded even when no new one is needed. Example: WM_SPORT to
     * WM_NORMAL unsubscribes ID_HRM and then ID_RT_DATA.
     */
    private void switchModeChanged(int lastMode, int nextMode) {
        mModeChangeRequest = null;

        if (lastMode == WM_REMOTE && nextMode != WM_REMOTE) {
            mModeChangeRequest = new DisSubscribeRequest(ID_RMT_CTL, -1);
        }

        if (lastMode != WM_SPORT && nextMode == WM_SPORT) {
            mModeChangeRequest = new SubscribeRequest(ID_HRM, ID_RT_DATA);
        }

        if (lastMode == WM_SPORT && nextMode != WM_SPORT) {
            mModeChangeRequest = new DisSubscribeRequest(ID_HRM, ID_RT_DATA);
        }

        if (mModeChangeRequest != null) {
            mModeChangeRequestMsg = MSG_MODE_CHG_REQUEST;
            mMsgHandler.sendEmptyMessage(MSG_MODE_CHG_REQUEST);
        }
    }

    public int getWatchMode() {
        return mWatchMode;
    }

    /**
     * Returns the ID_* index of the matching string, or -1 when the loop reaches ID_MAX without a
     * match.
     */
    private int getCharacterId(String uuid) {
        int i;
        for (i = 0; i < ID_MAX; i++) {
            if (UUIDStrings[i].equals(uuid)) {
                break;
            }
        }

        return i == ID_MAX ? -1 : i;
    }

    /**
     * Cached characteristic for a UUID string; null for an unknown UUID or for one not found
     * during discovery.
     */
    private BluetoothGattCharacteristic getCharacter(String uuid) {

        int id = getCharacterId(uuid);
        return id == -1 ? null : mCharacters[id];
    }

    /**
     * Logs the bytes as space-separated two-digit uppercase hex; for example, {1, -1} gives "Hex:
     * 01 FF ".
     */
    private void logBytes(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        sb.append("Hex: ");
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        Log.i(INFO_TAG, sb.toString());
    }

    /**
     * Maps a watch id to an app id: 20 (SET_TIME_FMT) gives TRANSFER_IDS[4], Settings.HOURS_24.
     * Ids outside 16..27, including the version ids 0 and 1, give -1.
     */
    private int transferId(int bleId) {
        return (bleId >= SET_LANGUAGE && bleId < SET_INIT_MAX) ? TRANSFER_IDS[bleId - SET_LANGUAGE] : -1;
    }

    /**
     * Maps an app id to a watch id by linear search: Settings.SHAKE sits at index 6 and yields 22.
     * A missing id runs the loop up to SET_INIT_MAX and returns -1.
     */
    private int transferBleId(int setid) {
        int bleid = SET_LANGUAGE;

        while (bleid < SET_INIT_MAX && TRANSFER_IDS[bleid - SET_LANGUAGE] != setid) {
            bleid++;
        }

        Log.i(INFO_TAG, "bleid = " + bleid);

        return bleid >= SET_INIT_MAX ? -1 : bleid;
    }


    /**
     * Last values decoded from the watch, keyed by app setting id; getSettings returns this same
     * object.
     */
    private Settings mSettings = new Settings();

    /**
     * mProtocolVer holds the single byte read from ID_PROTOCOL during init, or -1 before that.
     */
    private int mProtocolVer = -1;
    private int mSoftVersion = -1;
    private int mFontVersion = -1;


    public Settings getSettings() {
        return mSettings;
    }



    /**
     * Reads the watch state once per connection, in a fixed order: the protocol byte, a
     * subscription to ID_SETTING, the system and font versions, settings 16..27 one by one, a
     * subscription to ID_MODE, and finally the mode. Each setting read is a write to ID_SETTING
     * that must be both acknowledged and answered by a notification before the next step goes out.
     */
    private class InitSettingsRequest implements BleRequest {
        private static final int CHECK_PROTOCOL = 0;
        private static final int SUBSCRIBE_SET = 1;
        private static final int READ_SOFT_VER = 2;
        private static final int READ_FONT_VER = 3;
        private static final int READ_OTHERS = 4;
        private static final int SUBSCRIBE_MODE = 5;
        private static final int READ_MODE = 6;
        private static final int SUBSCRIBE_SPORT = 7;
        private static final int SUBSCRIBE_HRM = 8;
        private static final int FINISHED = 9;

        /**
         * mStep is the step that request() sends next; mSetting is the next watch setting id for
         * READ_OTHERS.
         */
        private int mStep = CHECK_PROTOCOL;
        private int mSetting = SET_LANGUAGE;

        /**
         * Record the two halves of a setting read, which can arrive in either order; request()
         * clears both each time it sends a read.
         */
        private boolean bReceivedChanged = false;
        private boolean bReceivedWritten = false;

        @Override
        public boolean request() {
            // If ID_PROTOCOL or ID_SETTING was not discovered, nothing is sent and the request
            // never finishes; INIT then closes on its second wake-up.
            if (mBluetoothGatt != null) {
                if (mCharacters[ID_PROTOCOL] != null &&
                        mCharacters[ID_SETTING] != null) {
                    switch (mStep) {
                        case CHECK_PROTOCOL:
                            mBluetoothGatt.readCharacteristic(mCharacters[ID_PROTOCOL]);
                            break;
                        case SUBSCRIBE_SET:
                            subscribe(mCharacters[ID_SETTING]);
                            break;
                        case READ_SOFT_VER:
                            readSetting(SET_SYSTEM_VER);
                            bReceivedWritten = false;
                            bReceivedChanged = false;
                            break;
                        case READ_FONT_VER:
                            readSetting(SET_FONT_VER);
                            bReceivedWritten = false;
                            bReceivedChanged = false;
                            break;
                        case READ_OTHERS:
                            // Guard for mSetting beyond the last id: the step advances without
                            // sending anything.
                            if (mSetting >= SET_INIT_MAX) {
                                mStep++;
                            }
                            else {
                                readSetting(mSetting);
                                bReceivedWritten = false;
                                bReceivedChanged = false;
                            }
                            break;
                        case SUBSCRIBE_MODE:
                            subscribe(mCharacters[ID_MODE]);
                            break;
                        case READ_MODE:
                            mBluetoothGatt.readCharacteristic(mCharacters[ID_MODE]);
                            break;
                        case SUBSCRIBE_SPORT:
                            subscribe(mCharacters[ID_RT_DATA]);
                            break;
                        case SUBSCRIBE_HRM:
                            subscribe(mCharacters[ID_HRM]);
                            break;
                        case FINISHED:
                            return true;
                        default:
                            break;
                    }
                }
            }

            return false;
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean bReceived = false;
            if (handleBleMessage(msg)) {
                // Descriptor writes on ID_SETTING are excluded here, so the SUBSCRIBE_SET
                // acknowledgement takes the single-event branch below.
                if (msg.arg1 == ID_SETTING && msg.what != MSG_BLE_DESC_WRITE) {
                    if (msg.what == MSG_BLE_CHANGED) {

                        bReceivedChanged = true;
                    }
                    else {
                        // In READ_OTHERS each acknowledgement moves to the next setting id. After
                        // SET_WAKE_UP (27), mSetting becomes 28 and the step moves on to
                        // SUBSCRIBE_MODE.
                        if (mStep == READ_OTHERS) {
                            mSetting++;

                            if (mSetting >= SET_INIT_MAX) {
                                mStep++;
                            }
                        } else {
                            mStep++;
                        }

                        bReceivedWritten = true;
                    }

                    if (bReceivedChanged && bReceivedWritten) {
                        bReceived = true;
                    }
                    else {
                        bReceived = false;
                    }
                }
                else {
                    bReceived = true;
                    mStep++;
                }

                // Reaching SUBSCRIBE_SPORT jumps to FINISHED, so the request ends after the mode
                // read. Sport and heart-rate notifications are subscribed instead by
                // switchModeChanged when the watch enters WM_SPORT.
                if (mStep >= SUBSCRIBE_SPORT) {
                    mStep = FINISHED;
                }
            }

            return bReceived;
        }
    }

    /**
     * Sends a 4-byte read command: id, READ_FLAG, 0, 0. The value is set on the cached
     * characteristic even without a connection, but it is written only when mBluetoothGatt is set.
     */
    private void readSetting(int id) {
        if (mCharacters[ID_SETTING] != null) {
            byte[] cmd = new byte[4];
            cmd[0] = (byte)(id & 0x00ff);
            cmd[1] = READ_FLAG;
            cmd[2] = 0;
            cmd[3] = 0;

            mCharacters[ID_SETTING].setValue(cmd);

            if (mBluetoothGatt != null) {
                mBluetoothGatt.writeCharacteristic(mCharacters[ID_SETTING]);

                Log.i(INFO_TAG, String.format("Read SET %02X %02X %02X %02X.", cmd[0], cmd[1], cmd[2], cmd[3]));
            }
        }
    }

    /**
     * Sends id, WRITE_FLAG and a 16-bit little-endian value; for example, id 24 with 300 gives 18
     * 0B 2C 01 in hex. Bits above 16 are dropped.
     */
    private void writeSetting(int id, int data) {
        if (mCharacters[ID_SETTING] != null) {
            byte[] cmd = new byte[4];
            cmd[0] = (byte)(id & 0x00ff);
            cmd[1] = WRITE_FLAG;
            cmd[2] = (byte)(data & 0x00ff);
            cmd[3] = (byte)((data & 0xff00) >> 8);

            mCharacters[ID_SETTING].setValue(cmd);

            if (mBluetoothGatt != null) {
                mBluetoothGatt.writeCharacteristic(mCharacters[ID_SETTING]);

                Log.i(INFO_TAG, String.format("Write SET %02X %02X %02X %02X.", cmd[0], cmd[1], cmd[2], cmd[3]));
            }
        }
    }

    /**
     * Enables notifications locally, then writes the CCC descriptor. The requests wait for the
     * MSG_BLE_DESC_WRITE that this write produces; without the descriptor no write is made and no
     * acknowledgement comes.
     */
    private void subscribe(BluetoothGattCharacteristic character) {
        if (mBluetoothGatt != null && character != null) {
            mBluetoothGatt.setCharacteristicNotification(character, true);

            BluetoothGattDescriptor desc = character.getDescriptor(CCC);

            if (desc != null) {
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(desc);
            }
        }
    }

    /**
     * Mirror of subscribe that writes DISABLE_NOTIFICATION_VALUE instead.
     */
    private void disSubscribe(BluetoothGattCharacteristic character) {
        if (mBluetoothGatt != null && character != null) {
            mBluetoothGatt.setCharacteristicNotification(character, false);

            BluetoothGattDescriptor desc = character.getDescriptor(CCC);

            if (desc != null) {
                desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(desc);
            }
        }
    }

    /**
     * False until onBleInit has run, or when the device has no Bluetooth adapter.
     */
    private boolean isBleOpen() {
        return (mBluetoothAdapter != null) ? mBluetoothAdapter.isEnabled() : false;
    }

    private void onBleInit() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothGatt = null;
    }

    /**
     * Starts looking for deviceName. If the system already holds a GATT connection to a device
     * with that name, it is used directly via MSG_CONNECT and no scan runs. Otherwise an LE scan
     * starts, and mLeScanCallback posts MSG_CONNECT on a match.
     */
    private void onBleSearch(String deviceName) {

        mNameToConnect = deviceName;
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        if (mContext != null) {
            BluetoothManager btm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            List<BluetoothDevice> devs = btm.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice dev : devs) {
                if (deviceName.equals(dev.getName())) {
                    Log.i(INFO_TAG, "has connected " + deviceName);
                    Message msg = Message.obtain();
                    msg.what = MSG_CONNECT;

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(MSG_DEVICE_KEY, dev);

                    msg.setData(bundle);

                    mMsgHandler.sendMessage(msg);
                    return;
                }
            }

            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else {
            // Without a Context, existing connections are not checked and the scan starts
            // directly.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Blocks the calling thread, which here is the handler thread, so no other message is handled
     * during the pause; an interrupt only cuts the pause short.
     */
    private void sleepMs(int mils) {
        try {
            Thread.sleep(mils);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops scanning, pauses 500 ms, then connects with autoConnect set, so the platform keeps
     * trying until the device is reachable; the CONNECT wake-up timeout limits how long the state
     * waits.
     */
    private void onBleFound(BluetoothDevice device) {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        sleepMs(500);

        device.connectGatt(mContext, true, mGattCallback);

    }

    private void onBleConnected() {
        if (mBluetoothGatt != null) {
            sleepMs(500);
            mBluetoothGatt.discoverServices();
        }

    }

    /**
     * Caches the characteristics of the three services under their ID_* indexes, then starts a
     * fresh InitSettingsRequest.
     */
    private void onBleDiscovered() {
        if (mBluetoothGatt != null) {
            BluetoothGattService hrService = mBluetoothGatt.getService(UUID_HRP_SV);
            BluetoothGattService oadService = mBluetoothGatt.getService(UUID_OAD_SV);
            BluetoothGattService userService = mBluetoothGatt.getService(UUID_USER_SV);
            if (hrService != null) {
                mCharacters[ID_HRM] = hrService.getCharacteristic(UUID.fromString(UUIDStrings[ID_HRM]));

            }
            if (oadService != null) {
                mCharacters[ID_IDEN] = oadService.getCharacteristic(UUID.fromString(UUIDStrings[ID_IDEN]));
                mCharacters[ID_IMG] = oadService.getCharacteristic(UUID.fromString(UUIDStrings[ID_IMG]));
            }
            if (userService != null) {
                for (int id = ID_PROTOCOL; id < ID_MAX; id++) {
                    mCharacters[id] = userService.getCharacteristic(UUID.fromString(UUIDStrings[id]));
                }
            }
        }

        // mRequest is replaced even when discovery found no services; InitSettingsRequest then
        // sends nothing until ID_PROTOCOL and ID_SETTING are present.
        mRequest = new InitSettingsRequest();
        mSettings.setNew(false);
    }

    /**
     * Accepts only a read of exactly one byte. A read of any other length falls into default and
     * is reported as unhandled, which keeps InitSettingsRequest at CHECK_PROTOCOL.
     */
    private boolean handleBleProtocolMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case MSG_BLE_READ:
                byte[] data = mCharacters[ID_PROTOCOL].getValue();
                if (data.length == 1) {
                    mProtocolVer = data[0] & 0x00ff;
                    break;
                }

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Decodes ID_SETTING events. A 3-byte notification is an id followed by a 16-bit little-endian
     * value: bytes 24, 7, 0 are SET_STEP, stored as Settings.STEP_DISTANCE with value 70.
     * Notifications of other lengths or with unmapped ids return false.
     */
    private boolean handleBleSettingsMessage(Message msg) {
        boolean result = true;
        byte[] data = mCharacters[ID_SETTING].getValue();
        switch (msg.what) {
            case MSG_BLE_CHANGED:
                if (data != null) {
                    if (data.length == 3) {
                        int id = data[0] & 0x00ff;
                        int setid = transferId(id);
                        int setv = (data[1] & 0x00ff) + ((data[2] & 0x00ff) << 8);

                        // Version ids 0 and 1 are not in TRANSFER_IDS, so they are mapped here
                        // before the check below.
                        if (id == SET_SYSTEM_VER) {
                            setid = Settings.SOFT_VERSION;
                        }

                        if (id == SET_FONT_VER) {
                            setid = Settings.FONT_VERSION;
                        }

                        if (setid != -1) {

                            /* these settings are stored inverted on the watch. */
                            if (setid == Settings.HOURS_24 || setid == Settings.SHAKE
                                    || setid == Settings.BRIGHT || setid == Settings.WAKE_UP) {
                                if (setv == 0) {
                                    setv = 1;
                                }
                                else {
                                    setv = 0;
                                }
                            }

                            if (setid == Settings.STEP_DISTANCE) {
                                setv *= 10;
                            }

                            mSettings.setSettings(setid, setv);
                            Log.i(INFO_TAG, "set[" + setid + "] = " + setv);
                            notifySettingsChanged(setid);
                            break;
                        }
                    }
                }
                result = false;
                break;
            // data is the value last set on the cached characteristic. For a 4-byte write command,
            // the same id is read back, so the watch's notification updates mSettings. Read
            // commands and the 8-byte time or 17-byte call commands only log.
            case MSG_BLE_WRITE:
                if (data != null) {
                    if (data.length == 4) {
                        int id = data[0] & 0x00ff;
                        if ((data[1] & 0x00ff) == WRITE_FLAG) {

                            readSetting(id);
                        }
                        Log.i(INFO_TAG, "write sett resp : " + id);
                    }

                    if (data != null) {
                        int id = data[0] & 0x00ff;
                        Log.i(INFO_TAG, "write sett resp : " + id);
                    }
                }
                break;
            // Descriptor acknowledgements count as handled, so the subscription step in
            // InitSettingsRequest can advance.
            case MSG_BLE_DESC_WRITE:
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Decodes a one-byte mode from a read or a notification: posts MSG_MODE_CHG with the old and
     * new mode, then updates mWatchMode and tells the listeners. Other lengths are left unhandled,
     * and write and descriptor acknowledgements are accepted without action.
     */
    private boolean handleBleModeMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case MSG_BLE_READ:
            case MSG_BLE_CHANGED:
                byte[] data = mCharacters[ID_MODE].getValue();
                if (data != null) {
                    if (data.length == 1) {
                        Log.i(INFO_TAG, "!!!!!!!  mode changed to " + data[0]);
                        int mode = data[0];

                        Message modeMsg = Message.obtain();
                        modeMsg.what = MSG_MODE_CHG;
                        // arg1 has to be taken before mWatchMode is overwritten below.
                        modeMsg.arg1 = mWatchMode;
                        modeMsg.arg2 = mode;


                        mMsgHandler.sendMessage(modeMsg);

                        mWatchMode = data[0];


                        notifyWatchModeChanged(mWatchMode);
                        break;
                    }
                }

                result = false;
                break;
            case MSG_BLE_WRITE:
            case MSG_BLE_DESC_WRITE:

                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * A 5-byte notification is an id byte followed by a 32-bit little-endian value: 1, 16, 39, 0,
     * 0 gives id 1 and 10000. The id byte is signed, so ids from 128 up arrive as negative
     * numbers.
     */
    private boolean handleBleRtData(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case MSG_BLE_CHANGED:
                byte[] data = mCharacters[ID_RT_DATA].getValue();
                if (data != null) {
                    if (data.length == 5) {
                        int id = data[0];
                        int rtdata = (data[1] & 0x00ff) + ((data[2] & 0x00ff) << 8)  + ((data[3] & 0x00ff) << 16)  + ((data[4] & 0x00ff) << 24);
                        notifyRtData(id, rtdata);
                        break;
                    }
                }
                result = false;
                break;

            case MSG_BLE_DESC_WRITE:
                break;

            default:
                result = false;
                break;

        }

        return result;
    }

    /**
     * Reads a flags byte. Bit 0 clear means an 8-bit value in byte 1; bit 0 set means a 16-bit
     * little-endian value in bytes 1 and 2. For example, 00 48 gives 72 and 01 2C 01 gives 300. A
     * payload too short for its format reports nothing but still counts as handled.
     */
    private boolean handleHrmMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {

            case MSG_BLE_CHANGED:
                byte[] data = mCharacters[ID_HRM].getValue();
                if (data != null && data.length >= 1) {
                    byte flag = data[0];
                    int hr = -1;
                    if ((flag & 0x01) == 0 && data.length >= 2) {
                        hr = (data[1] & 0x00ff);
                    }
                    if ((flag & 0x01) == 1 && data.length >= 3) {
                        hr = (data[1] & 0x00ff) + ((data[2] & 0x00ff) << 8);
                    }
                    if (hr >= 0) {
                        notifyRtData(RT_HRM, hr);
                    }
                    break;
                }
                result = false;
                break;

            case MSG_BLE_DESC_WRITE:
                break;

            default:
                result = false;
                break;

        }

        return result;
    }

    /**
     * A notification of at least 3 bytes is an id and a 16-bit little-endian value. Only id 1 with
     * a value up to 4 is passed on, as onKeyPress without the value. Descriptor acknowledgements
     * are not accepted here.
     */
    private boolean handleRmtCtrlMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case MSG_BLE_CHANGED:
                byte[] data = mCharacters[ID_RMT_CTL].getValue();
                if (data != null && data.length >= 3) {
                    int id = data[0] & 0x00ff;
                    int v = (data[1] & 0x00ff) + ((data[2] & 0x00ff) << 8);
                    Log.i(INFO_TAG, "Remote Ctrl: " + id + ":" + v);
                    if (id == 1) {
                        if (v <= 4) {
                            notifyOnKey();
                        }
                    }
                    break;
                }
                result = false;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }


    /**
     * Routes a GATT event to a decoder by characteristic index. Indexes without a decoder, and -1
     * for an unknown UUID, return false.
     */
    private boolean handleBleMessage(Message msg) {
        boolean handled = false;

        switch (msg.arg1) {
            case ID_HRM:

                handled = handleHrmMessage(msg);

                break;
            case ID_PROTOCOL:

                handled = handleBleProtocolMessage(msg);

                break;
            case ID_MODE:
                handled = handleBleModeMessage(msg);

                break;
            case ID_SETTING:

                handled = handleBleSettingsMessage(msg);
                break;
            case ID_RT_DATA:

                handled = handleBleRtData(msg);

                break;
            case ID_RMT_CTL:

                handled = handleRmtCtrlMessage(msg);

                break;
        }

        return handled;
    }

    /**
     * Shows a string on the watch in four steps, each sent by request() and advanced by
     * handleMessage: the first 16 bytes, the next 16 bytes, a control write, and a subscription to
     * ID_RMT_CTL. request() returns true once all four are acknowledged.
     */
    private class RemoteDisplayRequest implements BleRequest {
        private static final int STEP_SET_DSP1 = 0;
        private static final int STEP_SET_DSP2 = 1;
        private static final int STEP_SET_CTRL = 2;
        private static final int STEP_SUBSCRIBE_KEY = 3;
        private static final int STEP_FINISHED = 4;

        private int mStep = STEP_SET_DSP1;

        private String mString;

        RemoteDisplayRequest(String string) {
            mString = string;
        }

        @Override
        public boolean request() {

            boolean result = true;
            if (mStep < STEP_FINISHED) {
                switch (mStep) {
                    case STEP_SET_DSP1:
                       displayRemoteString1(mString);
                        break;
                    case STEP_SET_DSP2:
                        displayRemoteString2(mString);
                        break;
                    case STEP_SET_CTRL:
                        // The control write is the single byte 0xff to ID_DSP_CTL, sent after both
                        // text lines.
                        byte [] cmd = new byte[1];
                        cmd[0] = (byte)0xff;

                        mCharacters[ID_DSP_CTL].setValue(cmd);
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.writeCharacteristic(mCharacters[ID_DSP_CTL]);
                        }
                        break;
                    case STEP_SUBSCRIBE_KEY:
                        subscribe(mCharacters[ID_RMT_CTL]);
                        break;
                    default:
                        break;
                }
                result = false;
            }


            return result;
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = false;
            // A write acknowledgement on any of the three display characteristics advances the
            // step, whichever one it belongs to.
            if (msg.what == MSG_BLE_WRITE) {
                if (msg.arg1 == ID_DSP_L1
                        || msg.arg1 == ID_DSP_L2 || msg.arg1 == ID_DSP_CTL) {
                    mStep++;

                    result = true;
                }
            }
            else if (msg.what == MSG_BLE_DESC_WRITE) {
                if (msg.arg1 == ID_RMT_CTL) {
                    mStep++;
                    result = true;
                }
            }

            return result;
        }

        /**
         * Text is encoded as UTF-16LE, so 16 bytes hold 8 characters; "Hello" fills 10 bytes and
         * the rest is zero-padded. Nothing is written unless the watch mode is WM_REMOTE, and then
         * no write acknowledgement arrives to advance the request.
         */
        private void displayRemoteString1(String text) {
            if (mWatchMode == WM_REMOTE) {
                byte[] buf = new byte[16];
                byte[] bytes = null;
                try {
                    bytes = text.getBytes("utf-16LE");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (bytes != null) {
                    for (int i = 0; i < 16; i++) {
                        if (i < bytes.length) {
                            buf[i] = bytes[i];
                        } else {
                            buf[i] = 0;
                        }
                    }

                    mCharacters[ID_DSP_L1].setValue(buf);
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_DSP_L1]);
                    }
                }
            }
        }

        /**
         * Sends bytes 16..31 of the encoding, that is, characters 9 to 16. For text of 8
         * characters or fewer this line is all zeros, and anything past 16 characters is not sent.
         */
        private void displayRemoteString2(String text) {
            if (mWatchMode == WM_REMOTE) {
                byte[] buf = new byte[16];
                byte[] bytes = null;
                try {
                    bytes = text.getBytes("utf-16LE");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (bytes != null) {
                    for (int i = 0; i < 16; i++) {
                        if (i + 16 < bytes.length) {
                            buf[i] = bytes[i + 16];
                        } else {
                            buf[i] = 0;
                        }
                    }

                    mCharacters[ID_DSP_L2].setValue(buf);
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_DSP_L2]);
                    }
                }
            }
        }
    }

    /**
     * Subscribes one or two characteristics in order, each waiting for its descriptor
     * acknowledgement; an mId2 of -1 ends after the first.
     */
    private class SubscribeRequest implements BleRequest {

        private static final int STEP_SUB1 = 0;
        private static final int STEP_SUB2 = 1;
        private static final int FINISHED = 2;

        private int mId1 = -1;
        private int mId2 = -1;
        private int mStep = STEP_SUB1;

        SubscribeRequest(int id1, int id2) {
            mId1 = id1;
            mId2 = id2;
        }
        @Override
        public boolean request() {
            switch (mStep) {
                case STEP_SUB1:
                    subscribe(mCharacters[mId1]);
                    break;
                case STEP_SUB2:
                    subscribe(mCharacters[mId2]);
                    break;
                case FINISHED:
                    return true;
                default:
                    break;

            }
            return false;
        }

        /**
         * Accepts only the descriptor acknowledgement for the current step's characteristic. Any
         * other event returns false and is passed on to handleBleMessage in READY.
         */
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            switch (mStep) {
                case STEP_SUB1:
                    if (msg.what == MSG_BLE_DESC_WRITE) {
                        if (msg.arg1 == mId1) {
                            mStep++;
                            if (mId2 == -1) {
                                mStep = FINISHED;
                            }
                            break;
                        }
                    }
                    result = false;
                    break;
                case STEP_SUB2:
                    if (msg.what == MSG_BLE_DESC_WRITE) {
                        if (msg.arg1 == mId2) {
                            mStep++;
                            break;
                        }
                    }
                    result = false;
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }
    }

    /**
     * Same sequence as SubscribeRequest, but writing DISABLE_NOTIFICATION_VALUE; for example,
     * leaving WM_SPORT unsubscribes ID_HRM and then ID_RT_DATA.
     */
    private class DisSubscribeRequest implements BleRequest {

        private static final int STEP_DISSUB1 = 0;
        private static final int STEP_DISSUB2 = 1;
        private static final int FINISHED = 2;

        private int mId1 = -1;
        private int mId2 = -1;
        private int mStep = STEP_DISSUB1;

        DisSubscribeRequest(int id1, int id2) {
            mId1 = id1;
            mId2 = id2;
        }
        @Override
        public boolean request() {
            switch (mStep) {
                case STEP_DISSUB1:
                    disSubscribe(mCharacters[mId1]);
                    break;
                case STEP_DISSUB2:
                    disSubscribe(mCharacters[mId2]);
                    break;
                case FINISHED:
                    return true;
                default:
                    break;

            }
            return false;
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            switch (mStep) {
                case STEP_DISSUB1:
                    if (msg.what == MSG_BLE_DESC_WRITE) {
                        if (msg.arg1 == mId1) {
                            mStep++;
                            if (mId2 == -1) {
                                mStep = FINISHED;
                            }
                            break;
                        }
                    }
                    result = false;
                    break;
                case STEP_DISSUB2:
                    if (msg.what == MSG_BLE_DESC_WRITE) {
                        if (msg.arg1 == mId2) {
                            mStep++;
                            break;
                        }
                    }
                    result = false;
                    break;
                default:
                    result = false;
                    break;
            }

            return result;
        }
    }

    /**
     * Transfers the resource file, the system file, or both, to the watch. It starts at
     * ENTER_MODE, relying on the ID_MODE subscription made during init, and switches the watch to
     * WM_UPDATE. It then runs the font transfer over ID_FONT_F/ID_FONT_D and the system transfer
     * over ID_IDEN/ID_IMG as selected, and ends by writing WM_NORMAL.
     */
    private class UpdateRequest implements BleRequest {

        private static final int SUB_MODE = 0;
        private static final int ENTER_MODE = 1;
        private static final int SUB_FONT_F = 2;
        private static final int UP_FONT_START = 3;
        private static final int UP_FONT_NEXT = 4;
        private static final int UP_FONT_END = 5;
        private static final int DIS_SUB_FONT_F = 6;
        private static final int REENTER_MODE = 7;
        private static final int SUB_OAD_IDEN = 8;
        private static final int SUB_OAD_IMG = 9;
        private static final int UP_SYS_START = 10;
        private static final int UP_SYS_NEXT = 11;
        private static final int EXIT_MODE = 12;
        private static final int FINISHED = 13;
        private int mStep = ENTER_MODE;

        private boolean mDoUpdateFont = false;
        private boolean mDoUpdateSystem = false;

        /**
         * mGroupStartNum is the first 16-byte package of the current group as notified by the
         * watch, and mOrderInGroup counts how many of its up to 16 packages have been
         * acknowledged. mFileLength is the file size used for percentages, and mFinished is set
         * once the file has no data left at the next package.
         */
        private int mFileLength = 0;
        private int mGroupStartNum = 0;
        private int mOrderInGroup = 0;

        private boolean mFinished = false;



        public UpdateRequest(boolean doUpdateFont, boolean doUpdateSystem) {
            mDoUpdateFont = doUpdateFont;
            mDoUpdateSystem = doUpdateSystem;
        }

        /**
         * Sends the operation for mStep; every step except FINISHED returns false.
         */
        @Override
        public boolean request() {
            boolean result = true;
            byte [] cmd;
            switch (mStep) {
                case SUB_MODE:
                    subscribe(mCharacters[ID_MODE]);
                    break;
                case ENTER_MODE:
                    cmd = new byte[1];
                    cmd[0] = WM_UPDATE;
                    mCharacters[ID_MODE].setValue(cmd);
                    if (mBluetoothGatt != null) {
                        Log.i(INFO_TAG, "Enter mode 02");
                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_MODE]);
                    }

                    break;
                case SUB_FONT_F:
                    subscribe(mCharacters[ID_FONT_F]);
                    break;
                case UP_FONT_START:
                    // Start command 01 00 on ID_FONT_F; the request then waits for an ID_FONT_F
                    // notification in UP_FONT_START.
                    cmd = new byte[2];
                    cmd[0] = 0x01;
                    cmd[1] = 0x00;
                    mCharacters[ID_FONT_F].setValue(cmd);
                    if (mBluetoothGatt != null) {
                        Log.i(INFO_TAG, "Start Up Font");
                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_FONT_F]);
                    }
                    mFinished = false;
                    break;
                case UP_FONT_NEXT:
                    // Sends one package per call. Each write acknowledgement raises mOrderInGroup
                    // and reposts MSG_UPDATE_REQUEST, so up to 16 packages go out back to back;
                    // after the 16th, nothing is sent until the watch notifies the next group
                    // start.
                    if (mFinished == false && mOrderInGroup < 16) {
                        if (updateFonts(mGroupStartNum, mOrderInGroup, mFileLength)) {
                            mFinished = true;
                        }
                    }
                    break;
                case UP_FONT_END:
                    // End command FF FF, confirmed by its write acknowledgement rather than by a
                    // notification.
                    cmd = new byte[2];
                    cmd[0] = (byte)0xff;
                    cmd[1] = (byte)0xff;
                    mCharacters[ID_FONT_F].setValue(cmd);
                    if (mBluetoothGatt != null) {
                        Log.i(INFO_TAG, "End Up Font");
                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_FONT_F]);
                    }
                    break;
                case DIS_SUB_FONT_F:
                    disSubscribe(mCharacters[ID_FONT_F]);
                    break;
                case REENTER_MODE:
                    // The system path writes WM_UPDATE again and waits for the mode notification
                    // before subscribing ID_IDEN and ID_IMG.
                    cmd = new byte[1];
                    cmd[0] = WM_UPDATE;
                    mCharacters[ID_MODE].setValue(cmd);
                    if (mBluetoothGatt != null) {
                        Log.i(INFO_TAG, "Enter mode 02");
                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_MODE]);
                    }
                    break;
                case SUB_OAD_IDEN:
                    subscribe(mCharacters[ID_IDEN]);

                    break;
                case SUB_OAD_IMG:
                    subscribe(mCharacters[ID_IMG]);

                    break;
                case UP_SYS_START:
                    updateSystemIdentify();
                    break;
                case UP_SYS_NEXT:
                    // Same per-package pacing as UP_FONT_NEXT, using ID_IMG acknowledgements and
                    // notifications.
                    if (mFinished == false && mOrderInGroup < 16) {
                        if (updateSystem(mGroupStartNum, mOrderInGroup, mFileLength)) {
                            mFinished = true;
                        }
                    }
                    break;
                case EXIT_MODE:
                    cmd = new byte[1];
                    cmd[0] = WM_NORMAL;
                    mCharacters[ID_MODE].setValue(cmd);
                    if (mBluetoothGatt != null) {
                        Log.i(INFO_TAG, "Exit to mode 0");
                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_MODE]);
                    }
                    break;
                case FINISHED:
                    return true;

                default:
                    break;

            }
            return false;
        }

        /**
         * Accepts only the event that completes the current step. Where a step has a choice, it
         * jumps directly: after entering update mode it goes to font, system or exit depending on
         * the flags, and after the font end write it goes to system or exit. Events not accepted
         * return false and reach the mode-change request and handleBleMessage.
         */
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            switch (mStep) {
                case SUB_MODE:
                    if (msg.what == MSG_BLE_DESC_WRITE) {
                        if (msg.arg1 == ID_MODE) {
                            nextStep();
                            return result;
                        }
                    }
                    break;
                case ENTER_MODE:
                    // Any ID_MODE notification counts as the confirmation; its value is not
                    // checked.
                    if (msg.what == MSG_BLE_CHANGED) {
                        if (msg.arg1 == ID_MODE) {
                            if (mDoUpdateFont) {
                                nextStep();
                            }
                            else if (mDoUpdateSystem) {
                                mStep = SUB_OAD_IDEN;
                            }
                            else {
                                mStep = EXIT_MODE;
                            }
                            return result;
                        }
                    }
                    break;
                case SUB_FONT_F:
                    if (msg.what == MSG_BLE_DESC_WRITE) {
                        if (msg.arg1 == ID_FONT_F) {
                            nextStep();
                            return result;
                        }
                    }
                    break;
                case UP_FONT_START:
                    if (msg.what == MSG_BLE_CHANGED) {
                        if (msg.arg1 == ID_FONT_F) {
                            byte[] data = mCharacters[ID_FONT_F].getValue();
                            logBytes(data);
                            // The notification carries a 16-bit little-endian package number to
                            // start from; 00 00 starts at the first byte of the file.
                            if (data.length >= 2) {
                                int start = (data[0] & 0x00ff) + ((data[1] & 0x00ff) << 8);
                                mGroupStartNum = start;
                                mOrderInGroup = 0;
                                mFinished = false;
                                mFileLength = checkResourceLength();
                                nextStep();
                                return result;
                            }
                        }
                    }
                    break;
                case UP_FONT_NEXT:
                    /* if every write is responsed. */
                    if (msg.what == MSG_BLE_WRITE) {
                        // Each acknowledged data write moves to the next package of the group;
                        // with group start 32, after 5 acknowledgements package 37 goes out next.
                        if (msg.arg1 == ID_FONT_D && mOrderInGroup < 16) {
                            mOrderInGroup++;
                            return result;
                        }
                    }

                    if (msg.what == MSG_BLE_CHANGED) {
                        if (msg.arg1 == ID_FONT_F) {
                            byte[] data = mCharacters[ID_FONT_F].getValue();
                            logBytes(data);
                            if (data.length >= 2) {
                                int start = (data[0] & 0x00ff) + ((data[1] & 0x00ff) << 8);
                                // Once the file has run out, the next group notification ends the
                                // font transfer instead of starting another group.
                                if (mFinished) {
                                    nextStep();
                                    return result;
                                }
                                mGroupStartNum = start;
                                mOrderInGroup = 0;
                                return result;
                            }
                        }
                    }
                    break;

                case UP_FONT_END:
                    if (msg.what == MSG_BLE_WRITE) {
                        if (msg.arg1 == ID_FONT_F) {

                            // Without a system update, the ID_FONT_F subscription stays on and the
                            // flow goes straight to EXIT_MODE.
                            if (mDoUpdateSystem) {
                                nextStep();
                            }
                            else {
                                mStep = EXIT_MODE;
                            }
                            return result;
                        }
                    }
                    break;
                case DIS_SUB_FONT_F:
                    if (msg.what == MSG_BLE_DESC_WRITE) {
                        if (msg.arg1 == ID_FONT_F) {
                            nextStep();
                            return result;
                        }
                    }
                    break;
                case REENTER_MODE:
                    if (msg.what == MSG_BLE_CHANGED) {
                        if (msg.arg1 == ID_MODE) {
                            nextStep();
                            return result;
                        }
                    }
                    break;
                case SUB_OAD_IDEN:
                    if (msg.what == MSG_BLE_DESC_WRITE) {
                        if (msg.arg1 == ID_IDEN) {
                            nextStep();
                            return result;
                        }
                    }
                    break;
                case SUB_OAD_IMG:
                    if (msg.what == MSG_BLE_DESC_WRITE) {
                        if (msg.arg1 == ID_IMG) {
                            nextStep();
                            return result;
                        }
                    }
                    break;
                case UP_SYS_START:
                    if (msg.what == MSG_BLE_CHANGED) {
                        if (msg.arg1 == ID_IDEN) {

                            // A notification on ID_IDEN after the identify write ends the update
                            // without sending the system image.
                            mStep = EXIT_MODE;
                            return result;

                        } else if (msg.arg1 == ID_IMG) {
                            byte[] data = mCharacters[ID_IMG].getValue();
                            logBytes(data);
                            if (data.length >= 2) {
                                int start = (data[0] & 0x00ff) + ((data[1] & 0x00ff) << 8);
                                mGroupStartNum = start;
                                mOrderInGroup = 0;
                                mFinished = false;

                                mFileLength = checkSystemLength();

                                nextStep();
                                return result;
                            }
                        }
                    }

                    break;
                case UP_SYS_NEXT:
                    /* if every write is responsed. */
                    if (msg.what == MSG_BLE_WRITE) {
                        if (msg.arg1 == ID_IMG && mOrderInGroup < 16) {
                            mOrderInGroup++;
                            return result;
                        }
                    }

                    if (msg.what == MSG_BLE_CHANGED) {
                        if (msg.arg1 == ID_IMG) {
                            byte[] data = mCharacters[ID_IMG].getValue();
                            logBytes(data);
                            if (data.length >= 2) {
                                int start = (data[0] & 0x00ff) + ((data[1] & 0x00ff) << 8);

                                if (mFinished) {

                                    nextStep();
                                    return result;
                                }

                                mGroupStartNum = start;
                                mOrderInGroup = 0;
                                return result;
                            }
                        }
                    }
                    break;
                case EXIT_MODE:
                    // The final mode notification completes the request, and the
                    // MSG_UPDATE_REQUEST handler then reports UPDATE_FINISHED.
                    if (msg.what == MSG_BLE_CHANGED) {
                        if (msg.arg1 == ID_MODE) {

                            nextStep();
                            return result;
                        }
                    }
                    break;
            }

            return false;
        }

        private void nextStep() {
            mStep++;
        }
    }

    /**
     * Writes id 32, WRITE_FLAG and six bytes of local time: year minus 2000, month 1-12, day, hour
     * 0-23, minute and second; at 09:05:30 the payload ends in 9, 5, 30. Sent on entering READY
     * and for each MSG_DATE_CHG.
     */
    private void writeTime() {
        if (mCharacters[ID_SETTING] != null) {
            byte[] time = new byte[8];

            Calendar calendar = Calendar.getInstance();

            int year = calendar.get(Calendar.YEAR) - 2000;
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour =  calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            time[2] = (byte)(year & 0xff);
            time[3] = (byte)(month & 0xff);
            time[4] = (byte)(day & 0xff);

            time[5] = (byte)(hour & 0xff);
            time[6] = (byte)(minute & 0xff);
            time[7] = (byte)(second & 0xff);
            time[0] = SET_CUR_TIME;
            time[1] = WRITE_FLAG;

            mCharacters[ID_SETTING].setValue(time);
            if (mBluetoothGatt != null) {
                mBluetoothGatt.writeCharacteristic(mCharacters[ID_SETTING]);
            }
        }
    }

    /**
     * Writes id 33, WRITE_FLAG and the first 15 bytes of the name in the platform's default
     * charset, zero-padded. Longer names are cut at 15 bytes, which can split a multi-byte
     * character.
     */
    private void setPhoneCall(String name) {
        byte [] call = new byte[17];
        byte[] byName = name.getBytes();
        for (int i = 0; i < 15; i++) {
            if (i >= byName.length) {
                call[i + 2] = 0;
            } else {
                call[i + 2] = byName[i];
            }
        }
        call[0] = SET_PHONE_CALL;
        call[1] = WRITE_FLAG;


        mCharacters[ID_SETTING].setValue(call);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeCharacteristic(mCharacters[ID_SETTING]);
        }
    }

    /**
     * Size of the downloaded resource file in bytes, or 0 when it is missing; with 0, every
     * progress report is 100.
     */
    private int checkResourceLength() {
        File file = new File(mContext.getFilesDir().getAbsolutePath()
                + "/" + ServiceBle.DownloadAsyncTask.FN_RESOURCE_BIN);
        if (file != null && file.exists() && file.isFile()) {
            return (int)file.length();
        }
        else {
            return 0;
        }
    }

    private int checkSystemLength() {
        File file = new File(mContext.getFilesDir().getAbsolutePath()
                + "/" + ServiceBle.DownloadAsyncTask.FN_SYSTEM_BIN);
        if (file != null && file.exists() && file.isFile()) {
            return (int)file.length();
        }
        else {
            return 0;
        }
    }

    /**
     * Sends package start+off of the resource file: 16 data bytes, zero-padded at the end of the
     * file, followed by the package number as 16-bit little-endian. Package 37 reads bytes
     * 592..607 and appends 25 00 in hex. Returns true and sends nothing when no data is left at
     * that offset or the file cannot be read.
     */
    private boolean updateFonts(int start, int off, int length) {
        boolean finished = true;
        int pkgIdx = start + off;

        long bytesOff = pkgIdx * 16;

        try {

            InputStream input = mContext.openFileInput(ServiceBle.DownloadAsyncTask.FN_RESOURCE_BIN);
            long skipped = input.skip(bytesOff);
            if (skipped == bytesOff) {
                byte[] cmd = new byte[18];
                int count = input.read(cmd, 0, 16);

                if (count < 16 && count > 0) {
                    for (int i = count; i < 16; i++) {
                        cmd[i] = 0;
                    }
                }

                if (count > 0) {
                    cmd[16] = (byte) (pkgIdx & 0xff);
                    cmd[17] = (byte) ((pkgIdx & 0xff00) >> 8);
                    // Data packages are written without response, yet the request still waits for
                    // a MSG_BLE_WRITE on ID_FONT_D before sending the next one.
                    mCharacters[ID_FONT_D].setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    mCharacters[ID_FONT_D].setValue(cmd);
                    if (mBluetoothGatt != null) {

                        logBytes(cmd);

                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_FONT_D]);

                        // Progress counts the bytes up to the end of this package: package 10 of a
                        // 1000-byte file gives (160 + 16) * 100 / 1000 = 17.
                        int percent = length == 0 ? 100 : (int)((bytesOff + 16) * 100 / length);

                        notifyUpdate(UPDATE_RESOURCE, percent);
                    }
                    finished = false;
                }

            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return finished;
    }

    /**
     * Writes 8 bytes of the system file to ID_IDEN, starting at byte offset 4, and zero-pads a
     * short read.
     */
    private void updateSystemIdentify() {
        try {

            InputStream input = mContext.openFileInput(ServiceBle.DownloadAsyncTask.FN_SYSTEM_BIN);

            byte[] cmd = new byte[8];

            // Bytes 0..3 of the file are skipped; a 12-byte file sends bytes 4..11.
            long skipped = input.skip(4);
            if (skipped == 4) {

                int count = input.read(cmd, 0, 8);

                if (count < 8 && count > 0) {
                    for (int i = count; i < 8; i++) {
                        cmd[i] = 0;
                    }
                }
                if (count > 0) {
                    mCharacters[ID_IDEN].setValue(cmd);
                    if (mBluetoothGatt != null) {

                        logBytes(cmd);

                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_IDEN]);
                    }
                }
            }
            input.close();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Same package format as updateFonts, but read from the system file, written to ID_IMG and
     * reported as UPDATE_SYSTEM.
     */
    private boolean updateSystem(int start, int off, int length) {
        boolean finished = true;
        int pkgIdx = start + off;

        long bytesOff = pkgIdx * 16;

        try {

            InputStream input = mContext.openFileInput(ServiceBle.DownloadAsyncTask.FN_SYSTEM_BIN);
            long skipped = input.skip(bytesOff);
            if (skipped == bytesOff) {
                byte[] cmd = new byte[18];
                int count = input.read(cmd, 0, 16);

                if (count < 16 && count > 0) {
                    for (int i = count; i < 16; i++) {
                        cmd[i] = 0;
                    }
                }

                if (count > 0) {
                    cmd[16] = (byte) (pkgIdx & 0xff);
                    cmd[17] = (byte) ((pkgIdx & 0xff00) >> 8);
                    mCharacters[ID_IMG].setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    mCharacters[ID_IMG].setValue(cmd);
                    if (mBluetoothGatt != null) {
                        logBytes(cmd);

                        mBluetoothGatt.writeCharacteristic(mCharacters[ID_IMG]);

                        int percent = length == 0 ? 100 : (int)((bytesOff + 16) * 100 / length);

                        notifyUpdate(UPDATE_SYSTEM, percent);
                    }

                    finished = false;
                }
            }
            input.close();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return finished;
    }
}
