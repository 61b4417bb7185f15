/*
 * Listens for Android Bluetooth broadcasts and turns each into a message on a Handler, so the
 * protocol code handles discovery, pairing, bonding and adapter events on the Handler's thread.
 * The owner calls registerSledBTReceiver to start listening and unregisterSledBTReceiver to stop,
 * while reinit swaps in a new Context and Handler after unregistering. A found device that passes
 * a Bluetooth-class filter is sent with its name and address, and an adapter state change carries
 * the new state. The remaining events send a bare message code.
 */
package co.kr.fennovo.btprotocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

/**
 * Description : Sled Bluetooth Event Receiver Class
 */

@SuppressWarnings("deprecation")
class BTEventReceiver {
    private static final String TAG = BTEventReceiver.class.getSimpleName();

    /**
     * Compared with BluetoothDevice.getType(); 1 and 3 are Android's DEVICE_TYPE_CLASSIC and
     * DEVICE_TYPE_DUAL.
     */
    private static final int DEVICE_TYPE_CLASSIC = 0x1;
    private static final int DEVICE_TYPE_DUAL = 0x3;

    /**
     * 0x1f00 and 0x0400 are Android's major classes UNCATEGORIZED and AUDIO_VIDEO; 0x418 is the
     * full device class AUDIO_VIDEO_HEADPHONES.
     */
    private static final int UNCATEGORIZED = 0x1f00;        // Major

    private static final int AUDIO_VIDEO_UNCATEGORIZED = 0x0400; // Major
    private static final int AUDIO_VIDEO_HEADPHONES = 0x418;

    /**
     * Passed to the BTLogs.log debug calls; the error log in unregisterSledBTReceiver passes true
     * instead.
     */
    private static final boolean D = false;

    private Context mContext;
    /**
     * Records whether mSledEventReceiver is registered, so registering twice does not stack
     * registrations and unregistering skips the Android call when nothing is registered.
     */
    private boolean mIsRegisterReceiver;
    private Handler mSerialHandler;

    public BTEventReceiver(Context ctx, Handler handler) {
        mContext = ctx;
        mSerialHandler = handler;
        mIsRegisterReceiver = false;
    }

    /**
     * The registration belongs to the old Context, so it is removed first; the receiver then stays
     * off until registerSledBTReceiver is called again.
     */
    public void reinit(Context ctx, Handler handler) {
        unregisterSledBTReceiver();
        mContext = ctx;
        mSerialHandler = handler;
    }

    protected void registerSledBTReceiver(){
        BTLogs.log(BTLogs.LV_D, D, TAG, "registerReceiver");
        if(mIsRegisterReceiver) unregisterSledBTReceiver();

        if (mContext != null) {
            // Register for broadcasts when a device is discovered
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            mContext.registerReceiver(mSledEventReceiver, filter);
            mIsRegisterReceiver = true;
        }
    }

    protected void unregisterSledBTReceiver() {
        BTLogs.log(BTLogs.LV_D, D, TAG, "unregisterReceiver");
        if(!mIsRegisterReceiver) return;

        if (mContext != null && mSledEventReceiver != null) {
            try {
                mContext.unregisterReceiver(mSledEventReceiver);
            } catch (IllegalArgumentException ie) {
                BTLogs.log(BTLogs.LV_E, true, TAG, "Receiver is not registered");
            }
        }
        mIsRegisterReceiver = false;
    }

    private final BroadcastReceiver mSledEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                System.out.println("ACTION_FOUND = " + device);

                // Already bonded devices are not reported.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return;
                }
                BluetoothClass btclass = device.getBluetoothClass();
                // && binds tighter than ||, so three cases pass: a classic device whose class and
                // major class are both 0x1f00, or a dual or classic device with class 0x418 in
                // major 0x400; a dual device of class 0x1f00 fails.
                if ((device.getType() == DEVICE_TYPE_CLASSIC)
                        && ((btclass.getDeviceClass() == UNCATEGORIZED) && (btclass.getMajorDeviceClass() == UNCATEGORIZED))
                        || ((device.getType() == DEVICE_TYPE_DUAL)
                        && (btclass.getDeviceClass() == AUDIO_VIDEO_HEADPHONES) && (btclass
                        .getMajorDeviceClass() == AUDIO_VIDEO_UNCATEGORIZED))
                        || ((device.getType() == DEVICE_TYPE_CLASSIC)
                        && (btclass.getDeviceClass() == AUDIO_VIDEO_HEADPHONES) && (btclass
                        .getMajorDeviceClass() == AUDIO_VIDEO_UNCATEGORIZED))) {
                    // Name and address go in a Bundle used as the message obj, with arg1 and arg2
                    // both 0.
                    Bundle b = new Bundle();
                    b.putString(BTConsts.BT_BUNDLE_NAME_KEY, device.getName());
                    b.putString(BTConsts.BT_BUNDLE_ADDR_KEY, device.getAddress());

                    mSerialHandler.obtainMessage(BTProtocol.MSG_SLED_BT_FOUND, 0, 0, b).sendToTarget();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                mSerialHandler.obtainMessage(BTProtocol.MSG_BOND_STATE_CHANGED).sendToTarget();
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                mSerialHandler.obtainMessage(BTProtocol.MSG_PAIRING_REQUEST).sendToTarget();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mSerialHandler.obtainMessage(BTProtocol.MSG_DISCOVERY_STARTED).sendToTarget();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mSerialHandler.obtainMessage(BTProtocol.MSG_DISCOVERY_FINISHED).sendToTarget();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // arg1 holds the new adapter state, one of the BTState values, or
                // Integer.MIN_VALUE when the Intent has no EXTRA_STATE.
                mSerialHandler.obtainMessage(BTProtocol.MSG_STATE_CHANGED, intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE), 0, 0).sendToTarget();
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                mSerialHandler.obtainMessage(BTProtocol.MSG_CONNECTION_STATE_CHANGED).sendToTarget();
            }
        }
    };
}
