/*
 * Wraps one BTProtocol object behind a process-wide singleton and turns public requests into calls
 * on it, most of them guarded, returning negative int codes when a precondition fails. A caller
 * gets the instance from getReader with a non-null Context and Handler, then calls BT_Open to
 * create or re-initialise the protocol object before any Bluetooth, connection, tag, barcode or
 * device-setting call. Most device commands run the same guard chain in a fixed order: argument
 * checks give -3, Bluetooth off gives -4, no connection gives -5 and an unusable reader gives -6.
 * Only after the chain passes is the matching BTProtocol method called, and its result is returned
 * unchanged. The Context, Handler and protocol object are instance state that getReader, BT_Open
 * and BT_Close replace or clear.
 */
package co.kr.fennovo.btprotocol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.Set;

/**
 * The constructor is private, so getReader is the only way to obtain an instance, and the one it
 * builds is kept in sInstance.
 */
public class BTReaderManager {
	
	private static final String TAG = BTReaderManager.class.getSimpleName();
	
	//Log Debug Setting
	private static final boolean D = false;

	// Log Error Debug Setting
	private static final boolean D_ERROR = true;
	
	/**
	 * Context and Handler from the last getReader call; BT_Open hands both to BTProtocol when it
	 * creates or re-initialises it.
	 */
	private Context mContext; 
	/**
	 * BT_Close sets this to null. While it is null, BT_Open neither creates nor re-initialises
	 * mBt, so a caller must call getReader again to supply a handler.
	 */
	private Handler mHandler; 
	/**
	 * Created lazily by BT_Open and not released anywhere in this class. Every device call goes
	 * through it, and the unguarded inventory methods dereference it directly, so BT_Open must
	 * have run first.
	 */
	private BTProtocol mBt;
	/**
	 * True once a non-null Context and Handler have been stored; checkCondition and BT_Close both
	 * require it.
	 */
	private boolean mIsReaderAvailable = false;

