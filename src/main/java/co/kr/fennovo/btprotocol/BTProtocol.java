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
 * Builds the ">"-framed ASCII commands for the reader ("I"), barcode ("B") and shark ("S") sides
 * and tracks the running operation as bits in mState. Replies from the link go through analyze().
 */
class BTProtocol {
	private static final String TAG = BTProtocol.class.getSimpleName();
	private static final boolean D = false;

	//----- Operation state bits -----//
	private int mState = 0;
	//----- Message type for Handler -----//
	protected static final int MSG_PKT_ANALYZE = 1;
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
	 * Guards mState. Every read and write of mState goes through SetState/GetState under this
	 * lock.
	 */
	private Object LOCK_STATE;
	private String mResultString;
	private boolean misSharkAvailable;
	private boolean mSerialBlock;
	private Handler mHandler;
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private BTInterface mBluetoothInterface;
	private BTEventReceiver mBTEventReceiver;
	String mConnectedDeviceName;
	String mConnectedDeviceAddr;

	// Constructor
	protected BTProtocol(Context ctx, Handler handler) {
		BTLogs.log(3, D, TAG, "SerProtocol");

		LOCK_STATE = new Object();

		mContext = ctx;
		mHandler = handler;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The two Handler fields are field initializers, so they already exist when the
		// constructor body passes them on here.
		mBluetoothInterface = new BTInterface(this, mBTInterfaceHandler);
		mBluetoothInterface.reset();

		mBTEventReceiver = new BTEventReceiver(mContext, mBTHandler);
		// register broadcasts receiver
		mBTEventReceiver.registerSledBTReceiver();

		mConnectedDeviceName = null;
		mConnectedDeviceAddr = null;
	}

	protected boolean isBTEnabled() {
		BTLogs.log(3, D, TAG, "isBTEnabled");
		return mBluetoothAdapter.isEnabled();
	}

	protected boolean enableBT() {
		BTLogs.log(3, D, TAG, "enableBT");
		return mBluetoothAdapter.enable();
	}

	protected boolean disableBT() {
		BTLogs.log(3, D, TAG, "disableBT");
		return mBluetoothAdapter.disable();
	}

	protected Set<BluetoothDevice> getPairedDevices(){
		BTLogs.log(3, D, TAG, "getPairedDevices");
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		return pairedDevices;
	}

