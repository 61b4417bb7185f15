/*
 * Drives a sled device over a Bluetooth serial link: it wraps the Android Bluetooth adapter for
 * scanning, bonding and connecting, turns reader ("I"), barcode ("B") and "S" commands into framed
 * text packets, and turns replies into messages for the application Handler. Each command method
 * first clears the RS_ALL state bits and sets the bit for its operation, then calls
 * makeWritePacket, which frames the payload as '>' + payload + '\r' and passes it to BTInterface.
 * Incoming packets go through analyze, which reads those bits to choose each message's arg1 and
 * clears or sets bits on acks. Two internal Handlers relay broadcast events and BTInterface link
 * events to the application as MESSAGE_CONNECTION messages. Command methods return -1 until
 * openSled sets the available flag, and closeSled drops the application Handler so later messages
 * are discarded.
 */
package co.kr.fennovo.btprotocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Package-private; built once with a Context and an application Handler, and reInit can later
 * rebind both while keeping the existing BTInterface and receiver objects.
 */
class BTProtocol {
	private static final String TAG = BTProtocol.class.getSimpleName();
	private static final boolean D = false;

	//----- Operation state bits -----//
	private int mState = 0;
	//----- Message type for Handler -----//
	protected static final int MSG_PKT_ANALYZE = 1;
	/**
	 * mBTHandler switches on these codes as the what value of the messages it receives; a code
	 * with no case there is ignored.
	 */
	protected static final int MSG_INV_STOP = 2;
	protected static final int MSG_UPDATE_RF_FW = 3;
	protected static final int MSG_UPDATE_SD_FW = 4;
	protected static final int MSG_INVENTORY_IDLE_TIME = 5;
	protected static final int MSG_READ_IDLE_TIME = 6;
	protected static final int MSG_STOP_INVENTORY = 7;
	protected static final int MSG_BATTERY_UPDATE_TIMEOUT = 8;
	protected static final int MSG_SLED_DETACHED = 9;
	protected static final int MSG_SLED_BT_FOUND = 10;
	protected static final int MSG_BOND_STATE_CHANGED = 11;
	protected static final int MSG_PAIRING_REQUEST = 12;
	protected static final int MSG_DISCOVERY_STARTED = 13;
	protected static final int MSG_DISCOVERY_FINISHED = 14;
	protected static final int MSG_STATE_CHANGED = 15;
	protected static final int MSG_CONNECTION_STATE_CHANGED = 16;
	protected static final int MSG_SLED_BT_PAIRED_DEVICE = 17;
	
	protected static final int MSG_SLED_PRESSED = 20;
	protected static final int MSG_SLED_RELEASED = 21;
	/**
	 * Monitor for every read and write of mState, which SetState and GetState take so that a
	 * set-then-clear is applied as one step.
	 */
	private Object LOCK_STATE;
	/**
	 * Written only through setResultString, which stores the value only while some state bit is
	 * set.
	 */
	private String mResultString;
	/**
	 * Gate for every command method through isSharkAvailable: set by openSled, cleared by
	 * closeSled and by a reInit that receives a null argument.
	 */
	private boolean mIsSharkAvailable;
	private boolean mSerialBlock;
	/**
	 * Application Handler that receives every outgoing message; once closeSled sets it to null,
	 * sendMessage and sendBundleMessage drop their messages.
	 */
	private Handler mHandler;
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BTInterface mBluetoothInterface;
	private BTEventReceiver mBTEventReceiver;
	/**
	 * Filled from the MESSAGE_CONNECTION_ESTABLISHED bundle and set back to null on
	 * MESSAGE_DISCONNECTED or MESSAGE_LOST_CONNECTION, as is mConnectedDeviceAddr.
	 */
	String mConnectedDeviceName;
	String mConnectedDeviceAddr;