	/**
	 * getReader calls this only after its own null check. The else branch marks the instance
	 * unusable, which makes checkCondition and BT_Close refuse work.
	 */
	private BTReaderManager(Context context, Handler handle)
	{
		BTLogs.log(3, D, TAG, "Reader");
		if(context != null && handle != null)
		{
			mContext = context;
			mHandler = handle;
			mIsReaderAvailable = true;
		}
		else
		{
			BTLogs.log(0, D_ERROR, TAG, "Error, Create Reader Failed. context or handler is null");
			mIsReaderAvailable = false;
		}
	}
	/**
	 * Shared by all callers in the process. It is assigned only while null; after that, getReader
	 * re-initialises the existing object instead of replacing it.
	 */
	private static BTReaderManager sInstance = null; //reader instance
	/**
	 * Returns null for a null argument and leaves any existing instance untouched. Otherwise the
	 * first call builds the instance and later calls reuse it with the new Context and Handler.
	 * The method holds the class lock, so two threads cannot both create an instance.
	 */
	public static synchronized BTReaderManager getReader(Context context, Handler handle)
	{
		BTLogs.log(3, D, TAG, "ReaderManager getReader");
		if(context == null || handle == null )
		{
			BTLogs.log(0, D_ERROR, TAG, "ReaderManager getReader argument Error");
			return null;
		}
		else
		{
			if(sInstance == null)
			{
				BTLogs.log(0, D_ERROR, TAG, "sInstance null");
				sInstance = new BTReaderManager(context, handle);
			}
			else 
			{	
				BTLogs.log(0, D_ERROR, TAG, "sInstance not null");
				// Holds the instance monitor, in addition to the class lock, while a running
				// inventory is stopped and the new Context and Handler are applied.
				synchronized(sInstance)
				{
					if(sInstance.mBt != null)
					{
						int iState = sInstance.mBt.GetState();
						// stop a running operation before re-initialising
						if(iState == BTConstants.RS_INVENTORY)
						{
							// The stop result is ignored. BT_Reader_StopOperation returns -1
							// without sending anything unless Bluetooth is on and a device is
							// connected, so re-initialisation proceeds either way.
							sInstance.BT_Reader_StopOperation();
						}
					}
					sInstance.reInit(context, handle);
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * Replaces the stored Context and Handler. It pushes them into an existing protocol object
	 * only when isSharkAvailable reports true; otherwise mBt keeps its old pair until BT_Open
	 * re-initialises it unconditionally.
	 */
	private void reInit(Context context, Handler handle)
	{
		BTLogs.log(3, D, TAG, "reInit");
		if(context != null && handle != null)
		{
			mContext = context;
			mHandler = handle;
			mIsReaderAvailable = true;
			if (mBt != null)
			{
				if(mBt.isSharkAvailable())
				{
					mBt.reInit(mContext, mHandler);
				}
			}
		}
		else
		{
			BTLogs.log(0, D_ERROR, TAG, "Error, Create Reader Failed. context or handler is null");
			mIsReaderAvailable = false;
		}
	}

	/**
	 * Creates the protocol object on first use and re-initialises it on later calls, then returns
	 * openSled's result. With a null Context or Handler, as after BT_Close, it skips that step and
	 * still calls openSled on an existing object.
	 */
	public boolean BT_Open()
	{
		BTLogs.log(3, D, TAG, "BT_Open");
		if(mContext != null && mHandler != null)
		{
			if(mBt == null)
			{
				mBt = new BTProtocol(mContext, mHandler);
			}
			else
			{
				mBt.reInit(mContext, mHandler);
			}
		}
		// mBt is still null here only when nothing has created it yet, for example a first BT_Open
		// call after the handler was cleared; the result is then false.
		if (mBt != null)
			return mBt.openSled();
		else
			return false;
	}

	/**
	 * Requires an available reader and an existing protocol object, otherwise returns false. It
	 * disconnects first and ignores BT_Disconnect's code, which is -7 when nothing is connected.
	 * It then calls closeSled and clears mHandler; mBt and mIsReaderAvailable stay as they were,
	 * so BT_Open can reuse the object.
	 */
	public boolean BT_Close()
	{
		BTLogs.log(3, D, TAG, "BT_Close");
		if (isReaderAvailable() && isBTObjectAvailable())
		{
			BT_Disconnect();
			mBt.closeSled();
			if (mHandler != null)
			{
				mHandler = null;
			}
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns true at once when Bluetooth already reports enabled. Otherwise it returns enableBT's
	 * result, or false when BT_Open has not created the protocol object, because BT_IsEnabled is
	 * also false in that case.
	 */
	public boolean BT_Enable()
	{
		BTLogs.log(3, D, TAG, "BT_Enable");
		if(!BT_IsEnabled())
		{
			if(mBt != null)
			{
				return mBt.enableBT();
			}
			else
			{
				return false;
			}
		}
		else //already enabled
		{
			BTLogs.log(2, D_ERROR, TAG, "Bluetooth is already enabled");
			return true;
		}
	}

	/**
	 * Mirrors BT_Enable, and an already disabled adapter counts as success. Without a protocol
	 * object BT_IsEnabled is false, so this also returns true in that case.
	 */
	public boolean BT_Disable()
	{
		BTLogs.log(3, D, TAG, "BT_Disable");
		if(BT_IsEnabled())
		{
			if(mBt != null)
			{
				return mBt.disableBT();
			}
			else
			{
				return false;
			}
		}
		else //already disabled
		{
			BTLogs.log(2, D_ERROR, TAG, "Bluetooth is already disabled");
			return true;
		}
	}

	/**
	 * Reports false rather than failing when no protocol object exists. Nearly every guard builds
	 * on this, which is why a missing object shows up as -4, -40 or false.
	 */
	public boolean BT_IsEnabled()
	{
		BTLogs.log(3, D, TAG, "BT_IsEnabled");
		if(mBt != null)
		{
			return mBt.isBTEnabled();
		}
		else
		{
			return false;
		}
	}


	/**
	 * Returns null both when Bluetooth is off and when there is no protocol object, so the return
	 * value alone does not tell these cases apart.
	 */
	public Set<BluetoothDevice> BT_GetPairedDevices()
	{
		BTLogs.log(3, D, TAG, "BT_GetPairedDevices");
		if(BT_IsEnabled())
		{
			if(mBt != null)
			{
				return mBt.getPairedDevices();
			}
			else
			{
				return null;
			}
		}
		else
		{
			BTLogs.log(2, D_ERROR, TAG, "Bluetooth is not enable state");
			return null;
		}
	}
	
	/**
	 * Starts scanning only from the NONE connection state. In any other state, including
	 * CONNECTING, it logs and returns false, and it does the same when Bluetooth is off. A true
	 * result means startScan was called, not that devices were found.
	 */
	public boolean BT_StartScan()
	{
		BTLogs.log(3, D, TAG, "BT_StartScan");
		if(BT_IsEnabled())
		{
			if(mBt != null)
			{
				if(mBt.getConnectState() == BTConsts.BTConnectState.NONE)
				{
					mBt.startScan();
					return true;
				}
				else
				{
					BTLogs.log(2, D_ERROR, TAG, "Can't execute bluetooth scanning in bluetooth connected state");
				}
			}
		}
		return false;
	}
	
	/**
	 * Calls stopScan whenever Bluetooth is on, without checking whether a scan is running or a
	 * device is connected.
	 */
	public boolean BT_StopScan()
	{
		BTLogs.log(3, D, TAG, "BT_StopScan");
		if(BT_IsEnabled())
		{
			if(mBt != null)
			{
				mBt.stopScan();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns 0 once connectBT has been called, which only starts the attempt. It returns -9 while
	 * a connection is already being made, -8 in any state other than NONE or CONNECTING, and -40
	 * when Bluetooth is off, no protocol object exists or the address is null. The address is
	 * passed on without format checks.
	 */
	public int BT_Connect(String strMACAddress)
	{
		BTLogs.log(3, D, TAG, "BT_Connect");
		if(BT_IsEnabled() && mBt != null && strMACAddress != null)
		{
			int iConnectstate = mBt.getConnectState();
			if(iConnectstate == BTConsts.BTConnectState.NONE)
			{
				mBt.connectBT(strMACAddress);
				return 0;
			}
			else if(iConnectstate == BTConsts.BTConnectState.CONNECTING)
			{
				return -9;
			}
			else
			{
				return -8;
			}
		}
		else
		{
			return -40;
		}
	}
	
	/**
	 * Returns 0 after calling disconnectBT from any state other than NONE, including CONNECTING.
	 * It returns -7 when nothing is connected, and -40 when Bluetooth is off or there is no
	 * protocol object.
	 */
	public int BT_Disconnect()
	{
		BTLogs.log(3, D, TAG, "BT_Disconnect");
		if(BT_IsEnabled() && mBt != null)
		{
			if(mBt.getConnectState() != BTConsts.BTConnectState.NONE)
			{
				mBt.disconnectBT();
				return 0;
			}
			else
			{
				return -7;
			}
		}
		else
		{
			return -40;
		}
	}
	
	/**
	 * Returns 0 when Bluetooth is off or no protocol object exists; otherwise it returns the
	 * protocol's own state value, which the rest of the class compares with
	 * BTConsts.BTConnectState.
	 */
	public int BT_GetConnectState()
	{
		BTLogs.log(3, D, TAG, "BT_GetConnectState");
		if(BT_IsEnabled() && mBt != null)
		{
			return mBt.getConnectState();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Passes the address through unchecked. A false result covers a null address, Bluetooth being
	 * off and a failure reported by unpairDevice.
	 */
	public boolean BT_UnpairDevice(String strMACAddress)
	{
		BTLogs.log(3, D, TAG, "BT_UnpairDevice");
		if(BT_IsEnabled() && mBt != null && strMACAddress != null)
		{
			return mBt.unpairDevice(strMACAddress);
		}
		return false;
	}
	
	/**
	 * Returns true once unpairAllDevices has been called; that call's own outcome is not reported
	 * back.
	 */
	public boolean BT_UnpairAllDevices()
	{
		BTLogs.log(3, D, TAG, "BT_UnpairAllDevices");
		if(BT_IsEnabled() && mBt != null)
		{
			mBt.unpairAllDevices();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Goes through BT_GetConnectState, so the name is requested only while the state equals
	 * CONNECTED; in every other case the result is null.
	 */
	public String BT_GetConnectedDeviceName()
	{
		BTLogs.log(3, D, TAG, "BT_GetConnectedDeviceName");
		if(BT_GetConnectState() == BTConsts.BTConnectState.CONNECTED)
		{
			return mBt.getConnectedDeviceName();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Uses the same state guard as BT_GetConnectedDeviceName and returns the address or null.
	 */
	public String BT_GetConnectedDeviceAddr()
	{
		BTLogs.log(3, D, TAG, "BT_GetConnectedDeviceAddr");
		if(BT_GetConnectState() == BTConsts.BTConnectState.CONNECTED)
		{
			return mBt.getConnectedDeviceAddr();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Gives the guard chains their -5 and is also used by BT_Reader_StopOperation. It inherits
	 * BT_GetConnectState's 0 fallback when Bluetooth is off.
	 */
	private boolean isBTConnected()
	{
		BTLogs.log(3, D, TAG, "isBTConnected");
		int value = BT_GetConnectState();

		if(value == BTConsts.BTConnectState.CONNECTED)
		{
			return true;
		}
		return false;
	}	
	
	/**
	 * Logs only when the flag is false. checkCondition and BT_Close use it, and it is also one of
	 * the four conditions in BT_Reader_StopOperation.
	 */
	private boolean isReaderAvailable()
	{
		BTLogs.log(3, D, TAG, "isReaderAvailable");
		if(mIsReaderAvailable == false )
		{
			BTLogs.log(0, D_ERROR, TAG, "Reader is not available. Retry GetReader.");
		}
		return mIsReaderAvailable;
	}

	/**
	 * Guard chains check Bluetooth first, and BT_IsEnabled is already false without a protocol
	 * object, so those chains return -4 before this check could fail. Here it mainly protects
	 * BT_Close and BT_Reader_StopOperation.
	 */
	private boolean isBTObjectAvailable()
	{
		BTLogs.log(3, D, TAG, "isBTObjectAvailable");
		if(mBt == null)
		{
			BTLogs.log(0, D_ERROR, TAG, "bluetooth object is not exist");
			return false;
		}
		else
			return true;
	}
	
	//##################################################
	// Below Reader(common) related method
	//##################################################
	public int BT_Reader_StopOperation()
	{
		// All four conditions must hold, otherwise the result is -1; when they hold, the result
		// comes from reader_StopOperation. getReader also calls this to end an inventory before
		// re-initialising.
		BTLogs.log(3, D, TAG, "BT_Reader_StopOperation");
		if(BT_IsEnabled() && isReaderAvailable() && isBTObjectAvailable() && isBTConnected())
		{
			return mBt.reader_StopOperation();
		}
		else
			return -1;
	}

	/**
	 * These inventory calls skip every guard. They need BT_Open to have created the protocol
	 * object, and nothing here checks Bluetooth or the connection state.
	 */
	public int BT_Reader_InventoryNone()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_InventoryNone");
		return mBt.reader_Inventory(BTConstants.Reader_InventoryType.None, null, null, null);
	}

	/**
	 * Passes empty strings where the other parameterless inventory calls pass nulls, so
	 * reader_Inventory receives non-null arguments here.
	 */
	public int BT_Reader_InventoryMultiple()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_InventoryMultiple");
		return mBt.reader_Inventory(BTConstants.Reader_InventoryType.MULTIPLE, "", "", "");
	}

	public int BT_Reader_InventorySingle()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_InventorySingle");
		return mBt.reader_Inventory(BTConstants.Reader_InventoryType.SINGLE, null, null, null);
	}

	/**
	 * The mask is passed to reader_Inventory as given; no length check happens here.
	 */
	public int BT_Reader_InventorySelection(String szMask)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_InventorySelection");
		return mBt.reader_Inventory(BTConstants.Reader_InventoryType.SELECTION, szMask, null, null);
	}

	public int BT_Reader_InventoryOneTag()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_InventoryOneTag");
		return mBt.reader_Inventory(BTConstants.Reader_InventoryType.ONETAG, null, null, null);
	}

	/**
	 * Checks the bank (0 to 3) and the mask length, but not the Bluetooth or connection state. It
	 * then uses the five-argument reader_Inventory overload with bank, location and length.
	 */
	public int BT_Reader_InventoryNRead(int bank, int location, int length, String szMask)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_InventoryNRead");
		if(checkMemoryType(bank) == -3)
		{
			return -3;
		}
		else if(checkMask(szMask) == -3)
		{
			return -3;
		}
		else
		{
			return mBt.reader_Inventory(BTConstants.Reader_InventoryType.INVENTORYNREAD, bank, location, length, szMask);
		}
	}
	
	public int BT_Reader_Temperature_Sensor_Read()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_Temperature_Sensor_Read");
		return mBt.reader_Inventory(BTConstants.Reader_InventoryType.TEMPERATURE_SENSOR, "", "", "");
	}
	
	/**
	 * Validates only the mask, then reads with the fixed bank, offset and length shown, through
	 * the same unguarded inventory path.
	 */
	public int BT_Reader_Temperature_Sensor_Calibration_Read(String szMask)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_Temperature_Sensor_Calibration_Read");
		if(checkMask(szMask)==-3)
		{
			return -3;
		}
		else
		{
			return mBt.reader_Inventory(BTConstants.Reader_InventoryType.TEMPERATURE_CAL_DATA, BTConsts.Reader_Config_Bank.USER, 8, 4, szMask);
		}
	}
	
	
	/**
	 * Converts a sensor code and calibration words, both given as strings parsed by
	 * BTUtils.AtoHex, into a temperature value in tenths. Both strings must be non-null, because
	 * toCharArray is called on them first. It returns -1000.0 when the parsed sensor code is below
	 * 1000.
	 */
	public double BT_Reader_Make_Temperature_Calculation(String szTemp,  String szCal)
	{
		char[] szTempData = szTemp.toCharArray();
		char[] szCalData = szCal.toCharArray();
		
		int[] nTempData = new int[1];
		
		// Only the first parsed value is used as the sensor code, since nTempData has room for
		// one.
		BTUtils.AtoHex(nTempData, szTempData);
		
		int nTemperaturesensor = nTempData[0];
		
		// a sensor code below 1000 is treated as invalid
		if(nTemperaturesensor < 1000)
			return -1000.0;
		
		int nTemp1 = 0, nTemp2 = 0, nTempcode1 = 0, nTempcode2 = 0;
		int nTemperature = 0;
		double dTemperaturevalue = 0;
		// Four slots are parsed; the unpacking below reads slots 1, 2 and 3.
		int[] nCalData = new int[4];
		
		BTUtils.AtoHex(nCalData, szCalData);
		
		// unpack the two calibration points (code, temperature) from the calibration words
		nTempcode1 = nCalData[1] >> 4;
		// If each slot holds a 16-bit word, the low four bits of slot 1 are joined to the top
		// seven bits of slot 2, giving an 11-bit value. The next line likewise joins the low nine
		// bits of slot 2 with the top three bits of slot 3.
		nTemp1	= ((nCalData[1] & 0x000F) << 7) | (nCalData[2] >> 9);
		nTempcode2 = ((nCalData[2] & 0x00001FF) << 3) | (nCalData[3] >> 13);
		// Takes bits 2 to 12 of slot 3, masked to 11 bits.
		nTemp2 = (nCalData[3] >> 2) & 0x000007FF;
		
		// Integer arithmetic throughout: the temperature span is multiplied before it is divided by
		// the code span, so only the result is truncated. Example: nTemp1 = 1000, nTemp2 = 1500,
		// nTempcode1 = 500, nTempcode2 = 1000 and a sensor code of 1200 give 500 * 700 / 500 =
		// 700, then 700 + 1000 = 1700. If the two calibration codes are equal, this divides by zero
		// and throws ArithmeticException.
		nTemperature = (((nTemp2 - nTemp1) * (nTemperaturesensor - nTempcode1)) / (nTempcode2 - nTempcode1)) + nTemp1;
		// Continuing the worked example: 1700 - 800 = 900, and 900 / 10.0 = 90.0. Dividing by 10.0
		// rather than 10 keeps the last digit as a tenth, so a value of 905 would give 90.5.
		nTemperature -= 800;
		dTemperaturevalue = nTemperature / 10.0;

		
		return dTemperaturevalue;
	}

	
	/**
	 * Argument checks come before state checks, so a bad bank or an odd-length mask returns -3
	 * even while disconnected. Bank 4 gives -3, and bank 1 with a three-character mask also gives
	 * -3; a null mask passes.
	 */
	public int BT_Reader_ReadMemory(int bank, int location, int length, String szMask)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_ReadMemory");
		if(checkMemoryType(bank) == -3)
		{
			return -3;
		}
		else if(checkMask(szMask) == -3)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_ReadMemory(bank, location, length, szMask);
		}
	}

	/**
	 * Same as the four-argument form with a null mask, which checkMask accepts.
	 */
	public int BT_Reader_ReadMemory(int bank, int location, int length)
	{
		return BT_Reader_ReadMemory(bank, location, length, null);
	}
	
	/**
	 * szData must be non-null, because checkData calls length() on it. Only an even length is
	 * required, so a four-character string passes and a three-character one returns -3.
	 */
	public int BT_Reader_WriteMemory(int bank, int location, String szData, String szMask)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_WriteMemory");
		if(checkMemoryType(bank) == -3)
		{
			return -3;
		}
		else if(checkMask(szMask) == -3)
		{
			return -3;
		}
		else if(checkData(szData) == -3)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_WriteMemory(bank, location, szData, szMask);
		}
	}
	

	public int BT_Reader_WriteMemory(int bank, int location, String szData)
	{
		return BT_Reader_WriteMemory(bank, location, szData, null);
	}
	
	/**
	 * Each of the five action codes must be 0 to 4. The mask and the state are then checked in the
	 * usual order before the codes are packed into two four-digit hex strings for
	 * reader_LockMemory.
	 */
	public int BT_Reader_LockMemory(int KillPwd, int AccessPwd, int Epc, int Tid, int User, String szMask)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_LockMemory");
		if(checkLockActionType(KillPwd) == -3)
		{
			return -3;
		}
		else if(checkLockActionType(AccessPwd) == -3)
		{
			return -3;
		}
		else if(checkLockActionType(Epc) == -3)
		{
			return -3;
		}
		else if(checkLockActionType(Tid) == -3)
		{
			return -3;
		}
		else if(checkLockActionType(User) == -3)
		{
			return -3;
		}
		else if(checkMask(szMask) == -3)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			// action type 4 leaves the corresponding field out of the mask and action
			String szBitMask, szAction;
			// The bit mask starts with a fixed 0 digit, then has one hex digit for the kill field
			// and one digit each for the pairs access/EPC and TID/user, the first of each pair
			// shifted two bits left. Any field not equal to NO_CHANGE contributes 3, so with all
			// five changing the mask is "03ff": 3, then 3<<2|3 = 15 twice.
			szBitMask = "0";
			szBitMask += Integer.toHexString(
					(KillPwd == BTConsts.LockActionType.NO_CHANGE ? 0 : 3 ));
			szBitMask += Integer.toHexString(
					((AccessPwd == BTConsts.LockActionType.NO_CHANGE ? 0 : 3 ) << 2) | (Epc == BTConsts.LockActionType.NO_CHANGE ? 0 : 3 ));
			szBitMask += Integer.toHexString(
					((Tid == BTConsts.LockActionType.NO_CHANGE ? 0 : 3 ) << 2) | (User == BTConsts.LockActionType.NO_CHANGE ? 0 : 3 ));
			
			// The action string is packed the same way from the codes themselves, with NO_CHANGE
			// fields contributing 0. Assuming none equals NO_CHANGE, codes 1, 2, 1, 2, 3 give "0"
			// + "1" + hex(2<<2|1 = 9) + hex(2<<2|3 = 11) = "019b". Each position stays one hex
			// digit, matching the four characters the string overload requires, only while the
			// codes are within 0 to 3.
			szAction = "0";
			szAction += Integer.toHexString((KillPwd == BTConsts.LockActionType.NO_CHANGE ? 0 : KillPwd ));
			szAction += Integer.toHexString(((AccessPwd == BTConsts.LockActionType.NO_CHANGE ? 0 : AccessPwd ) << 2) | (Epc == BTConsts.LockActionType.NO_CHANGE ? 0 : Epc ));
			szAction += Integer.toHexString(((Tid == BTConsts.LockActionType.NO_CHANGE ? 0 : Tid ) << 2) | (User == BTConsts.LockActionType.NO_CHANGE ? 0 : User ));
			
			return mBt.reader_LockMemory(szBitMask, szAction, szMask);
		}
	}
	
	/**
	 * Null-mask variant of the code-based lock.
	 */
	public int BT_Reader_LockMemory(int KillPwd, int AccessPwd, int Epc, int Tid, int User)
	{
		return BT_Reader_LockMemory(KillPwd, AccessPwd, Epc, Tid, User, null);
	}
	
	
	/**
	 * Takes the mask and action already formatted. Both must be non-null and exactly four
	 * characters long, since checkBitCheckMask calls length() on them; their content is not
	 * checked.
	 */
	public int BT_Reader_LockMemory(String szBitMask, String szAction, String szMask)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_LockMemory");
			
		if(checkBitCheckMask(szBitMask) == -3)
		{
			return -3;
		}
		else if(checkBitCheckMask(szAction) == -3)
		{
			return -3;
		}
		else if(checkMask(szMask) == -3)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_LockMemory(szBitMask, szAction, szMask);
		}
	}
	public int BT_Reader_LockMemory(String szBitMask, String szAction)
	{
		return BT_Reader_LockMemory(szBitMask, szAction, null);
	}
	
	/**
	 * checkPassword rejects null and lengths 2 to 7, so "0" and "12345678" pass while "1234"
	 * returns -3. The mask check and the state chain follow.
	 */
	public int BT_Reader_KillMemory(String szKillPwd, String szMask)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_KillMemory");
		if(checkPassword(szKillPwd) == -3)
		{
			return -3;
		}
		else if(checkMask(szMask) == -3)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_KillMemory(szKillPwd, szMask);
		}
	}
	
	public int BT_Reader_KillMemory(String szKillPwd)
	{
		return BT_Reader_KillMemory(szKillPwd, null);
	}
	
	//###########################################
	// above Reader(common) related method
	//###########################################
	
	
	//###########################################
	// below Barcode related method
	//###########################################
	
	public int BT_Barcode_StartDecode()
	{
		// With no argument to validate, the chain starts at the Bluetooth check.
		BTLogs.log(3, D, TAG, "BT_Barcode_StartDecode");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_StartDecode();
		}
	}
	//###########################################
	// above Barcode related method
	//###########################################

	
	//###########################################
	// below Reader Settings related method
	//###########################################
	public int BT_Reader_GetSetting(String szConfigCode)
	{
		// Generic getter: any non-null code is passed through unchecked. The named getters below
		// are fixed-code wrappers around the same reader_GetSetting call.
		BTLogs.log(3, D, TAG, "BT_Reader_GetSetting");
		if(szConfigCode == null)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting(szConfigCode);
		}
	}
	
	/**
	 * Generic setter that rejects only a null code or null data. The typed setters below
	 * range-check a value and format it with Integer.toString before making the same call.
	 */
	public int BT_Reader_SetSetting(String szConfigCode, String szConfigData)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetSetting");
		if(szConfigCode == null)
		{
			return -3;
		}
		else if(szConfigData == null)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting(szConfigCode, szConfigData);
		}
	}
	
	/**
	 * Uses the one-argument reader_SetSetting with a fixed code rather than a code/value pair.
	 */
	public int BT_Reader_SetDefaultSettings()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetDefaultSettings");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("d");
		}
	}
	
	/**
	 * Same one-argument form as BT_Reader_SetDefaultSettings, with its own fixed code.
	 */
	public int BT_Reader_SaveSettings()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SaveSettings");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("a");
		}
	}
	
	/**
	 * Runs the reader guard chain but goes through shark_ProtVersion rather than the reader
	 * setting calls.
	 */
	public int BT_Reader_GetProtocolVersion()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetProtocolVersion");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_ProtVersion("V");
		}
	}
	
	public int BT_Reader_GetFwVersion()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetFwVersion");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("v");
		}
	}
	
	public int BT_Reader_GetPower()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetPower");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("p");
		}
	}
	
	/**
	 * Bounds come from BTConsts.Reader_Config_Power_Range and are inclusive. The value is sent as
	 * its decimal string, so 150 goes out as "150".
	 */
	public int BT_Reader_SetPower(int power)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetPower");
		if(power > BTConsts.Reader_Config_Power_Range.MAX || power < BTConsts.Reader_Config_Power_Range.MIN)
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetPower range error. range : 50 ~ 300");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("p", Integer.toString(power));
		}
	}
	
	public int BT_Reader_GetGlobalBand()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetGlobalBand");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("f");
		}
	}
	
	/**
	 * Accepts 0 to 22 plus the single extra value 26, so 23 and -1 give -3 while 26 passes.
	 */
	public int BT_Reader_SetGlobalBand(int Band)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetGlobalBand");
		if((Band > 22 || Band < 0) && Band != 26)
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetGlobalBand range error. range : 0 ~ 22 and 26");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("f", Integer.toString(Band));
		}
	}
	
	public int BT_Reader_GetAccessPassword()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetAccessPassword");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("w");
		}
	}
	
	/**
	 * Uses the same rule as the kill password, rejecting null and lengths 2 to 7; an accepted
	 * string is sent exactly as given.
	 */
	public int BT_Reader_SetAccessPassword(String AccessPassword)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetAccessPassword");
		if(checkPassword(AccessPassword) == -3)
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetAccessPassword value error. value : 0 or data length 8");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("w", AccessPassword);
		}
	}
	
	public int BT_Reader_GetIdleTime()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetIdleTime");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("0");
		}
	}
	
	/**
	 * Inclusive bounds from BTConsts. As in every typed setter, the range is checked before any
	 * state, so an out-of-range value is rejected even with Bluetooth off.
	 */
	public int BT_Reader_SetIdleTime(int timeout)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetIdleTime");
		if(timeout > BTConsts.Reader_Config_IdleTime_Range.MAX || timeout < BTConsts.Reader_Config_IdleTime_Range.MIN)
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetIdleTime range error. range : 0 ~ 1000");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("0", Integer.toString(timeout));
		}
	}
	
	public int BT_Reader_GetDwellTime()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetDwellTime");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("j");
		}
	}
	
	/**
	 * Inclusive bounds from BTConsts.Reader_Config_DwellTime_Range; the value is sent as a decimal
	 * string.
	 */
	public int BT_Reader_SetDwellTime(int timeout)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetDwellTime");
		if(timeout > BTConsts.Reader_Config_DwellTime_Range.MAX || timeout < BTConsts.Reader_Config_DwellTime_Range.MIN)
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetDwellTime range error. range : 100 ~ 400");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("j", Integer.toString(timeout));
		}
	}
	
	public int BT_Reader_GetLinkProfile()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetLinkProfile");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("L");
		}
	}
	
	/**
	 * This setter and the session, select-bank, toggle, select-action and hopping setters use
	 * literal inclusive bounds instead of BTConsts ranges.
	 */
	public int BT_Reader_SetLinkProfile(int profile)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetLinkProfile");
		if((profile > 3 || profile < 0))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetLinkProfile range error. range : 0 ~ 3");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("L", Integer.toString(profile));
		}
	}
	
	public int BT_Reader_GetSession()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetSession");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("s");
		}
	}
	
	public int BT_Reader_SetSession(int Session)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetSession");
		if((Session > 3 || Session < 0))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetSession range error. range : 0 ~ 3");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("s", Integer.toString(Session));
		}
	}
	
	public int BT_Reader_GetToggleTarget()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetToggleTarget");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("B");
		}
	}
	
	public int BT_Reader_SetToggleTarget(int Toggle)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetToggleTarget");
		if((Toggle > 1 || Toggle < 0))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetToggleTarget range error. range : 0 ~ 1");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("B", Integer.toString(Toggle));
		}
	}
	
	public int BT_Reader_GetStartQValue()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetStartQValue");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("q");
		}
	}
	
	/**
	 * Each Q setter checks only its own range. Nothing here compares the start, minimum and
	 * maximum values with each other.
	 */
	public int BT_Reader_SetStartQValue(int StartQValue)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetStartQValue");
		if((StartQValue > BTConsts.Reader_Config_StartQ_Range.MAX || StartQValue < BTConsts.Reader_Config_StartQ_Range.MIN))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetStartQValue range error. range : 0 ~ 15");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("q", Integer.toString(StartQValue));
		}
	}
	
	public int BT_Reader_GetMinQValue()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetMinQValue");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("[");
		}
	}
	
	public int BT_Reader_SetMinQValue(int MinQValue)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetMinQValue");
		if((MinQValue > BTConsts.Reader_Config_MinQ_Range.MAX || MinQValue < BTConsts.Reader_Config_MinQ_Range.MIN))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetMinQValue range error. range : 0 ~ 15");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("[", Integer.toString(MinQValue));
		}
	}
	
	public int BT_Reader_GetMaxQValue()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetMaxQValue");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("]");
		}
	}
	
	public int BT_Reader_SetMaxQValue(int MaxQValue)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetMaxQValue");
		if((MaxQValue > BTConsts.Reader_Config_MaxQ_Range.MAX || MaxQValue < BTConsts.Reader_Config_MaxQ_Range.MIN))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetMaxQValue range error. range : 0 ~ 15");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("]", Integer.toString(MaxQValue));
		}
	}
	
	public int BT_Reader_GetSelectBank()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetSelectBank");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("9");
		}
	}
	
	public int BT_Reader_SetSelectBank(int Bank)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetSelectBank");
		if((Bank > 3 || Bank < 0))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetSelectBank range error. range : 0 ~ 3");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("9", Integer.toString(Bank));
		}
	}
	
	public int BT_Reader_GetSelectPtr()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetSelectPtr");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting(";");
		}
	}
	
	/**
	 * checkDataInt accepts any even number, including 0 and negatives such as -2. Odd values such
	 * as 7 or -3 give -3 because their remainder is nonzero.
	 */
	public int BT_Reader_SetSelectPtr(int SelectPtr)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetSelectPtr");
		if(checkDataInt(SelectPtr) == -3)
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetSelectPtr value error. value : even number");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting(";", Integer.toString(SelectPtr));
		}
	}
	
	public int BT_Reader_GetSelectAction()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetSelectAction");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("8");
		}
	}
	
	public int BT_Reader_SetSelectAction(int Action)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetSelectAction");
		if((Action > 1 || Action < 0))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetSelectAction range error. range : 0 ~ 1");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("8", Integer.toString(Action));
		}
	}
	

	public int BT_Reader_GetHoppingMode()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetHoppingMode");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("o");
		}
	}

	public int BT_Reader_SetHoppingMode(int HoppingMode)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetHoppingMode");
		if((HoppingMode > 1 || HoppingMode < 0))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetHoppingMode range error. range : 0 ~ 1");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("o", Integer.toString(HoppingMode));
		}
	}

	public int BT_Reader_GetChannelNumber()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetChannelNumber");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("n");
		}
	}
	
	/**
	 * Inclusive bounds from BTConsts.Reader_Config_ChannelNumber_Range.
	 */
	public int BT_Reader_SetChannelNumber(int CHNumber)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetChannelNumber");
		if((CHNumber > BTConsts.Reader_Config_ChannelNumber_Range.MAX || CHNumber < BTConsts.Reader_Config_ChannelNumber_Range.MIN))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetChannelNumber range error. range : 0 ~ 49");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("n", Integer.toString(CHNumber));
		}
	}
	
	public int BT_Reader_GetUniqueTagMode()
	{
		BTLogs.log(3, D, TAG, "BT_Reader_GetUniqueTagMode");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_GetSetting("u");
		}
	}
	
	public int BT_Reader_SetUniqueTagMode(int mode)
	{
		BTLogs.log(3, D, TAG, "BT_Reader_SetUniqueTagMode");
		if((mode > BTConsts.Reader_Config_UniqueTagMode_Range.MAX || mode < BTConsts.Reader_Config_UniqueTagMode_Range.MIN))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Reader_SetUniqueTagMode range error. range : 0 ~ 2");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.reader_SetSetting("u", Integer.toString(mode));
		}
	}
	
	
	/**
	 * Protected generic forms for barcode settings. The public barcode getters and setters below
	 * call mBt directly with fixed codes and do not go through these.
	 */
	protected int Barcode_GetSetting(String szConfigCode)
	{
		BTLogs.log(3, D, TAG, "Barcode_GetSetting");
		if(szConfigCode == null)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_GetSetting(szConfigCode);
		}
	}
	
	protected int Barcode_SetSetting(String szConfigCode, String szConfigData)
	{
		BTLogs.log(3, D, TAG, "Barcode_SetSetting");
		if(szConfigCode == null)
		{
			return -3;
		}
		else if(szConfigData == null)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_SetSetting(szConfigCode, szConfigData);
		}
	}
	
	/************Barcode mode 설정 *****************************/
	/**
	 * mode : 1 ~ 3
	 */
	public int BT_Barcode_GetMode()
	{
		BTLogs.log(3, D, TAG, "BT_Barcode_GetMode");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_GetSetting("m");
		}
	}
	
	/**
	 * The range here starts at 1, so 0 is rejected.
	 */
	public int BT_Barcode_SetMode(int mode)
	{
		BTLogs.log(3, D, TAG, "BT_Barcode_SetMode");
		if((mode > 3 || mode < 1))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Barcode_SetMode range error. range : 1 ~ 3");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_SetSetting("m", Integer.toString(mode));
		}
	}
	
	
	/*********SCM Report 설정**************************************/
	/**
	 * report : 1 ~ 3
	 */
	public int BT_Barcode_GetReport()
	{
		BTLogs.log(3, D, TAG, "BT_Barcode_GetReport");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_GetSetting("r");
		}
	}
	
	public int BT_Barcode_SetReport(int report)
	{
		BTLogs.log(3, D, TAG, "BT_Barcode_SetReport");
		if((report > 3 || report < 1))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Barcode_SetReport range error. range : 1 ~ 3");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_SetSetting("r", Integer.toString(report));
		}
	}
	
	
	/**************SCM Aim 설정****************************************/
	/**
	 * aim : 1 ~ 2
	 */
	public int BT_Barcode_GetAim()
	{
		BTLogs.log(3, D, TAG, "BT_Barcode_GetAim");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_GetSetting("c");
		}
	}
	
	public int BT_Barcode_SetAim(int aim)
	{
		BTLogs.log(3, D, TAG, "BT_Barcode_SetAim");
		if((aim > 2 || aim < 1))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Barcode_SetAim range error. range : 1 ~ 2");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_SetSetting("c", Integer.toString(aim));
		}
	}
	
	/*******SCM Image 해상도 설정***********************************/
	/**
	 * resolution : 1 ~ 3
	 */	
	public int BT_Barcode_GetImageResolution()
	{
		BTLogs.log(3, D, TAG, "BT_Barcode_GetImageResolution");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_GetSetting("q");
		}
	}
	
	public int BT_Barcode_SetImageResolution(int resolution)
	{
		BTLogs.log(3, D, TAG, "BT_Barcode_SetImageResolution");
		if((resolution > 3 || resolution < 1))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Barcode_SetImageResolution range error. range : 1 ~ 3");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.barcode_SetSetting("q", Integer.toString(resolution));
		}
	}

	
	//###########################################
	// below Shark Settings related method
	//###########################################
	protected int Shark_GetSetting(String szConfigCode)
	{
		// Protected generic forms for Shark settings, mirroring the barcode pair. The public Shark
		// methods call mBt directly.
		BTLogs.log(3, D, TAG, "Shark_GetSetting");
		if(szConfigCode == null)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_GetSetting(szConfigCode);
		}
	}
	
	protected int Shark_SetSetting(String szConfigCode, String szConfigData)
	{
		BTLogs.log(3, D, TAG, "Shark_SetSetting");
		if(szConfigCode == null)
		{
			return -3;
		}
		else if(szConfigData == null)
		{
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_SetSetting(szConfigCode, szConfigData);
		}
	}
	
	/**
	 * Uses shark_ClearData with a fixed code rather than a setting call.
	 */
	public int BT_Shark_ClearData()
	{
		BTLogs.log(3, D, TAG, "BT_Shark_ClearData");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_ClearData("c");
		}
	}
	
	/************Shark mode 설정 *****************************/
	/**
	 * mode : 1 ~ 2
	 */
	public int BT_Shark_GetMode()
	{
		BTLogs.log(3, D, TAG, "BT_Shark_GetMode");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_GetSetting("m");
		}
	}
	
	public int BT_Shark_SetMode(int mode)
	{
		BTLogs.log(3, D, TAG, "BT_Shark_SetMode");
		if((mode > 2 || mode < 1))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Shark_SetMode range error. range : 1 ~ 2");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_SetSetting("m", Integer.toString(mode));
		}
	}
	
	/***********option*************************************
	 *Shark Option 상태값 조회.
	 */
	public int BT_Shark_GetOption()
	{
		BTLogs.log(3, D, TAG, "BT_Shark_GetOption");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_GetSetting("o");
		}
	}
	
	/***********option*************************************
	 *Shark Option 설정, option : 1 ~ 5
	 */
	public int BT_Shark_SetOption(int option)
	{
		BTLogs.log(3, D, TAG, "BT_Shark_SetOption");
		if((option > 5 || option < 1))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Shark_SetOption range error. range : 1 ~ 5");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_SetSetting("o", Integer.toString(option));
		}
	}
	
	/********FirmWareVersion*********************************/
	/**
	 * Shark Firmware Version 확인용
	 */
	public int BT_Shark_GetFwVersion()
	{
		BTLogs.log(3, D, TAG, "BT_Shark_GetFwVersion");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_GetSetting("v");
		}
	}
	
	/**********BLE Name******************************************/
	/**
	 * Shark BLE Name 확인용
	 */
	public int BT_Shark_GetBleName()
	{
		BTLogs.log(3, D, TAG, "BT_Shark_GetBleName");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_GetSetting("b");
		}
	}
	
	/**
	 * Rejects null and names longer than 8 characters. An empty name passes and is sent as is.
	 */
	public int BT_Shark_SetBleName(String szBleName)
	{
		BTLogs.log(3, D, TAG, "BT_Shark_SetBleName");
		if(szBleName == null || szBleName.length() > 8)
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Shark_SetBleName value error. data length 1 ~ 8");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_SetSetting("b", szBleName);
		}
	}
	
	/**********BatteryPercent**********************************************/
	/**
	 * Shark BatteryPercentatge 확인
	 */
	public int BT_Shark_GetBatteryPercent()
	{
		BTLogs.log(3, D, TAG, "BT_Shark_GetBatteryPercent");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_GetSetting("p");
		}
	}
	
	/**********SleepWaitingTime**********************************************/
	/**
	 * Shark Sleep Waiting Time 확인용
	 */
	public int BT_Shark_GetSleepWaitingTime()
	{
		BTLogs.log(3, D, TAG, "BT_Shark_GetSleepWaitingTime");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_GetSetting("s");
		}
	}
	
	/**
	 * Only the lower bound from BTConsts.Shark_Config_SleepMode_Range is enforced, so any larger
	 * value is sent.
	 */
	public int BT_Shark_SetSleepWaitingTime(int sleepwaitingtime)
	{
		BTLogs.log(3, D, TAG, "BT_Shark_SetSleepWaitingTime");
		if(sleepwaitingtime < BTConsts.Shark_Config_SleepMode_Range.MIN)
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Shark_SetSleepWaitingTime range error. range : 300 ~ ");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_SetSetting("s", Integer.toString(sleepwaitingtime));
		}
	}
	
	/********Boot, Connect Path 설정*********************************/
	/**
	 * path : 1 ~ 3
	 */
	public int BT_Shark_GetPath()
	{
		BTLogs.log(3, D, TAG, "BT_Shark_GetPath");
		if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_GetSetting("l");
		}
	}
	
	public int BT_Shark_SetPath(int path)
	{
		BTLogs.log(3, D, TAG, "BT_Shark_SetPath");
		if((path > 3 || path < 1))
		{
			BTLogs.log(0, D_ERROR, TAG, "BT_Shark_SetPath range error. range : 1 ~ 3");
			return -3;
		}
		else if(BT_IsEnabled() == false)
		{
			return -4;
		}
		else if(isBTConnected() == false)
		{
			return -5;
		}
		else if(checkCondition() == false)
		{
			return -6;
		}
		else
		{
			return mBt.shark_SetSetting("l", Integer.toString(path));
		}
	}
	
	//###########################################
	// above Shark Settings related method
	//###########################################
	
	
	//###########################################
	// below Reader/Barcode Validation Check
	//###########################################
	private int checkMemoryType(int bank)
	{
		// Banks 0 to 3 return 0 and anything else returns -3, which callers compare against
		// directly.
		BTLogs.log(3, D, TAG, "checkMemoryType");
		if(bank > 3 || bank < 0)
		{
			BTLogs.log(0, D_ERROR, TAG, "checkMemoryType bank range error");
			return -3;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Allows 0 to 4; the int lock overload gives BTConsts.LockActionType.NO_CHANGE special
	 * treatment when packing.
	 */
	private int checkLockActionType(int actiontype)
	{
		BTLogs.log(3, D, TAG, "checkLockActionType");
		if(actiontype > 4 || actiontype < 0)
		{
			BTLogs.log(0, D_ERROR, TAG, "checkLockActionType range error");
			return -3;
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * A null mask means no mask and passes. Otherwise only an even length is required, so an empty
	 * mask and "3000" pass while "300" fails; the characters themselves are not checked.
	 */
	private int checkMask(String szMask)
	{
		BTLogs.log(3, D, TAG, "checkMask");
		if(szMask == null)
		{
			return 0;
		}
		else if(szMask.length()%2 != 0)
		{
			BTLogs.log(0, D_ERROR, TAG, "checkMask length error");
			return -3;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Requires a non-null string of exactly four characters.
	 */
	private int checkBitCheckMask(String szMask)
	{
		BTLogs.log(3, D, TAG, "checkBitCheckMask");
		if(szMask.length() != 4 )
		{
			BTLogs.log(0, D_ERROR, TAG, "checkBitCheckMask length error");
			return -3;
		}
		else
		{
			return 0;
		}
	}
	
	private int checkDataInt(int szData)
	{
		BTLogs.log(3, D, TAG, "checkDataInt");
		if(szData%2 != 0)
		{
			BTLogs.log(0, D_ERROR, TAG, "checkDataInt length error");
			return -3;
		}
		else
		{
			return 0;
		}
	}
	/**
	 * Requires non-null data of even length.
	 */
	private int checkData(String szData)
	{
		BTLogs.log(3, D, TAG, "checkData");
		if(szData.length()%2 != 0)
		{
			BTLogs.log(0, D_ERROR, TAG, "checkData length error");
			return -3;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Accepts a non-null string whose length is at most 1 or at least 8. There is no upper limit,
	 * so a 10-character string also passes.
	 */
	private int checkPassword(String password)
	{
		BTLogs.log(3, D, TAG, "checkPassword");
		if(password != null && (password.length() <= 1 || password.length() >= 8))
		{
			return 0;
		}
		else
		{
			BTLogs.log(0, D_ERROR, TAG, "password length error. Correct length = 8 or Correct string 0");
			return -3;
		}
	}
	
	/**
	 * Last link in each guard chain, giving -6. By this point BT_IsEnabled has already returned
	 * true, which needs a protocol object, so the -6 in practice comes from mIsReaderAvailable
	 * being false.
	 */
	private boolean checkCondition()
	{
		BTLogs.log(3, D, TAG, "checkCondition");
		if(isReaderAvailable() && isBTObjectAvailable())
			return true;
		else
			return false;
	}

	//###########################################
	// above Reader/Barcode Validation Check
	//###########################################

}