	protected void startScan() {
		BTLogs.log(3, D, TAG, "startScan");

		// A running discovery is cancelled first so startDiscovery begins a fresh scan.
		if (mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();

		mBluetoothAdapter.startDiscovery();
	}

	protected void stopScan() {
		BTLogs.log(3, D, TAG, "stopScan");

		if (mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();
	}

	protected void connectBT(String addr) {
		BTLogs.log(3, D, TAG, "connectBT");

		// Discovery is stopped before connecting because an ongoing discovery slows down a
		// connection attempt. getRemoteDevice throws IllegalArgumentException for a malformed
		// address.
		stopScan();
	
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
		mBluetoothInterface.connect(device, false);
	}

	protected void disconnectBT() {
		BTLogs.log(3, D, TAG, "disconnectBT");

		stopScan();

		mBluetoothInterface.reset();
	}

	protected int getConnectState() {
		BTLogs.log(3, D, TAG, "getConnectState");
		return mBluetoothInterface.getState();
	}

	protected String getConnectedDeviceName() {
		BTLogs.log(3, D, TAG, "getConnectedDeviceName");
		return mConnectedDeviceName;
	}

	protected String getConnectedDeviceAddr() {
		BTLogs.log(3, D, TAG, "getConnectedDeviceAddr");
		return mConnectedDeviceAddr;
	}

	protected void unpairAllDevices() {
		Set<BluetoothDevice> devices = getPairedDevices();
		if (devices.size() > 0) {
			for (BluetoothDevice d : devices) {
				unpairDevice(d.getAddress());
			}
		}
	}

	/**
	 * Uses the non-public BluetoothDevice methods through reflection. A device that is already
	 * unbonded returns false. Access failures are only printed and leave the result false.
	 */
	protected boolean unpairDevice(String addr) {
		BTLogs.log(3, D, TAG, "unpairDevice");
		stopScan();

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
		Method m;
		int state = device.getBondState();
		boolean result = false;

		// Request connection abort
		if (state == BluetoothDevice.BOND_BONDING) {
			m = null;
			try {
				// An ongoing bond is cancelled first. If the cancel fails, the method stops and
				// does not remove the bond.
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

		// state was read before the cancel, so a device that was bonding still goes on to
		// removeBond.
		result = false;
		if (state != BluetoothDevice.BOND_NONE) {
			BluetoothDevice dev = device;
			if (dev != null) {
				m = null;
				try {
					m = dev.getClass().getMethod("removeBond");
				} catch (NoSuchMethodException nsme) {
					nsme.printStackTrace();
				}

				try {
					result = (Boolean) m.invoke(dev);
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

	/**
	 * Returns false and marks the shark unavailable when either argument is null. Otherwise
	 * existing interface and receiver objects are reused and the receiver is registered again.
	 */
	protected boolean reInit(Context ctx, Handler handler) {
		BTLogs.log(3, D, TAG, "reInit");

		if (ctx != null && handler != null) {
			setResultString("-1");
			mState = 0;

			setSerialBlockState(false);
			if (LOCK_STATE == null)
				LOCK_STATE = new Object();

			mContext = ctx;
			mHandler = handler;
			
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothInterface == null)
				mBluetoothInterface = new BTInterface(this, mBTInterfaceHandler);

			if (mBTEventReceiver == null)
				mBTEventReceiver = new BTEventReceiver(mContext, mBTHandler);
			else
				mBTEventReceiver.reinit(mContext, mBTHandler);
			
			mBTEventReceiver.registerSledBTReceiver();

			return true;
		} else {
			BTLogs.log(0, true, TAG, "SLED Open Error");
			misSharkAvailable = false;
		}
		return false;
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Command methods return -1 until this sets the flag, because the constructor leaves it false.
	 */
	protected boolean openSled() {
		misSharkAvailable = true;

		return true;
	}

	/**
	 * Clears the handler, so every later message is dropped until reInit supplies a new one.
	 */
	protected boolean closeSled() {
		BTLogs.log(3, D, TAG, "closeSled");

		if (mBTEventReceiver != null)
			mBTEventReceiver.unregisterSledBTReceiver();

		misSharkAvailable = false;
		mHandler = null;
		return true;
	}

	protected boolean isSharkAvailable() { 
		if (!misSharkAvailable) {
			BTLogs.log(3, D, TAG ,"Shark is not available");
		}
		return misSharkAvailable;
	}

	/**
	 * Returns false only for 'S','P',0x04 at bytes 0 to 2 with 5 at byte 6. Any other packet
	 * counts as connected. The buffer needs at least 7 bytes.
	 */
	private boolean isConnected(byte[] buffer) {
		BTLogs.log(3, D, TAG, "isConnected");

		if (buffer[0]=='S' && buffer[1]=='P' && buffer[2]==0x04 && buffer[6]==5)
			return false;
		else
			return true;
	}

	/**
	 * The value is stored only while some state bit is set. With state 0 the previous result
	 * string is kept.
	 */
	protected void setResultString(String ret) {  
		if (GetState()!= 0x00 ) 
			mResultString = ret; 
	}
	protected String getResultString(){ return mResultString; }

	/**
	 * Bytes 3 and 4 are a big-endian length. For example, 0x00, 0x08 gives 8, which must equal the
	 * buffer length. Byte 6 is then returned as an unsigned decimal, so 0xFF gives "FF" and then
	 * "255". A matching length under 7 makes the byte 6 read throw.
	 */
	private String getResult(byte[] buffer) {
		BTLogs.log(3, D, TAG, "getPayload");

		if ((buffer==null) || (buffer.length==0) ) return null;

		int len = ( ((buffer[3] &0xFF ) * 256) + (buffer[4] & 0xFF) );

		if (len == buffer.length) {
			long v = Long.parseLong(String.format("%02X", buffer[6]), 16);
			return Long.toString(v);
		} else 
			return null;
	}

	protected int reader_StopOperation( ) {
		BTLogs.log(3, D, TAG, "reader_StopOperation");

		if (!isSharkAvailable())
			return -1;

		if (GetState() != 16) { // Clear the state unless a multi inventory is running
			SetState(0, 46168048);
		}

		String szData = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0";
		String szMainCmd = "3";

		szData = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szData);

		// The sleep blocks the calling thread after every send. Commands wait 300 ms and settings
		// requests wait 30 ms.
		BTUtils.delay(300);

		return 0;
	}

	protected int reader_Inventory (int inventoryType, String szMask1, String szAction, String szMask2) {
		BTLogs.log(3, D, TAG, "reader_Inventory");

		int result = -1;

		if (!isSharkAvailable())
			return result;

		//Set state
		if (inventoryType == 7) {
			// Each command first clears the mask and then sets one operation value. This keeps
			// mState a single value that ConvertStateToInt can map.
			SetState(0, 46168048);
			SetState(1024, 0);
		} else {
			SetState(0, 46168048);
			SetState(16, 0);
		}

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";


		// Type 0 returns -1 only after the state has already been changed above.
		if (inventoryType == 0) {
			return -1;
		} else if (inventoryType == 1) {
			szMainCmd = "f";  //Command + Cmd Type
		} else if (inventoryType == 3) {
			szMainCmd = "f " + szMask1;  //Command + Cmd Type
		} else if (inventoryType == 4) {
			szMainCmd = "O"; //Command + Cmd Type
		} else if (inventoryType == 7) {
			szMainCmd = "t"; //Command + Cmd Type
		}

		// A type not handled above leaves szMainCmd empty, so only the bare prefix "I0" is sent.
		szPayload = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(300);

		result = 0;
		return result;
	}

	protected int reader_Inventory(int inventoryType, int bank, int location, int length, String szMask) {
		BTLogs.log(3, D, TAG,"reader_Inventory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		if (inventoryType == 8) {
			SetState(0, 46168048);
			SetState(512, 0);// state = 0x200;
		} else {
			SetState(0, 46168048);
			SetState(16, 0);//state = 0x10;
		}

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";


		if (inventoryType == 0) {
			return -1;
		} else {
			if (szMask == null) {
				// Example: bank 1, location 2, length 6 sends "I0i 1 2 6", and a mask is appended
				// after one space.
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
		BTLogs.log(3, D, TAG, "reader_ReadMemory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		SetState(0, 46168048);
		SetState(32, 0);//state = 0x20;

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";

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
		BTLogs.log(3, D, TAG, "reader_ReadMemory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		SetState(0, 46168048);
		SetState(64, 0);//state = 0x40;

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";


		// Example: bank 3, location 0, data "1234" sends "I0w 3 0 1234".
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
		BTLogs.log(3, D, TAG, "reader_LockMemory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		SetState(0, 46168048);
		SetState(128, 0); //state = 0x80;

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";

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
		BTLogs.log(3, D, TAG, "reader_KillMemory");
		int result = -1;
		if (!isSharkAvailable())
			return result;

		//Set state
		SetState(0, 46168048);
		SetState(256, 0); //state = 0x100;

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "0"; //Command
		String szMainCmd = "";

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
		BTLogs.log(3, D, TAG, "barcode_StartDecode");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, 46168048);
		SetState(288, 0);//state = 0x120;

		String szPayload = "";
		String szDTType = "B"; //Barcode
		String szCmdtype = "0"; //Command
		String szMainCmd = "f";//Command + Cmd Type 

		szPayload = szDTType + szCmdtype + szMainCmd;
		makeWritePacket(szPayload);
		BTUtils.delay(300);

		return 0;
	}	

	protected int reader_GetSetting(String szConfigCode) {
		BTLogs.log(3, D, TAG, "reader_GetSetting");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, 46168048);
		SetState(4096, 0); //state = 0x1000;

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "G"; //Command

		szPayload = szDTType + szCmdtype + szConfigCode;
		makeWritePacket(szPayload);

		BTUtils.delay(30);

		return 0;
	}//end reader_GetSetting

	protected int reader_SetSetting(String szConfigCode, String szConfigData) {
		BTLogs.log(3, D, TAG, "reader_SetSetting");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, 46168048);
		SetState(4096, 0); //state = 0x1000;

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "S"; //Command
		String szCmd = "";

		szCmd = String.format("%s %s", szConfigCode, szConfigData);	
		szPayload = szDTType + szCmdtype + szCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(30);

		return 0;
	}//end reader_SetSetting

	protected int reader_SetSetting(String szConfigCode) {
		BTLogs.log(3, D, TAG,"reader_SetSetting");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, 46168048);
		SetState(4096, 0);//state = 0x1000;

		String szPayload = "";
		String szDTType = "I"; //Reader
		String szCmdtype = "S"; //Command

		szPayload = szDTType + szCmdtype + szConfigCode;
		makeWritePacket(szPayload);
		BTUtils.delay(30);
		return 0;
	}//end reader_SetSetting

	protected int barcode_GetSetting(String szConfigCode) {
		BTLogs.log(3, D, TAG, "barcode_GetSetting");

		if (!isSharkAvailable())
			return -1;

		// Set state
		SetState(0, 46168048);
		SetState(8192, 0); // state = 0x2000;

		String szPayload = "";
		String szDTType = "B"; //Barcode
		String szCmdtype = "G"; //Command

		szPayload = szDTType + szCmdtype + szConfigCode;
		makeWritePacket(szPayload);

		BTUtils.delay(30);	
		return 0;
	}//end barcode_GetSetting

	protected int barcode_SetSetting(String szConfigCode, String szConfigData) {
		BTLogs.log(3, D, TAG,"barcode_SetSetting");

		if (!isSharkAvailable())
			return -1;

		SetState(0, 46168048);
		SetState(8192, 0);//state = 0x2000;

		String szPayload = "";
		String szDTType = "B"; //Barcode
		String szCmdtype = "S"; //Command
		String szCmd = "";

		szCmd = String.format("%s %s", szConfigCode, szConfigData);	
		szPayload = szDTType + szCmdtype + szCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(30);
		return 0;
	}//end barcode_SetSetting

	protected int shark_GetSetting(String szConfigCode) {
		BTLogs.log(3, D, TAG, "shark_GetSetting");

		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, 46168048);
		SetState(16384, 0);//state = 0x4000;

		String szPayload = "";
		String szDTType = "S"; //Shark
		String szCmdtype = "G"; //Command

		szPayload = szDTType + szCmdtype + szConfigCode;
		makeWritePacket(szPayload);

		BTUtils.delay(30);

		return 0;
	}//end shark_GetSetting

	protected int shark_SetSetting(String szConfigCode, String szConfigData) {
		BTLogs.log(3, D, TAG,"shark_SetSetting");

		if (!isSharkAvailable())
			return -1;

		SetState(0, 46168048);
		SetState(16384, 0);//state = 0x4000;

		String szPayload = "";
		String szDTType = "S"; //Shark
		String szCmdtype = "S"; //Command
		String szCmd = "";

		szCmd = String.format("%s %s", szConfigCode, szConfigData);	
		szPayload = szDTType + szCmdtype + szCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(30);
		return 0;
	}//end shark_SetSetting

	protected int shark_ClearData(String szConfigCode) {
		BTLogs.log(3, D, TAG,"shark_ClearData");
		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, 46168048);
		SetState(16384, 0);//state = 0x4000;

		String szPayload = "";
		String szDTType = "S"; //Shark
		String szCmdtype = "0"; //Command
		String szCmd = "";

		szCmd = String.format("%s", szConfigCode);	
		szPayload = szDTType + szCmdtype + szCmd;
		makeWritePacket(szPayload);

		BTUtils.delay(300);
		return 0;
	}//end shark_ClearData

	protected int shark_ProtVersion(String szConfigCode) {
		BTLogs.log(3, D, TAG,"shark_ProtVersion");

		if (!isSharkAvailable())
			return -1;

		//Set state
		SetState(0, 46168048);
		SetState(4096, 0); //state = 0x1000;

		// Nothing is sent to the device. A fixed version string is posted as a reader message,
		// with arg1 taken from the state just set (4096 gives 10).
		int state = GetState();
		sendMessage(5, ConvertStateToInt(state), 0, new String("GVV19021900"));

		BTUtils.delay(30);

		return 0;
	}	

	/**
	 * Returns the number of bytes handed to the interface, or 0 for a null or empty packet, in
	 * which case nothing is written.
	 */
	private int write(byte[] bPacket)
	{
		if (bPacket != null && bPacket.length > 0) {
			synchronized(bPacket) {
				mBluetoothInterface.write(bPacket);
			}
			return bPacket.length;
		}
		return 0;
	}

	/**
	 * Frames the command as '>' + bytes + '\r'. For example, "I03" becomes the 5 bytes
	 * '>','I','0','3','\r' and 5 is returned. The length comes from the encoded bytes, not from
	 * the character count.
	 */
	protected int makeWritePacket(String szCmd){
		byte[] payload = new byte[szCmd.length()];
		payload = szCmd.getBytes();
		int plength = payload.length;

		byte[] packet = new byte[plength+2];
		packet[0] = '>';
		System.arraycopy(payload, 0, packet, 1, plength);
		packet[plength+1] = '\r';

		return write(packet);
	}

	/**
	 * Sets the nSet bits first, then clears the nClear bits, so a bit named in both ends up
	 * cleared. A mask of 0 or a negative mask (top bit set) is ignored.
	 */
	protected void SetState(int nSet, int nClear) {
		BTLogs.log(3, D, TAG, "getPayload");
		synchronized (LOCK_STATE) {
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
		BTLogs.log(3, D, TAG, "analyzeData");

		int nPacketType = 0;//Result Code
		int state = GetState();
		setResultString("-1");

		int packetlength = buffer.length;
		int datalength = 0;
		int configdatalength = 0;
		String szDeviceType  = "";
		String szAckCmdType  = "";
		String szAckType  = "";

		// With 3 bytes or fewer the type strings stay empty, so no branch below matches them.
		if(buffer.length>3){
			int nDeviceType = buffer[0];
			int nAckCmdType = buffer[2]; //ACK Command
			int nAckType = buffer[3];

			switch (nDeviceType) {
			case 73: //I
				szDeviceType = "I";
				break;
			case 66: //B
				szDeviceType = "B";
				break;
			case 83: //S
				szDeviceType = "S";
				break;
			default:
				break;
			}
			switch (nAckCmdType) {
			case 99: //c
				szAckCmdType = "c";
				break;
			case 51: //3
				szAckCmdType = "3";
				break;
			case 102: //f
				szAckCmdType = "f";
				break;
			case 101: //e
				szAckCmdType = "e";
				break;
			case 115: //s
				szAckCmdType = "s";
				break;
			case 119: //w
				szAckCmdType = "w";
				break;
			default:
				break;
			}

			switch (nAckType) {
			case 65: //A
				szAckType = "A";
				break;
			case 116: //t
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
		configdatalength = packetlength-1;

		byte[] szData = new byte[datalength];
		byte[] szConfigData = new byte[configdatalength];

		if (packetlength == 4) { //Ack Packet

			// The sz* strings are only ever assigned these literals, so == compares identical
			// interned references. A string built at runtime would not match.
			if(szAckCmdType == "3"){
				if(szDeviceType == "B"){
					SetState(0, 46168048); 
					// For acks szData is zero length, so sendMessage posts a null obj.
					sendMessage(6, 0, 0, new String (szData));
				}else if(szDeviceType == "I"){
					SetState(0, 46168048); 
					sendMessage(5, 0, 0, new String (szData));	
				}else{
					SetState(0, 46168048); 
					sendMessage(7, 0, 0, new String (szData));
				}
			}else if(szAckCmdType == "f"){
				if(szDeviceType == "B" && szAckType == "t"){
					SetState(0, 46168048); 
					SetState(4194304, 0); 
					// arg1 11 is what ConvertStateToInt returns for state 4194304, which was just
					// set.
					sendMessage(6, 11, 0, new String (szData));
				}else if(szDeviceType == "I" && szAckType == "t"){
					SetState(0, 46168048); 
					SetState(4194304, 0); 
					sendMessage(5, 11, 0, new String (szData));	
				}
			}else if(szAckCmdType == "e"){
				if(szDeviceType == "B" && szAckType == "t"){
					SetState(0, 46168048); 
					SetState(4194304, 0); 
					sendMessage(6, 11, 0, new String (szData));
				}	
			}else if(szAckCmdType == "c"){
				if(szDeviceType == "S" && szAckType == "A"&& buffer[1]== 0x30){
					SetState(0, 46168048); 
					sendMessage(7, 11, 0, new String (szData));
				}	
			}

		} else { 
			state = GetState();
			System.arraycopy(buffer, 4, szData, 0, datalength);
			// Byte 3 selects the data kind, and the payload starts at byte 4.
			String cmdType = new String(buffer);
			char dataType = cmdType.charAt(3);

			switch (dataType) {
			case 'B':
				BTLogs.log(3, D, TAG, "Barcode");
				sendMessage(6, ConvertStateToInt(state), 0, new String (szData));
				break;
			case 'T': //Tag Data
				BTLogs.log(3, D, TAG, "Tag Data");
				sendMessage(5, ConvertStateToInt(state), 0, new String (szData));
				break;
			case 'C':  // Response to a command
				BTLogs.log(3, D, TAG, "Result code");
				if(szDeviceType == "I" && szAckCmdType == "w"){
					SetState(0, 46168048); 
					SetState(64, 0); 
					sendMessage(5, ConvertStateToInt(state), 0, new String (szData));//state = 0x40;
				}else{
					sendMessage(5, ConvertStateToInt(state), 0, new String (szData));
				}
				break;
			case 'V': // Read Configuration Value
				// Configuration values are copied from byte 1, so the device-type byte is dropped
				// but the type bytes are kept.
				System.arraycopy(buffer, 1, szConfigData, 0, configdatalength);
				if(szDeviceType == "B"){
					BTLogs.log(3, D, TAG,"Barcode Configuration Value");
					sendMessage(6, ConvertStateToInt(state), 0, new String (szConfigData));
				}else if(szDeviceType == "I"){
					BTLogs.log(3, D, TAG,"Reader Configuration Value");
					sendMessage(5, ConvertStateToInt(state), 0, new String (szConfigData));
				}else if(szDeviceType == "S"){ 
					BTLogs.log(3, D, TAG,"Shark Configuration Value");
					sendMessage(7, ConvertStateToInt(state), 0, new String (szConfigData));
				}
				SetState(0, 46168048); 
				break;
			case 'E':
				BTLogs.log(0, D, TAG, "Shark Configuration Value");
				// Error packets are always posted as reader messages with arg2 -1.
				sendMessage(5, ConvertStateToInt(state), -1, new String (szData));
				break;
			default:
				BTLogs.log(0, D, TAG, "other error packet");
				break;						
			}
		}
		return nPacketType;
	}

	/**
	 * Matches whole state values only. Any combination not listed, such as a leftover extra bit,
	 * maps to 0. For example, 16 gives 5, 65552 (65536 + 16) gives 16, and the three settings
	 * states 4096, 8192 and 16384 all give 10.
	 */
	private int ConvertStateToInt(int state) {
		int stateInt = 0;
		switch (state) {
		case 0:
			stateInt = 0;
			break;
		case 16:
			stateInt = 5;
			break;
		case 32:
			stateInt = 6;
			break;
		case 64:
			stateInt = 7;
			break;
		case 128:
			stateInt = 8;
			break;
		case 256:
			stateInt = 9;
			break;
		case 512:
			stateInt = 21;
			break;
		case 1024:
			stateInt = 22;
			break;
		case 4096:
			stateInt = 10;
			break;
		case 8192:
			stateInt = 10;
			break;
		case 16384:
			stateInt = 10;
			break;
		case 288:
			stateInt = 4;
			break;
		case 65552:
			stateInt = 16;
			break;
		case 65568:
			stateInt = 17;
			break;
		case 65584:
			stateInt = 3;
			break;
		case 65600:
			stateInt = 18;
			break;
		case 33554432:
			stateInt = 0;
			break;
		case 4194304:
			stateInt = 11;
			break;
		}
		return stateInt;
	}
	/**
	 * Unlike sendMessage, a null obj is dropped here as well.
	 */
	protected void sendBundleMessage(int what, int arg1, int arg2, Object obj) {
		try {
			if(mHandler != null && obj != null)
				mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		} catch (NullPointerException ne) {
			BTLogs.log(0, true, TAG, "mHandler is null");
		}

	}

	/**
	 * Messages are dropped while mHandler is null, for example after closeSled. The what value 5,
	 * 6 or 7 tells the receiver the source: reader, barcode or shark.
	 */
	protected void sendMessage(int what, int arg1, int arg2, Object obj) {
		try {
			if(obj != null){
				if(((String)obj).isEmpty()){ 
					obj = null; 
				} 

			}
			if(mHandler != null)				
				mHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();	
		} catch (NullPointerException ne) {
			BTLogs.log(0, true, TAG, "mHandler is null");
		}
	}

	/**
	 * The no-argument Handler constructor binds to the current thread's Looper. Because this is a
	 * field initializer, BTProtocol must be built on a thread that has a Looper, or construction
	 * throws.
	 */
	protected Handler mBTHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch (m.what) {

			// Broadcast events reach the application as MSG_PKT_ANALYZE, with a distinct arg1 code
			// for each event.
			case MSG_DISCOVERY_STARTED:
				BTLogs.log(2, true, TAG, "DISCOVERY_STARTED");
				break;
			case MSG_DISCOVERY_FINISHED:
				BTLogs.log(2, true, TAG, "DISCOVERY_FINISHED");
				BTProtocol.this.sendMessage(MSG_PKT_ANALYZE, 26, 0, null);
				break;
			case MSG_BOND_STATE_CHANGED:
				BTLogs.log(2, true, TAG, "BOND_STATE_CHANGED");
				BTProtocol.this.sendMessage(MSG_PKT_ANALYZE, 23, 0, null);
				break;
			case MSG_SLED_DETACHED:
				// Clears every state bit without notifying the application.
				SetState(0, GetState()); 
				setSerialBlockState(false);
				break;
			case MSG_SLED_BT_FOUND:
				sendBundleMessage(MSG_PKT_ANALYZE, 22, 0, (Object)m.obj);
				break;
			case MSG_STATE_CHANGED:
				BTLogs.log(2, true, TAG, "STATE_CHANGED");
				BTProtocol.this.sendMessage(MSG_PKT_ANALYZE, 27, m.arg1, null);
				break;
			case MSG_INV_STOP:
				reader_StopOperation();
				break;
			case MSG_CONNECTION_STATE_CHANGED:
				BTLogs.log(2, true, TAG, "CONNECTION_STATE_CHANGED");
				break;
			case MSG_PAIRING_REQUEST:
				BTLogs.log(2, true, TAG, "PAIRING_REQUEST");
				break;
			case MSG_SLED_BT_PAIRED_DEVICE:
				BTProtocol.this.sendMessage(MSG_PKT_ANALYZE, 28, 0, null);
				break;
			}
		}
	};

	private final Handler mBTInterfaceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: // state change
				BTLogs.log(3, D, TAG,"MESSAGE_STATE_CHANGE");
				// Interface states 2, 1 and 0 are passed on as arg1 16, 13 and 0, with the raw
				// state in arg2. Other values are ignored.
				switch (msg.arg1) {
				case 2:
					BTProtocol.this.sendMessage(MSG_PKT_ANALYZE, 16, msg.arg1, null);
					break;

				case 1:
					BTProtocol.this.sendMessage(MSG_PKT_ANALYZE, 13, msg.arg1, null);
					break;

				case 0:
					BTProtocol.this.sendMessage(MSG_PKT_ANALYZE, 0, msg.arg1, null);
					break;
				}
				break;
			case 4: // connection established
				BTLogs.log(2, true, TAG, "CONNECTION_ESTABLISHED");
				// The name and address come from the "device_name" and "device_addr" keys of the
				// message bundle.
				mConnectedDeviceName = msg.getData().getString("device_name");
				mConnectedDeviceAddr = msg.getData().getString("device_addr");
				BTLogs.log(3, D, TAG, "Name = " + mConnectedDeviceName + " Addr = " + mConnectedDeviceAddr);
				break;
			case 7: // disconnected
				// Disconnect and connection loss both clear all state bits and the stored name and
				// address. Only the arg1 passed to the application differs, 17 or 19.
				SetState(0, GetState());
				BTLogs.log(2, true, TAG, "MESSAGE_DISCONNECTED");
				BTProtocol.this.sendMessage(MSG_PKT_ANALYZE, 17, msg.arg1, null);
				mConnectedDeviceName = null;
				mConnectedDeviceAddr = null;
				break;
			case 5: // connection lost
				SetState(0, GetState());
				BTLogs.log(2, true, TAG, "LOST_CONNECTION");
				BTProtocol.this.sendMessage(MSG_PKT_ANALYZE, 19, msg.arg1, null);
				mConnectedDeviceName = null;
				mConnectedDeviceAddr = null;
				break;
			}
		}
	};
}