	// Constructor
	protected BTProtocol(Context ctx, Handler handler) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "BTProtocol");

		// The lock must exist before any SetState or GetState call, including calls made by
		// handler messages once the receiver is registered below.
		LOCK_STATE = new Object();

		mContext = ctx;
		mHandler = handler;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// mBTInterfaceHandler and mBTHandler are field initializers, so they already exist when
		// the constructor body passes them on; reset is the same call disconnectBT uses to drop a
		// link.
		mBluetoothInterface = new BTInterface(this, mBTInterfaceHandler);
		mBluetoothInterface.reset();

		mBTEventReceiver = new BTEventReceiver(mContext, mBTHandler);
		// register broadcasts receiver
		mBTEventReceiver.registerSledBTReceiver();

		mConnectedDeviceName = null;
		mConnectedDeviceAddr = null;
	}

	protected boolean isBTEnabled() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "isBTEnabled");
		return mBluetoothAdapter.isEnabled();
	}

	protected boolean enableBT() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "enableBT");
		// A true result means the adapter accepted the request to turn on, not that it is already
		// on; the state change is reported later as MSG_STATE_CHANGED.
		return mBluetoothAdapter.enable();
	}

	protected boolean disableBT() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "disableBT");
		return mBluetoothAdapter.disable();
	}

	protected Set<BluetoothDevice> getPairedDevices(){
		BTLogs.log(BTLogs.LV_D, D, TAG, "getPairedDevices");
		return mBluetoothAdapter.getBondedDevices();
	}

	protected void startScan() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "startScan");

		// Any running discovery is cancelled first, so startDiscovery always begins a new scan
		// rather than failing or adding to the old one.
		if (mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();

		mBluetoothAdapter.startDiscovery();
	}

	protected void stopScan() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "stopScan");

		if (mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();
	}

	protected void connectBT(String addr) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "connectBT");

		// Discovery is stopped before connecting because an active scan slows down or disturbs a
		// Bluetooth connection attempt.
		stopScan();
	
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
		// The connection result is not returned here; it arrives later through mBTInterfaceHandler
		// as state-change and connection-established messages.
		mBluetoothInterface.connect(device, false);
	}

	protected void disconnectBT() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "disconnectBT");

		stopScan();

		mBluetoothInterface.reset();
	}

	protected int getConnectState() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "getConnectState");
		// The value is BTInterface's own state code, to be compared with
		// BTInterface.STATE_CONNECTED, STATE_CONNECTING or STATE_NONE.
		return mBluetoothInterface.getState();
	}

	protected String getConnectedDeviceName() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "getConnectedDeviceName");
		return mConnectedDeviceName;
	}

	protected String getConnectedDeviceAddr() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "getConnectedDeviceAddr");
		return mConnectedDeviceAddr;
	}

	protected void unpairAllDevices() {
		// Each address goes through unpairDevice, which also stops scanning each time; per-device
		// results are ignored.
		Set<BluetoothDevice> devices = getPairedDevices();
		if (devices.size() > 0) {
			for (BluetoothDevice d : devices) {
				unpairDevice(d.getAddress());
			}
		}
	}

	/**
	 * Uses the hidden BluetoothDevice methods cancelBondProcess and removeBond, reached by
	 * reflection. For a BOND_BONDED device only removeBond runs and its boolean is returned; for
	 * BOND_BONDING the bonding must be cancelled first.
	 */
	protected boolean unpairDevice(String addr) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "unpairDevice");
		stopScan();

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
		Method m;
		int state = device.getBondState();
		boolean result = false;

		// Request connection abort
		if (state == BluetoothDevice.BOND_BONDING) {
			m = null;
			try {
				m = device.getClass().getMethod("cancelBondProcess");
			} catch (NoSuchMethodException nsme) {
				nsme.printStackTrace();
				return false;
			}
			if (m == null)
				return false;

			try {
				result = (Boolean) m.invoke(device);
			} catch (IllegalAccessException iae) {
				iae.printStackTrace();
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			} catch (InvocationTargetException ite) {
				ite.printStackTrace();
			}

			if (!result) // fail
				return false;
		}

		// Cleared again so that a device already at BOND_NONE returns false, since there is no
		// bond to remove.
		result = false;
		if (state != BluetoothDevice.BOND_NONE) {
			if (device != null) {
				m = null;
				try {
					m = device.getClass().getMethod("removeBond");
				} catch (NoSuchMethodException nsme) {
					nsme.printStackTrace();
				}

				try {
					result = (Boolean) m.invoke(device);
				} catch (IllegalAccessException iae) {
					iae.printStackTrace();
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
				} catch (InvocationTargetException ite) {
					ite.printStackTrace();
				}
			}
		}
		return result;
	}

	private void loadSettings() {
	}	

	protected boolean reInit(Context ctx, Handler handler) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "reInit");

		if (ctx != null && handler != null) {
			// This runs while the old state bits are still set, so the stored result is
			// overwritten with "-1" before mState is zeroed; setResultString ignores the call once
			// the state is 0.
			setResultString("-1");
			mState = 0;

			setSerialBlockState(false);
			if (LOCK_STATE == null)
				LOCK_STATE = new Object();

			mContext = ctx;
			mHandler = handler;
			
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// An existing BTInterface is kept as it is and continues to report to
			// mBTInterfaceHandler.
			if (mBluetoothInterface == null)
				mBluetoothInterface = new BTInterface(this, mBTInterfaceHandler);

			// An existing receiver is pointed at the new Context and mBTHandler, then registered
			// again on the line below.
			if (mBTEventReceiver == null)
				mBTEventReceiver = new BTEventReceiver(mContext, mBTHandler);
			else
				mBTEventReceiver.reinit(mContext, mBTHandler);
			
			mBTEventReceiver.registerSledBTReceiver();

			return true;
		} else {
			// With a null Context or Handler nothing is rebound, and the available flag is cleared
			// so command methods return -1.
			BTLogs.log(BTLogs.LV_E, true, TAG, "SLED Open Error");
			mIsSharkAvailable = false;
		}
		return false;
	}

	protected Context getContext() {
		return mContext;
	}

	protected boolean openSled() {
		// Only sets the flag that command methods check; no packet is sent and no connection is
		// made.
		mIsSharkAvailable = true;

		return true;
	}

	protected boolean closeSled() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "closeSled");

		// Unregisters broadcasts and drops the application Handler, but leaves the Bluetooth link
		// alone; disconnectBT is the call that resets it.
		if (mBTEventReceiver != null)
			mBTEventReceiver.unregisterSledBTReceiver();

		mIsSharkAvailable = false;
		mHandler = null;
		return true;
	}

	protected boolean isSharkAvailable() { 
		if (!mIsSharkAvailable) {
			BTLogs.log(BTLogs.LV_D, D, TAG ,"Shark is not available");
		}
		return mIsSharkAvailable;
	}

	private boolean isConnected(byte[] buffer) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "isConnected");

		// Reads bytes 0, 1, 2 and 6, so the buffer must hold at least 7 bytes; only that one byte
		// pattern gives false.
		if (buffer[0]=='S' && buffer[1]=='P' && buffer[2]==0x04 && buffer[6]==5)
			return false;
		else
			return true;
	}

	protected void setResultString(String ret) {  
		// With no state bit set the value is discarded, so a result is recorded only while an
		// operation is pending.
		if (GetState()!= 0x00 ) 
			mResultString = ret; 
	}
	protected String getResultString(){ return mResultString; }

	private String getResult(byte[] buffer) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "getResult");

		if ((buffer==null) || (buffer.length==0) ) return null;

		// Bytes 3 and 4 form a big-endian length; for example 0x00, 0x08 gives 8, which must equal
		// the buffer length for byte 6 to be used.
		int len = ( ((buffer[3] &0xFF ) * 256) + (buffer[4] & 0xFF) );

		if (len == buffer.length) {
			// Byte 6 is printed as two unsigned hex digits and parsed back, so 0x1A gives "26" and
			// a negative byte such as 0xFF gives "255".
			long v = Long.parseLong(String.format("%02X", buffer[6]), 16);
			return Long.toString(v);
		} else 
			return null;
	}

	protected int reader_StopOperation( ) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "reader_StopOperation");

		if (!isSharkAvailable())
			return -1;

		// The bits are kept only when the state is exactly RS_INVENTORY; any other value,
		// including RS_INVENTORY combined with another bit, is cleared.
		if (GetState() != BTConstants.RS_INVENTORY) { // Clear the state unless a multi inventory is running
			SetState(0, BTConstants.RS_ALL);
		}

		String szData = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0";
		String szMainCmd = "3";

		// The stop command is "I03", sent on the wire as ">I03\r".
		szData = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szData);

		// Operation commands block the caller in BTUtils.delay(300) before returning, while
		// setting commands below use 30; the return value only means the packet was handed off.
		BTUtils.delay(300);

		return 0;
	}

	protected int reader_Inventory (int inventoryType, String szMask1, String szAction, String szMask2) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "reader_Inventory");

		int result = -1;

		if (!isSharkAvailable())
			return result;

		//Set state
		if (inventoryType == BTConstants.Reader_InventoryType.TEMPERATURE_SENSOR) {
			SetState(0, BTConstants.RS_ALL);
			SetState(BTConstants.RS_TEMP_SENSOR, 0);
		} else {
			SetState(0, BTConstants.RS_ALL);
			SetState(BTConstants.RS_INVENTORY, 0);
		}

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";


		if (inventoryType == BTConstants.Reader_InventoryType.None) {
			return -1;
		} else if (inventoryType == BTConstants.Reader_InventoryType.MULTIPLE) {
			szMainCmd = "f";  //Command + Cmd Type
		} else if (inventoryType == BTConstants.Reader_InventoryType.SELECTION) {
			szMainCmd = "f " + szMask1;  //Command + Cmd Type
		} else if (inventoryType == BTConstants.Reader_InventoryType.ONETAG) {
			szMainCmd = "O"; //Command + Cmd Type
		} else if (inventoryType == BTConstants.Reader_InventoryType.TEMPERATURE_SENSOR) {
			szMainCmd = "t"; //Command + Cmd Type
		}

		szPayload = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(300);

		result = 0;
		return result;
	}

	protected int reader_Inventory(int inventoryType, int bank, int location, int length, String szMask) {
		BTLogs.log(BTLogs.LV_D, D, TAG,"reader_Inventory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		if (inventoryType == BTConstants.Reader_InventoryType.TEMPERATURE_CAL_DATA) {
			SetState(0, BTConstants.RS_ALL);
			SetState(BTConstants.RS_TEMP_CAL_DATA, 0);
		} else {
			SetState(0, BTConstants.RS_ALL);
			SetState(BTConstants.RS_INVENTORY, 0);
		}

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";


		if (inventoryType == BTConstants.Reader_InventoryType.None) {
			return -1;
		} else {
			// Bank, location and length are printed in decimal, so bank 1, location 2, length 6
			// give "I0i 1 2 6"; a non-null mask is appended after one more space.
			if (szMask == null) {
				szMainCmd = String.format("%s %d %d %d", "i", bank, location, length);

			} else {
				szMainCmd = String.format("%s %d %d %d", "i", bank, location, length);
				szMainCmd = String.format("%s %s",szMainCmd, szMask);
			}
		}

		szPayload = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szPayload);
		BTUtils.delay(300);
		result = 0;
		return result;
	}

	protected int reader_ReadMemory(int bank, int location, int length, String szMask){
		BTLogs.log(BTLogs.LV_D, D, TAG, "reader_ReadMemory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_READ, 0);

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";

		// For example bank 3, location 0, length 4 with no mask sends ">I0r 3 0 4\r"; a mask is
		// appended after a space.
		szMainCmd = String.format("%s %d %d %d", "r", bank, location, length);

		if (szMask != null) {
			szMainCmd = String.format("%s %s",szMainCmd, szMask);
		}

		szPayload = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szPayload);
		BTUtils.delay(300);
		result = 0;
		return result;
	}

	protected int reader_WriteMemory(int bank, int location, String szData, String szMask) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "reader_WriteMemory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_WRITE, 0);

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";


		// The data string is placed unchanged after bank and location, giving "I0w bank location
		// data" plus " mask" when a mask is given.
		szMainCmd = String.format("%s %d %d %s", "w", bank, location, szData);

		if (szMask != null) {
			szMainCmd = String.format("%s %s",szMainCmd, szMask);
		}

		szPayload = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szPayload);
		BTUtils.delay(300);
		result = 0;
		return result;	
	}

	protected int reader_LockMemory(String szBitMask, String szAction, String szMask) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "reader_LockMemory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_LOCK, 0);

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";

		// Gives "I0l bitmask action", with " mask" appended when a mask is given.
		szMainCmd = String.format("%s %s %s", "l", szBitMask, szAction);

		if (szMask != null) {
			szMainCmd = String.format("%s %s",szMainCmd, szMask);
		}

		szPayload = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szPayload);
		BTUtils.delay(300);
		result = 0;
		return result;
	}

	protected int reader_KillMemory(String szKillPwd, String szMask) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "reader_KillMemory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_KILL, 0);

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";

		// Gives "I0k password", with " mask" appended when a mask is given.
		szMainCmd = String.format("%s %s", "k", szKillPwd);

		if (szMask != null) {
			szMainCmd = String.format("%s %s",szMainCmd, szMask);
		}

		szPayload = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szPayload);
		BTUtils.delay(300);
		result = 0;
		return result;
	}

	protected int barcode_StartDecode() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "barcode_StartDecode");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_BARCODEDECODE, 0);

		String szPayload = "";
		String szDTType = "B"; //Barcode
		String szCmdtype = "0"; //Command
		// Sends "B0f"; decoded barcodes return as data packets of type 'B' whose arg1 reflects
		// RS_BARCODEDECODE.
		String szMainCmd = "f";//Command + Cmd Type 

		szPayload = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szPayload);
		BTUtils.delay(300);

		return 0;
	}	

	protected int reader_GetSetting(String szConfigCode) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "reader_GetSetting");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_READER_COMMAND, 0);

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "G"; //Command

		// The code follows the "IG" prefix with no separator, so code "X" becomes "IGX".
		szPayload = szDTType + szCmdtype + szConfigCode;
		makeWritePacket(szPayload);

		BTUtils.delay(30);

		return 0;
	}//end reader_GetSetting

	protected int reader_SetSetting(String szConfigCode, String szConfigData) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "reader_SetSetting");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_READER_COMMAND, 0);

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "S"; //Command
		String szCmd = "";

		// Code and data are joined by one space, so the payload is "IS" + code + " " + data.
		szCmd = String.format("%s %s", szConfigCode, szConfigData);	
		szPayload = szDTType + szCmdtype + szCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(30);

		return 0;
	}//end reader_SetSetting

	protected int reader_SetSetting(String szConfigCode) {
		BTLogs.log(BTLogs.LV_D, D, TAG,"reader_SetSetting");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_READER_COMMAND, 0);

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "S"; //Command

		// The code alone follows "IS", with no data and no space.
		szPayload = szDTType + szCmdtype + szConfigCode;
		makeWritePacket(szPayload);
		BTUtils.delay(30);
		return 0;
	}//end reader_SetSetting

	protected int barcode_GetSetting(String szConfigCode) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "barcode_GetSetting");

		if (!isSharkAvailable())
			return -1;

		// Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_BARCODE_COMMAND, 0);

		String szPayload = "";
		String szDTType = "B"; //Barcode
		String szCmdtype = "G"; //Command

		// The code follows "BG" directly; the reply comes back as a 'V' packet sent as
		// MESSAGE_BARCODE.
		szPayload = szDTType + szCmdtype + szConfigCode;
		makeWritePacket(szPayload);

		BTUtils.delay(30);	
		return 0;
	}//end barcode_GetSetting

	protected int barcode_SetSetting(String szConfigCode, String szConfigData) {
		BTLogs.log(BTLogs.LV_D, D, TAG,"barcode_SetSetting");

		if (!isSharkAvailable())
			return -1;

		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_BARCODE_COMMAND, 0);

		String szPayload = "";
		String szDTType = "B"; //Barcode
		String szCmdtype = "S"; //Command
		String szCmd = "";

		// Payload is "BS" + code + " " + data.
		szCmd = String.format("%s %s", szConfigCode, szConfigData);	
		szPayload = szDTType + szCmdtype + szCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(30);
		return 0;
	}//end barcode_SetSetting

	protected int shark_GetSetting(String szConfigCode) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "shark_GetSetting");

		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_SHARK_COMMAND, 0);

		String szPayload = "";
		String szDTType = "S"; //Shark
		String szCmdtype = "G"; //Command

		// The code follows "SG" directly; a 'V' reply from device type 'S' is posted as
		// MESSAGE_SHARK.
		szPayload = szDTType + szCmdtype + szConfigCode;
		makeWritePacket(szPayload);

		BTUtils.delay(30);

		return 0;
	}//end shark_GetSetting

	protected int shark_SetSetting(String szConfigCode, String szConfigData) {
		BTLogs.log(BTLogs.LV_D, D, TAG,"shark_SetSetting");

		if (!isSharkAvailable())
			return -1;

		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_SHARK_COMMAND, 0);

		String szPayload = "";
		String szDTType = "S"; //Shark
		String szCmdtype = "S"; //Command
		String szCmd = "";

		// Payload is "SS" + code + " " + data.
		szCmd = String.format("%s %s", szConfigCode, szConfigData);	
		szPayload = szDTType + szCmdtype + szCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(30);
		return 0;
	}//end shark_SetSetting

	protected int shark_ClearData(String szConfigCode) {
		BTLogs.log(BTLogs.LV_D, D, TAG,"shark_ClearData");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_SHARK_COMMAND, 0);

		String szPayload = "";
		String szDTType = "S"; //Shark
		String szCmdtype = "0"; //Command
		String szCmd = "";

		// Payload is "S0" + code; the device's 4-byte ack 'S', '0', 'c', 'A' is what analyze turns
		// into SharkCmdMsg.CLEAR.
		szCmd = String.format("%s", szConfigCode);	
		szPayload = szDTType + szCmdtype + szCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(300);
		return 0;
	}//end shark_ClearData

	protected int shark_ProtVersion(String szConfigCode) {
		BTLogs.log(BTLogs.LV_D, D, TAG,"shark_ProtVersion");

		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, BTConstants.RS_ALL);
		SetState(BTConstants.RS_READER_COMMAND, 0);

		// No packet is sent; the state is read back just after being set, and the constant
		// PROTOCOL_VERSION is posted to the application as a MESSAGE_RFID reply.
		int state = GetState();
		sendMessage(BTConsts.Msg.MESSAGE_RFID, ConvertStateToInt(state), 0, BTConstants.PROTOCOL_VERSION);

		BTUtils.delay(30);

		return 0;
	}	

	private int write(byte[] bPacket)
	{
		// Returns the number of bytes handed to BTInterface, or 0 for a null or empty packet, in
		// which case nothing is written.
		if (bPacket != null && bPacket.length > 0) {
			synchronized(bPacket) {
				mBluetoothInterface.write(bPacket);
			}
			return bPacket.length;
		}
		return 0;
	}

	protected int makeWritePacket(String szCmd){
		// getBytes uses the platform default charset, so payload bytes match the characters only
		// for ASCII commands.
		byte[] payload = szCmd.getBytes();
		int plength = payload.length;

		// For example "I03" becomes 5 bytes: '>', 'I', '0', '3', '\r', and 5 is returned.
		byte[] packet = new byte[plength+2];
		packet[0] = '>';
		System.arraycopy(payload, 0, packet, 1, plength);
		packet[plength+1] = '\r';

		return write(packet);
	}

	protected void SetState(int nSet, int nClear) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "SetState");
		synchronized (LOCK_STATE) {
			// Set is applied before clear, so a bit named in both ends up cleared; zero or
			// negative masks are skipped. Example: state 0b0110 with set 0b0001 and clear 0b0100
			// becomes 0b0111, then 0b0011. Passing GetState() as the clear mask, as the handlers
			// do, clears every bit.
			if (nSet > 0)
				mState |= nSet;
			if (nClear > 0)
				mState &= ~nClear;
		}
	}

	protected int GetState() {
		synchronized (LOCK_STATE) {
			return mState;
		}
	}

	protected boolean getSerialBlockState() {
		// The only writers are reInit and the MSG_SLED_DETACHED case, and both store false.
		return mSerialBlock;
	}

	private void setSerialBlockState(boolean b) {
		mSerialBlock = b;
	}

	/**
	 * Expects a single complete packet. Byte 0 is the device type, byte 2 the ack command and byte
	 * 3 the ack or data type. Exactly 4 bytes is an ack; anything longer carries data from byte 4
	 * on, and anything shorter is ignored. Always returns 0.
	 */
	protected int analyze(byte[] buffer) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "analyzeData");

		int nPacketType = 0;//Result Code
		int state = GetState();
		// Stored only if an operation bit is set, so after an idle period the result string is
		// left unchanged.
		setResultString("-1");

		int packetlength = buffer.length;
		int datalength = 0;
		int configdatalength = 0;
		String szDeviceType  = "";
		String szAckCmdType  = "";
		String szAckType  = "";

		// Header bytes are mapped to one-character strings; any value not listed leaves its string
		// empty, and the checks below then match nothing.
		if(buffer.length>3){
			int nDeviceType = buffer[0];
			int nAckCmdType = buffer[2]; //ACK Command
			int nAckType = buffer[3];

			switch (nDeviceType) {
			case 'I':
				szDeviceType = "I";
				break;
			case 'B':
				szDeviceType = "B";
				break;
			case 'S':
				szDeviceType = "S";
				break;
			default:
				break;
			}
			switch (nAckCmdType) {
			case 'c':
				szAckCmdType = "c";
				break;
			case '3':
				szAckCmdType = "3";
				break;
			case 'f':
				szAckCmdType = "f";
				break;
			case 'e':
				szAckCmdType = "e";
				break;
			case 's':
				szAckCmdType = "s";
				break;
			case 'w':
				szAckCmdType = "w";
				break;
			default:
				break;
			}

			switch (nAckType) {
			case 'A':
				szAckType = "A";
				break;
			case 't':
				szAckType = "t";
				break;
			default:
				break;
			}

		}

		// A buffer shorter than 4 bytes holds no ack and no data, so it is passed over.
		if (packetlength < 4) {
			return nPacketType;
		}
		datalength =  packetlength-4;
		// Data packets carry their data from byte 4 on; configuration values are taken from byte 1
		// on, so they keep the three header bytes after the device type.
		configdatalength = packetlength-1;

		byte[] szData = new byte[datalength];
		byte[] szConfigData = new byte[configdatalength];

		// For example 'I', any byte, '3', any byte is the stop ack: state is cleared and
		// MESSAGE_RFID with RFIDCmdMsg.NONE is posted; a device type other than 'I' or 'B' takes
		// the MESSAGE_SHARK branch.
		if (packetlength == 4) { //Ack Packet

			if(szAckCmdType == "3"){
				if(szDeviceType == "B"){
					SetState(0, BTConstants.RS_ALL); 
					// For acks szData is zero length, so sendMessage posts a null obj.
					sendMessage(BTConsts.Msg.MESSAGE_BARCODE, BTConsts.BarcodeCmdMsg.NONE, 0, new String (szData));
				}else if(szDeviceType == "I"){
					SetState(0, BTConstants.RS_ALL); 
					sendMessage(BTConsts.Msg.MESSAGE_RFID, BTConsts.RFIDCmdMsg.NONE, 0, new String (szData));	
				}else{
					SetState(0, BTConstants.RS_ALL); 
					sendMessage(BTConsts.Msg.MESSAGE_SHARK, BTConsts.SharkCmdMsg.NONE, 0, new String (szData));
				}
			}else if(szAckCmdType == "f"){
				if(szDeviceType == "B" && szAckType == "t"){
					SetState(0, BTConstants.RS_ALL); 
					SetState(BTConstants.RS_TRIGGER_PRESSED, 0); 
					// arg1 is what ConvertStateToInt returns for the state that was just set.
					sendMessage(BTConsts.Msg.MESSAGE_BARCODE, BTConsts.BarcodeCmdMsg.TRIGGER_PRESSED, 0, new String (szData));
				}else if(szDeviceType == "I" && szAckType == "t"){
					SetState(0, BTConstants.RS_ALL); 
					SetState(BTConstants.RS_TRIGGER_PRESSED, 0); 
					sendMessage(BTConsts.Msg.MESSAGE_RFID, BTConsts.RFIDCmdMsg.TRIGGER_PRESSED, 0, new String (szData));	
				}
			}else if(szAckCmdType == "e"){
				if(szDeviceType == "B" && szAckType == "t"){
					SetState(0, BTConstants.RS_ALL); 
					SetState(BTConstants.RS_TRIGGER_PRESSED, 0); 
					sendMessage(BTConsts.Msg.MESSAGE_BARCODE, BTConsts.BarcodeCmdMsg.TRIGGER_PRESSED, 0, new String (szData));
				}	
			}else if(szAckCmdType == "c"){
				// A clear ack must also carry '0' (0x30) in byte 1, matching the "S0" prefix that
				// shark_ClearData sends.
				if(szDeviceType == "S" && szAckType == "A"&& buffer[1]== 0x30){
					SetState(0, BTConstants.RS_ALL); 
					sendMessage(BTConsts.Msg.MESSAGE_SHARK, BTConsts.SharkCmdMsg.CLEAR, 0, new String (szData));
				}	
			}

		} else { 
			// State is read again so arg1 reflects the operation pending when the data arrived.
			// For example a 12-byte packet with 'T' in byte 3 posts its last 8 bytes as a
			// MESSAGE_RFID string.
			state = GetState();
			System.arraycopy(buffer, 4, szData, 0, datalength);
			String cmdType = new String(buffer);
			char dataType = cmdType.charAt(3);

			switch (dataType) {
			case 'B':
				BTLogs.log(BTLogs.LV_D, D, TAG, "Barcode");
				sendMessage(BTConsts.Msg.MESSAGE_BARCODE, ConvertStateToInt(state), 0, new String (szData));
				break;
			case 'T': //Tag Data
				BTLogs.log(BTLogs.LV_D, D, TAG, "Tag Data");
				sendMessage(BTConsts.Msg.MESSAGE_RFID, ConvertStateToInt(state), 0, new String (szData));
				break;
			case 'C':  // Response to a command
				BTLogs.log(BTLogs.LV_D, D, TAG, "Result code");
				// For a write result, RS_WRITE is set for later packets, but arg1 here still comes
				// from the state read before that change.
				if(szDeviceType == "I" && szAckCmdType == "w"){
					SetState(0, BTConstants.RS_ALL); 
					SetState(BTConstants.RS_WRITE, 0); 
					sendMessage(BTConsts.Msg.MESSAGE_RFID, ConvertStateToInt(state), 0, new String (szData));
				}else{
					sendMessage(BTConsts.Msg.MESSAGE_RFID, ConvertStateToInt(state), 0, new String (szData));
				}
				break;
			case 'V': // Read Configuration Value
				// A 10-byte packet gives a 9-byte value; state bits are cleared only after
				// posting, so arg1 still names the pending get-setting command.
				System.arraycopy(buffer, 1, szConfigData, 0, configdatalength);
				if(szDeviceType == "B"){
					BTLogs.log(BTLogs.LV_D, D, TAG,"Barcode Configuration Value");
					sendMessage(BTConsts.Msg.MESSAGE_BARCODE, ConvertStateToInt(state), 0, new String (szConfigData));
				}else if(szDeviceType == "I"){
					BTLogs.log(BTLogs.LV_D, D, TAG,"Reader Configuration Value");
					sendMessage(BTConsts.Msg.MESSAGE_RFID, ConvertStateToInt(state), 0, new String (szConfigData));
				}else if(szDeviceType == "S"){ 
					BTLogs.log(BTLogs.LV_D, D, TAG,"Shark Configuration Value");
					sendMessage(BTConsts.Msg.MESSAGE_SHARK, ConvertStateToInt(state), 0, new String (szConfigData));
				}
				SetState(0, BTConstants.RS_ALL); 
				break;
			case 'E':
				BTLogs.log(BTLogs.LV_E, D, TAG, "error packet");
				// arg2 of -1 marks an error reply; state bits are left as they were.
				sendMessage(BTConsts.Msg.MESSAGE_RFID, ConvertStateToInt(state), -1, new String (szData));
				break;
			default:
				BTLogs.log(BTLogs.LV_E, D, TAG, "other error packet");
				break;						
			}
		}
		return nPacketType;
	}

	/**
	 * Matches the whole state value, so a state with more than one bit set, or any value not
	 * listed, maps to 0; RS_STOP and RS_NONE both map to RFIDCmdMsg.NONE.
	 */
	private int ConvertStateToInt(int state) {
		int stateInt = 0;
		switch (state) {
		case BTConstants.RS_NONE:
			stateInt = BTConsts.RFIDCmdMsg.NONE;
			break;
		case BTConstants.RS_INVENTORY:
			stateInt = BTConsts.RFIDCmdMsg.INVENTORY;
			break;
		case BTConstants.RS_READ:
			stateInt = BTConsts.RFIDCmdMsg.READ;
			break;
		case BTConstants.RS_WRITE:
			stateInt = BTConsts.RFIDCmdMsg.WRITE;
			break;
		case BTConstants.RS_LOCK:
			stateInt = BTConsts.RFIDCmdMsg.LOCK;
			break;
		case BTConstants.RS_KILL:
			stateInt = BTConsts.RFIDCmdMsg.KILL;
			break;
		case BTConstants.RS_TEMP_CAL_DATA:
			stateInt = BTConsts.RFIDCmdMsg.TEMPERATURE_CAL;
			break;
		case BTConstants.RS_TEMP_SENSOR:
			stateInt = BTConsts.RFIDCmdMsg.TEMPERATURE_SENSOR;
			break;
		case BTConstants.RS_READER_COMMAND:
			stateInt = BTConsts.RFIDCmdMsg.READER_COMMAND;
			break;
		case BTConstants.RS_BARCODE_COMMAND:
			stateInt = BTConsts.BarcodeCmdMsg.BARCODE_COMMAND;
			break;
		case BTConstants.RS_SHARK_COMMAND:
			stateInt = BTConsts.SharkCmdMsg.SHARK_COMMAND;
			break;
		case BTConstants.RS_BARCODEDECODE:
			stateInt = BTConsts.BarcodeCmdMsg.STARTDECODE;
			break;
		case BTConstants.RS_CONNECT:
			stateInt = BTConsts.ConnectionState.STATE_CONNECTED;
			break;
		case BTConstants.RS_DISCONNECT:
			stateInt = BTConsts.ConnectionState.STATE_DISCONNECT;
			break;
		case BTConstants.RS_CONNECT_STATE:
			stateInt = BTConsts.ConnectionState.STATE;
			break;
		case BTConstants.RS_NOT_CONNECTED:
			stateInt = BTConsts.ConnectionState.STATE_NOT_CONNECTED;
			break;
		case BTConstants.RS_STOP:
			stateInt = BTConsts.RFIDCmdMsg.NONE;
			break;
		case BTConstants.RS_TRIGGER_PRESSED:
			stateInt = BTConsts.RFIDCmdMsg.TRIGGER_PRESSED;
			break;
		}
		return stateInt;
	}
	protected void sendBundleMessage(int what, int arg1, int arg2, Object obj) {
		try {
			// Unlike sendMessage, obj may be of any type and is passed unchanged, but a null obj
			// means nothing is sent.
			if(mHandler != null && obj != null)
				mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		} catch (NullPointerException ne) {
			BTLogs.log(BTLogs.LV_E, true, TAG, "mHandler is null");
		}

	}

	protected void sendMessage(int what, int arg1, int arg2, Object obj) {
		try {
			// obj must be null or a String, since it is cast; an empty string is posted as null,
			// so receivers see null rather than "" for acks.
			if(obj != null){
				if(((String)obj).isEmpty()){ 
					obj = null; 
				} 

			}
			if(mHandler != null)				
				mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();	
		} catch (NullPointerException ne) {
			BTLogs.log(BTLogs.LV_E, true, TAG, "mHandler is null");
		}
	}

	/**
	 * Created without a Looper, so it binds to the Looper of the thread that constructs
	 * BTProtocol, and construction fails on a thread that has none.
	 */
	protected Handler mBTHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {

			// Broadcast events reach the application as MESSAGE_CONNECTION, with a distinct arg1 code
			// for each event.
			case MSG_DISCOVERY_STARTED:
				BTLogs.log(BTLogs.LV_I, true, TAG, "DISCOVERY_STARTED");
				break;
			case MSG_DISCOVERY_FINISHED:
				BTLogs.log(BTLogs.LV_I, true, TAG, "DISCOVERY_FINISHED");
				BTProtocol.this.sendMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_DISCOVERY_FINISHED, 0, null);
				break;
			case MSG_BOND_STATE_CHANGED:
				BTLogs.log(BTLogs.LV_I, true, TAG, "BOND_STATE_CHANGED");
				BTProtocol.this.sendMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_BOND_STATE_CHAGNED, 0, null);
				break;
			case MSG_SLED_DETACHED:
				// Clears every state bit, whatever is set, and resets the serial block flag.
				SetState(0, GetState()); 
				setSerialBlockState(false);
				break;
			case MSG_SLED_BT_FOUND:
				// The found device travels in m.obj, which is not a String, so it goes through
				// sendBundleMessage instead of sendMessage.
				sendBundleMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_DEVICE_FOUND, 0, m.obj);
				break;
			case MSG_STATE_CHANGED:
				BTLogs.log(BTLogs.LV_I, true, TAG, "STATE_CHANGED");
				// The adapter's new state arrives in m.arg1 and is passed on to the application as
				// arg2.
				BTProtocol.this.sendMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_STATE_CHANGED, m.arg1, null);
				break;
			case MSG_INV_STOP:
				// The stop command is sent on this handler's thread, which is then blocked for the
				// command's delay.
				reader_StopOperation();
				break;
			case MSG_CONNECTION_STATE_CHANGED:
				BTLogs.log(BTLogs.LV_I, true, TAG, "CONNECTION_STATE_CHANGED");
				break;
			case MSG_PAIRING_REQUEST:
				BTLogs.log(BTLogs.LV_I, true, TAG, "PAIRING_REQUEST");
				break;
			case MSG_SLED_BT_PAIRED_DEVICE:
				BTProtocol.this.sendMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_PAIRED_DEVICE, 0, null);
				break;
			}
		}
	};

	/**
	 * Converts BTInterface link states into MESSAGE_CONNECTION codes; the raw BTInterface state is
	 * forwarded as arg2.
	 */
	private final Handler mBTInterfaceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case BTConstants.MESSAGE_STATE_CHANGE:
				BTLogs.log(BTLogs.LV_D, D, TAG,"MESSAGE_STATE_CHANGE");
				switch (msg.arg1) {
				case BTInterface.STATE_CONNECTED:
					BTProtocol.this.sendMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_CONNECTED, msg.arg1, null);
					break;

				case BTInterface.STATE_CONNECTING:
					BTProtocol.this.sendMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_CONNECTING, msg.arg1, null);
					break;

				case BTInterface.STATE_NONE:
					BTProtocol.this.sendMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_NONE, msg.arg1, null);
					break;
				}
				break;
			case BTConstants.MESSAGE_CONNECTION_ESTABLISHED:
				BTLogs.log(BTLogs.LV_I, true, TAG, "CONNECTION_ESTABLISHED");
				// Name and address are read from the message bundle under DEVICE_NAME and
				// DEVICE_ADDR and stay until a disconnect or lost-connection message clears them.
				mConnectedDeviceName = msg.getData().getString(BTConstants.DEVICE_NAME);
				mConnectedDeviceAddr = msg.getData().getString(BTConstants.DEVICE_ADDR);
				BTLogs.log(BTLogs.LV_D, D, TAG, "Name = " + mConnectedDeviceName + " Addr = " + mConnectedDeviceAddr);
				break;
			case BTConstants.MESSAGE_DISCONNECTED:
				// Every pending state bit is cleared before the application is notified, so a
				// later reply cannot be matched to an operation from the old link.
				SetState(0, GetState());
				BTLogs.log(BTLogs.LV_I, true, TAG, "MESSAGE_DISCONNECTED");
				BTProtocol.this.sendMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_DISCONNECT, msg.arg1, null);
				mConnectedDeviceName = null;
				mConnectedDeviceAddr = null;
				break;
			case BTConstants.MESSAGE_LOST_CONNECTION:
				SetState(0, GetState());
				BTLogs.log(BTLogs.LV_I, true, TAG, "LOST_CONNECTION");
				BTProtocol.this.sendMessage(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_CONNECTION_LOST, msg.arg1, null);
				mConnectedDeviceName = null;
				mConnectedDeviceAddr = null;
				break;
			}
		}
	};
}
