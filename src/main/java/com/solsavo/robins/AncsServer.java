/*
 * Runs a Bluetooth LE GATT server with a notification service (notification source, control point
 * and data source) and a time service with one current-time characteristic. The constructor builds
 * the service tree, openServer registers it with the callback object, and closeServer tears it
 * down and resets state so the server can be opened again. The callback records the single
 * connected device and the subscription flags set through configuration-descriptor writes, and
 * those flags gate each outgoing notification. incomeCalling and cancelCalling push an added or
 * removed event for a fixed uid, and a control-point request for that uid is answered on the data
 * source, with the stored contact name as the title.
 */
package com.solsavo.robins;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class AncsServer
{
    private static final String INFO_TAG = "com.solsavo.robins";
    
    /**
     * UUID of the configuration descriptor attached to each notifying characteristic; writes to it
     * set the subscription flags below.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID ANCS_UUID = UUID.fromString("7905F431-B5CE-4E99-A40F-4B1E122D00D0");
    private static final UUID NOTIFICATION_SOURCE_UUID = UUID.fromString("9FBF120D-6301-42D9-8C58-25E699A21DBD");
    private static final UUID DATA_SOURCE_UUID = UUID.fromString("22EAC6E9-24D6-4BB5-BE44-B36ACE7C7BFB");
    private static final UUID CONTROL_POINT_UUID = UUID.fromString("69D1D8F3-45E1-49A8-9821-9BBDFDAAD9D9");
    private static final UUID TIME_UUID = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    private static final UUID CUR_TIME_UUID = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");

    /**
     * The one peer that notifications go to; set on connect, cleared on disconnect or close, and a
     * later connect replaces it.
     */
    private BluetoothDevice mDevice;
    private BluetoothGattServer mServer;
    private BluetoothManager mBtMgr = null;
    
    private Context mContext;
    private BluetoothGattService mAncsService = new BluetoothGattService(ANCS_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGattCharacteristic mNotificationSource = new BluetoothGattCharacteristic(NOTIFICATION_SOURCE_UUID, 
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
    private BluetoothGattCharacteristic mControlPoint = new BluetoothGattCharacteristic(CONTROL_POINT_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
    private BluetoothGattCharacteristic mDataSource = new BluetoothGattCharacteristic(DATA_SOURCE_UUID, 
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
    private BluetoothGattService mTimeService = new BluetoothGattService(TIME_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothGattCharacteristic mCurrentTimeChar = new BluetoothGattCharacteristic(CUR_TIME_UUID, 
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    
    /**
     * One subscription flag per notifying characteristic, set from bit 0 of
     * configuration-descriptor writes and cleared on disconnect and in closeServer; each send
     * method skips the notification while its flag is false.
     */
    private boolean mNotificationSourceSubscribe = false;
    private boolean mDataSourceSubscribe = false;
    private boolean mCurrentTimeSubscribe = false;
    
    /**
     * Fixed uid given to the call notification; sendDataSource answers only requests that name
     * this uid.
     */
    private static final int CURRENT_CALLING_UID = 1;
    
    /**
     * Command ids carried in byte 0 of a control-point write; getNACommand accepts only
     * CMD_GET_NOTI_ATTR.
     */
    private static final int CMD_GET_NOTI_ATTR = 0;
    private static final int CMD_GET_APP_ATTR = 1;
    private static final int CMD_PFM_NOTI_ACTION = 2;
    
    /**
     * Attribute ids in a get-notification-attributes request; addAttribute fills only NA_TITLE
     * with data, and any other id gets a zero length.
     */
    private static final int NA_APP_IDENTIFIER      = 0;
    private static final int NA_TITLE               = 1;
    private static final int NA_SUBTITLE            = 2;
    private static final int NA_MESSAGE             = 3;
    private static final int NA_MESSAGE_SIZE        = 4;
    private static final int NA_DATE                = 5;
    private static final int NA_PSTV_ACTION_LBL     = 6;
    private static final int NA_NGTV_ACTION_LBL     = 7;
    
    private static final int APP_ATTR_DSP_NAME   = 0;
    
    private static final int ACT_PSTV   = 0;
    private static final int ACT_NGTV   = 1;
    
    /**
     * Title sent for the call; set by incomeCalling and emptied by cancelCalling.
     */
    private String mContactName = "";
    /**
     * Parsed get-notification-attributes request: the uid plus parallel arrays of attribute ids
     * and requested maximum lengths, both attributeCount long when attributeCount is above zero.
     */
    private class NACommand   // notification attribute command
    {
        public int notificationUid;
        public int attributeCount;
        public byte[] attributeIds;
        public int[] attributeMaxLens;
    }
    
    /**
     * Category, event and flag codes that sendNotificationSource packs into bytes 0 to 2 of its
     * packet.
     */
    private static final int CATEGORY_OTHER = 0;
    private static final int CATEGORY_INCOMING_CALL = 1;
    private static final int CATEGORY_MISSED_CALL = 2;
    private static final int EVENT_NOTI_ADDED = 0;
    private static final int EVENT_NOTI_MODIFIED = 1;
    private static final int EVENT_NOTI_REMOVED = 2;
    private static final int EF_SILENT = 0x01;
    private static final int EF_IMPORTANT = 0x02;
    private static final int EF_PRE_EXISTING = 0x04;
    private static final int EF_PSTV_ACTION = 0x08;
    private static final int EF_NGTV_ACTION = 0x10;
    
    private static final int ERR_UNKNOWN_CMD = 160;
    private static final int ERR_INVALID_CMD = 161;
    private static final int ERR_INVALID_PARAM = 162;
    private static final int ERR_ACTION_FAILED = 163;
    
    /**
     * Builds the 10-byte current-time value from the local calendar: the year as two little-endian
     * bytes, then month, day, hour, minute and second, then three zero bytes.
     */
    private byte[] getCurrentTime()
    {
        byte[] time = new byte[10];
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January is sent as 1.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        
        time[0] = (byte) (year & 0xff);
        time[1] = (byte) ((year & 0xff00) >> 8);
        time[2] = (byte) (month & 0xff);
        time[3] = (byte) (day & 0xff);
        time[4] = (byte) (hour & 0xff);
        time[5] = (byte) (minute & 0xff);
        time[6] = (byte) (second & 0xff);
        time[7] = 0; // unknown
        time[8] = 0; // unknown
        time[9] = 0; // unknown
        return time;
    }
    
    /**
     * Packs an 8-byte packet: event, flags, category, count, then the uid as four little-endian
     * bytes. incomeCalling yields 00 02 01 01 01 00 00 00. The packet is dropped without error
     * when there is no server, device or subscription.
     */
    private void sendNotificationSource(int event, int flags, int category, int count, int uid)
    {
        byte[] pkg = new byte[8];
        pkg[0] = (byte) (event & 0xFF);
        pkg[1] = (byte) (flags & 0xFF);
        pkg[2] = (byte) (category & 0xFF);
        pkg[3] = (byte) (count & 0xFF);
        pkg[4] = (byte) (uid & 0xFF);
        pkg[5] = (byte) ((uid & 0xFF00) >> 8);
        pkg[6] = (byte) ((uid & 0xFF0000) >> 16);
        pkg[7] = (byte) ((uid & 0xFF000000) >> 24);
        
        if(mNotificationSource == null || mServer == null || mDevice == null || !mNotificationSourceSubscribe)
        {
            return;
        }
        
        mNotificationSource.setValue(pkg);
        mServer.notifyCharacteristicChanged(mDevice, mNotificationSource, false);
    }
    
    /**
     * Returns null for null input, for five bytes or fewer, or for a command id other than
     * CMD_GET_NOTI_ATTR. Layout: byte 0 is the command, bytes 1 to 4 the uid little-endian, then
     * all attribute ids, then all two-byte little-endian max lengths. The write 00 01 00 00 00 01
     * 03 20 00 40 00 gives uid 1, count (11-5)/3 = 2, ids 1 and 3, and max lengths 32 and 64.
     */
    private NACommand getNACommand(byte[] pkg)
    {
        NACommand cmd = null;
        if(pkg == null || pkg.length <= 5 || pkg[0] != CMD_GET_NOTI_ATTR)
        {
            return cmd;
        }
        
        cmd = new NACommand();
        
        int uid = 0;
        uid += pkg[1] & 0xff;
        uid += (pkg[2] & 0xff) << 8;
        uid += (pkg[3] & 0xff) << 16;
        uid += (pkg[4] & 0xff) << 24;
        cmd.notificationUid = uid;
        
        // Integer division drops trailing bytes that don't make a full id-plus-length triple, so
        // the last length byte read, at 5 + 3n - 1, is always inside the packet.
        int naCount = (pkg.length - 5) / 3;
        cmd.attributeCount = naCount;
        if(naCount > 0)
        {
            cmd.attributeIds = new byte[naCount];
            cmd.attributeMaxLens = new int[naCount];
            
            if(cmd.attributeIds == null || cmd.attributeMaxLens == null)
            {
                return cmd;
            }
            for(int i = 0; i < naCount; i++)
            {
                cmd.attributeIds[i] = (byte) (pkg[5 + i] & 0xff);
                cmd.attributeMaxLens[i] = (pkg[5 + naCount + i * 2] & 0xff) + ((pkg[5 + naCount + 1 + i * 2] & 0xff) << 8);
            }
        }
        
        return cmd;
    }
    
    /**
     * Appends entry num to buf at offset len and returns the new offset. A title is written as id,
     * two-byte little-endian length, then the name bytes; any other id gets id and a zero length.
     * If num is out of range or the entry does not fit, len comes back unchanged and nothing is
     * written.
     */
    private int addAttribute(NACommand cmd, int num, byte[] buf, int len)
    {
        if(num < cmd.attributeCount)
        {
            if(cmd.attributeIds[num] == NA_TITLE)   // title
            {
                // getBytes uses the platform default charset, so the length counts encoded bytes,
                // not characters.
                byte[] contact = mContactName.getBytes();
                int length = contact.length;
                if(len + 3 + length > buf.length)
                {
                    return len;
                }
                buf[len++] = NA_TITLE;
                buf[len++] = (byte) (length & 0xff);
                buf[len++] = (byte) ((length & 0xff00) >> 8);
                for(int i = 0; i < contact.length; i++)
                {
                    buf[len++] = contact[i];
                }
            }
            else
            {
                if(len + 3 > buf.length)
                {
                    return len;
                }
                buf[len++] = cmd.attributeIds[num];
                buf[len++] = 0;
                buf[len++] = 0;
            }
        }
        return len;
    }
    
    /**
     * Answers a parsed request on the data source: byte 0 is 0, then the uid little-endian, then
     * one addAttribute entry per requested id. A uid other than CURRENT_CALLING_UID, or a missing
     * data-source subscription, gets no notification.
     */
    private void sendDataSource(NACommand cmd)
    {
        if(cmd == null)
        {
            return;
        }
        
        if(mServer == null || cmd.notificationUid != CURRENT_CALLING_UID
                || !mDataSourceSubscribe)
        {
            return;
        }
        
        // Sizes the buffer to fit every entry: 5 header bytes, 3 per attribute, plus the name for
        // each title. With a 3-byte name and ids 1 and 3 that is 5 + 3 + 3 + 3 = 14, so the
        // 256-byte minimum is allocated.
        int contactLength = mContactName.getBytes().length;
        int size = 5;
        for(int i = 0; i < cmd.attributeCount; i++)
        {
            size += 3;
            if(cmd.attributeIds[i] == NA_TITLE)
            {
                size += contactLength;
            }
        }
        byte[] temp = new byte[Math.max(256, size)];
        temp[0] = 0;
        temp[1] = (byte) (cmd.notificationUid & 0xFF);
        temp[2] = (byte) ((cmd.notificationUid & 0xFF00) >> 8);
        temp[3] = (byte) ((cmd.notificationUid & 0xFF0000) >> 16);
        temp[4] = (byte) ((cmd.notificationUid & 0xFF000000) >> 24);
        
        int len = 5;
        for(int i = 0; i < cmd.attributeCount; i++)
        {
            len = addAttribute(cmd, i, temp, len);
        }
        // Copies only the written bytes, so the notification carries no unused tail of temp.
        byte[] pkg = new byte[len];
        System.arraycopy(temp, 0, pkg, 0, len);      
        
        mDataSource.setValue(pkg);
        mServer.notifyCharacteristicChanged(mDevice, mDataSource, false);
    }
    
    /**
     * Sends the freshly built time value only while the peer is subscribed to the current-time
     * characteristic.
     */
    public void notifyTimeChanged()
    {
        if(mCurrentTimeChar == null || mServer == null || mDevice == null)
        {
            return;
        }
        
        Calendar c = Calendar.getInstance();
        Log.i(INFO_TAG, "Time Changed to : " + c.getTime().toString());
        
        byte[] value = getCurrentTime();
        if(mCurrentTimeSubscribe)
        {
            mCurrentTimeChar.setValue(value);
            mServer.notifyCharacteristicChanged(mDevice, mCurrentTimeChar, false);
        }   
    }
    
    /**
     * Stores the caller name before announcing the notification, so a title request triggered by
     * the announcement already sees the name.
     */
    public void incomeCalling(String name)
    {
        mContactName = name;
        sendNotificationSource(EVENT_NOTI_ADDED, EF_IMPORTANT, CATEGORY_INCOMING_CALL, 1, CURRENT_CALLING_UID);
    }
    
    /**
     * Clears the name and announces removal of the same uid, so a later title request returns an
     * empty title.
     */
    public void cancelCalling()
    {
        mContactName = "";
        sendNotificationSource(EVENT_NOTI_REMOVED, EF_IMPORTANT, CATEGORY_INCOMING_CALL, 1, CURRENT_CALLING_UID);
    }
    
    /**
     * Handles GATT requests from the peer; a response goes back only in the branches below that
     * call sendResponse.
     */
    private BluetoothGattServerCallback mAncsServerCallback = new BluetoothGattServerCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
        {
            // State changes with a non-success status are ignored, leaving mDevice and the flags
            // as they were.
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                if(newState == BluetoothProfile.STATE_CONNECTED)
                {
                    mDevice = device;
                    Log.i(INFO_TAG, "connected with " + device.getName());
                }
                else if(newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    // Disconnection clears the peer and all subscriptions, so a reconnecting
                    // client must write the configuration descriptors again before notifications
                    // flow.
                    mServer.cancelConnection(device);
                    mDevice = null;
                    mCurrentTimeSubscribe = mDataSourceSubscribe = mNotificationSourceSubscribe = false;
                    Log.i(INFO_TAG, "disconnected server with " + device.getName());
                }
            }
        }
        
        @Override
        public void onServiceAdded(int status, BluetoothGattService service)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.i(INFO_TAG, "service added!!! - " + service.getUuid().toString());
            }
        }
        
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic)
        {
            Log.i(INFO_TAG, "onChRead " + characteristic.getUuid().toString());
            
            // Only the current-time characteristic is answered, each time with a fresh value at
            // offset 0.
            if(characteristic.equals(mCurrentTimeChar))
            {
                byte[] value = getCurrentTime();
                if(mServer != null)
                {
                    mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
                }
            }
        }
        
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
                int offset, byte[] value)
        {
            Log.i(INFO_TAG, "onChWrite");
            // Only control-point writes that ask for a response are handled; the written bytes are
            // echoed back, with GATT_FAILURE when they don't parse.
            if(characteristic.equals(mControlPoint))
            {
                if(mServer != null && responseNeeded)
                {
                    NACommand cmd = getNACommand(value);
                    int status = BluetoothGatt.GATT_SUCCESS;
                    if(cmd != null)
                    {
                        Log.i(INFO_TAG, "received ancs command.");
                    }
                    else
                    {
                        status = BluetoothGatt.GATT_FAILURE;
                    }
                    // The write response goes out before the data-source notification; a null cmd
                    // makes sendDataSource return at once.
                    mServer.sendResponse(device, requestId, status, offset, value);                   
                    sendDataSource(cmd);                    
                }
            }
        }
        
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattDescriptor descriptor)
        {
            Log.i(INFO_TAG, "onDescRead");
            // Answers with the subscription of the descriptor's characteristic.
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Any characteristic other than the two sources falls through to the current-time
            // flag.
            boolean subscribed = uuid.equals(NOTIFICATION_SOURCE_UUID) ? mNotificationSourceSubscribe
                    : uuid.equals(DATA_SOURCE_UUID) ? mDataSourceSubscribe : mCurrentTimeSubscribe;
            if(mServer != null)
            {
                mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, subscribed
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }
        
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite,
                boolean responseNeeded, int offset,
                byte[] value)
        {
            // Only configuration-descriptor writes are handled; writes to other descriptors get no
            // response.
            if(descriptor.getUuid().equals(CCC))
            {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                boolean enableNotify = false;
                boolean knownCharacteristic = false;

                // Bit 0 of the little-endian value selects notification: 01 00 subscribes, while
                // 00 00 or 02 00 unsubscribes. A write that asks no response, has a nonzero offset
                // or has an empty value leaves enableNotify false and so unsubscribes.
                if(responseNeeded && offset == 0 && value != null && value.length > 0)
                {
                    int v = value[0] & 0xff;
                    if(value.length > 1)
                    {
                        v += (value[1] & 0xff) << 8;
                    }
                    if((v & 1) == 0)
                    {
                        enableNotify = false;
                    }
                    else
                    {
                        enableNotify = true;
                    }
                }

                // Each branch matches one UUID, so a write updates exactly one flag.
                if(uuid.equals(NOTIFICATION_SOURCE_UUID))
                {
                    Log.i(INFO_TAG, "Notification source");
                    knownCharacteristic = true;
                    mNotificationSourceSubscribe = enableNotify;
                }

                if(uuid.equals(DATA_SOURCE_UUID))
                {
                    Log.i(INFO_TAG, "data source");
                    knownCharacteristic = true;
                    mDataSourceSubscribe = enableNotify;
                }

                if(uuid.equals(CUR_TIME_UUID))
                {
                    Log.i(INFO_TAG, "current time");
                    knownCharacteristic = true;
                    mCurrentTimeSubscribe = enableNotify;
                }

                // Only writes to the three known characteristics are answered, with the written
                // value echoed back.
                if(knownCharacteristic && mServer != null)
                {
                    Log.i(INFO_TAG, "enableNotify : " + enableNotify);
                    mServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                }
                else
                {
                    Log.i(INFO_TAG, "unknown subscribe : " + uuid.toString());
                }
            }
            
        }
        
        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute)
        {
            Log.i(INFO_TAG, "onExWrite");
        }
    };
    
    /**
     * Builds the service tree only; nothing is registered until openServer. Each notifying
     * characteristic gets a readable and writable configuration descriptor so that a client can
     * subscribe.
     */
    public AncsServer(Context ctx, BluetoothManager btMgr)
    {
        mContext = ctx;
        mBtMgr = btMgr;
        
        mCurrentTimeChar.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattCharacteristic.PERMISSION_READ 
                | BluetoothGattCharacteristic.PERMISSION_WRITE));
        mNotificationSource.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattCharacteristic.PERMISSION_READ 
                | BluetoothGattCharacteristic.PERMISSION_WRITE));
        mDataSource.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattCharacteristic.PERMISSION_READ 
                | BluetoothGattCharacteristic.PERMISSION_WRITE));
        
        mAncsService.addCharacteristic(mNotificationSource);
        mAncsService.addCharacteristic(mControlPoint);
        mAncsService.addCharacteristic(mDataSource);
        
        mTimeService.addCharacteristic(mCurrentTimeChar);
    }
    
    /**
     * Opens the GATT server once; a second call, or a call without a manager, does nothing.
     * Connections already open at that moment are cancelled, then both services are added, and
     * their results arrive in onServiceAdded.
     */
    public void openServer()
    {
        if(mBtMgr == null || mServer != null)
        {
            return;
        }
        mServer = mBtMgr.openGattServer(mContext, mAncsServerCallback);
        
        List<BluetoothDevice> devs = mBtMgr.getConnectedDevices(BluetoothProfile.GATT_SERVER);
        for(BluetoothDevice dev : devs)
        {
            Log.i(INFO_TAG, "gatt server has connected with : " + dev.getName());
            if(mServer != null)
            {
                mServer.cancelConnection(dev);
            }            
        }
        
        if(mServer != null)
        {
            mServer.addService(mAncsService);
            mServer.addService(mTimeService);
        }
    }
    
    /**
     * Cancels the peer, removes the services, closes the server and resets the device and flags;
     * mServer becomes null so openServer can run again.
     */
    public void closeServer()
    {
        if(mServer != null)
        {
            if(mDevice != null)
            {
                mServer.cancelConnection(mDevice);
            }
            mServer.clearServices();
            mServer.close();
            mServer = null;
            mDevice = null;
            mCurrentTimeSubscribe = mDataSourceSubscribe = mNotificationSourceSubscribe = false;
            Log.i(INFO_TAG, "Ancs Server closed!!!");
        }
    }    
}
