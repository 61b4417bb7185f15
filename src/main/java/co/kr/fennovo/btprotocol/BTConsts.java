/*
 * Public constants of the Bluetooth module, grouped into nested classes of ints by topic: message
 * and connection-state codes, command message codes for RFID, barcode and Shark replies, result
 * codes, adapter states, and the allowed values or bounds for reader, barcode and Shark settings.
 * Some result classes are derived from ReaderResult.SUCCESS and from each other by inheritance, so
 * a subclass exposes its parent's codes as well as its own. The same number often means different
 * things in different classes, so a value only has meaning together with the class it came from.
 */
package co.kr.fennovo.btprotocol;

/**
 * Contains public consts of the BT module.
 *
 */
public class BTConsts {
    /*  RFID Result Success Flag   */
    public static final boolean RF_OPEN_SUCCESS = true;
    public static final boolean RF_OPEN_FAIL = false;

    /*  Password Length */
    public static final int KILL_PASSWORD_LENGTH = 8;
    public static final int LOCK_PASSWORD_LENGTH = 8;
    public static final int ACCESS_PASSWORD_LENGTH = 8;
    public static final int LOCK_MASK_LENGTH = 4;
    public static final int LOCK_ACTION_LENGTH = 4;

    public static final String BT_BUNDLE_NAME_KEY = "name";
    public static final String BT_BUNDLE_ADDR_KEY = "addr";

    /**
     * -1 is also ConnectionState.STATE_ERROR, ReaderResult.OTHER_ERROR and
     * BTCommonResult.OTHER_ERROR, so the value alone does not tell which group a -1 came from.
     */
    public static final int SHARK_STATE_ERROR = -1;

	/* 	Shark Mode Type	*/
    public static class SharkModeType {
        /**
         * SharkModeType counts from 0 (RFID 0, BARCODE 1) while Shark_Config_Mode counts from 1
         * (RFID 1, BARCODE 2), so a value from one is off by one when used as the other.
         */
        public static final int RFID = 0;
        public static final int BARCODE = 1;
    }

	/* 	Msg Type	*/
    public static class Msg {
        /**
         * Msg codes run 1 to 7 with 4 unassigned.
         */
        public static final int MESSAGE_CONNECTION = 1;
        public static final int MESSAGE_DEVICE_NAME = 2;
        public static final int MESSAGE_TOAST = 3;
        public static final int MESSAGE_RFID = 5;
        public static final int MESSAGE_BARCODE = 6;
        public static final int MESSAGE_SHARK = 7;
    }

    /*  Connection State Message Type */
    public static class ConnectionState {
        /**
         * STATE_ACTION_STATE_CHANGED_OFF (10) and _ON (12) equal BTState.STATE_OFF and STATE_ON;
         * the STATE_BT_* codes from 19 to 28 run with no gaps.
         */
        public static final int STATE_ERROR = -1;
        public static final int STATE_NONE = 0;
        public static final int STATE_IDLE = 1;
        public static final int STATE_SCANNING = 2;
        public static final int STATE = 3;
        public static final int STATE_ACTION_STATE_CHANGED_OFF = 10;
        public static final int STATE_ACTION_STATE_CHANGED_ON = 12;
        public static final int STATE_CONNECTING = 13;
        public static final int STATE_CONNECTED = 16;
        public static final int STATE_DISCONNECT = 17;
        public static final int STATE_NOT_CONNECTED = 18;
        public static final int STATE_BT_CONNECTION_LOST = 19;
        public static final int STATE_BT_CONNECTION_ESTABLISHED = 20;
        public static final int STATE_BT_CONNECTION_STATE_CHANGED = 21;
        public static final int STATE_BT_DEVICE_FOUND = 22;
        public static final int STATE_BT_BOND_STATE_CHAGNED = 23;
        public static final int STATE_BT_PAIRING_REQUEST = 24;
        public static final int STATE_BT_DISCOVERY_STARTED = 25;
        public static final int STATE_BT_DISCOVERY_FINISHED = 26;
        public static final int STATE_BT_STATE_CHANGED = 27;
        public static final int STATE_BT_PAIRED_DEVICE = 28;
    }

    /*  Recieve RFID Command Message */
    public static class RFIDCmdMsg {
        /**
         * The three command message classes overlap: 0x0a is READER_COMMAND, BARCODE_COMMAND and
         * SHARK_COMMAND, and 0x0b is TRIGGER_PRESSED in two classes but CLEAR in SharkCmdMsg.
         */
        public static final int NONE = 0x00;
        public static final int INVENTORY = 0x05;
        public static final int READ = 0x06;
        public static final int WRITE = 0x07;
        public static final int LOCK = 0x08;
        public static final int KILL = 0x09;
        public static final int READER_COMMAND = 0x0a;
        public static final int TRIGGER_PRESSED = 0x0b;
        public static final int RESPONSE_CODE = 0x14;
        public static final int TEMPERATURE_CAL = 0x15;
        public static final int TEMPERATURE_SENSOR = 0x16;
    }

    /*  Recieve Barcode Command Message */
    public static class BarcodeCmdMsg {
        public static final int NONE = 0x00;
        public static final int STARTDECODE = 0x04;
        public static final int BARCODE_COMMAND = 0x0a;
        public static final int TRIGGER_PRESSED = 0x0b;
    }

    /*  Recieve Shark Path Command Message */
    public static class SharkCmdMsg {
        public static final int NONE = 0x00;
        public static final int SHARK_COMMAND = 0x0a;
        public static final int CLEAR = 0x0b;
    }


    /*  Reader Result State */
    public static class ReaderResult {
        /**
         * Negative codes -6 to -1, zero for success and positive codes 2, 3, 4 and 32;
         * ACCESS_TIMEOUT is +32 here but -32 in BTCommonResult.
         */
        public static final int READER_OR_SHARK_STATUS_ERROR = -6;
        public static final int SHARK_NOT_CONNECTED = -5;
        public static final int BLUETOOTH_NOT_ENABLED = -4;
        public static final int ARGUMENT_ERROR = -3;
        public static final int ALREADY_OPENED = -2;
        public static final int OTHER_ERROR = -1;

        public static final int SUCCESS = 0;
        public static final int UNDEFINED = 2;
        public static final int MEMORY_OVERRUN = 3;
        public static final int MEMORY_LOCKED = 4;
        public static final int ACCESS_TIMEOUT = 32;
    }

    /*  Common BT Connection State */
    public static class BTCommonResult {
        /**
         * Each code is an offset from ReaderResult.SUCCESS (0), giving -32, -9, -8, -7, -3 and,
         * for OTHER_ERROR, 0 + (-1) = -1; ARGUMENT_ERROR and OTHER_ERROR thus equal their
         * ReaderResult counterparts while ACCESS_TIMEOUT has the opposite sign.
         */
        public static final int ACCESS_TIMEOUT = ReaderResult.SUCCESS - 32;
        public static final int ALREADY_CONNECTING = ReaderResult.SUCCESS - 9;
        public static final int ALREADY_CONNECTED = ReaderResult.SUCCESS - 8;
        public static final int ALREADY_DISCONNECTED = ReaderResult.SUCCESS - 7;
        public static final int ARGUMENT_ERROR = ReaderResult.SUCCESS - 3;
        public static final int OTHER_ERROR = ReaderResult.SUCCESS + ReaderResult.OTHER_ERROR;
    }

    /*  BT Connection State */
    public static class BTResult extends BTCommonResult {
        /**
         * BTResult inherits every BTCommonResult code and adds 0 - 40 = -40 and SUCCESS = 0, so
         * BTResult.ACCESS_TIMEOUT also resolves to -32.
         */
        public static final int BT_NOT_ENABLE_STATE = ReaderResult.SUCCESS - 40;
        public static final int SUCCESS = ReaderResult.SUCCESS;
    }

    /*  BT State */
    public static class BTState {
        /**
         * Values 10 to 13 match Android's BluetoothAdapter.STATE_OFF, STATE_TURNING_ON, STATE_ON
         * and STATE_TURNING_OFF, so the adapter state BTEventReceiver forwards from EXTRA_STATE
         * compares directly with them.
         */
        public static final int STATE_OFF = 10;
        public static final int STATE_TURNING_ON = 11;
        public static final int STATE_ON = 12;
        public static final int STATE_TURNING_OFF = 13;
    }

    /*  BT Connection State */
    public static class BTConnectState extends BTCommonResult {
        /**
         * Through BTCommonResult this class also exposes -32, -9, -8, -7, -3 and -1, none of which
         * collide with the states 0, 1 and 2.
         */
        public static final int NONE = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
    }

    public static class Reader_Config_Bank {
        public static final int RESERVED = 0;
        public static final int EPC = 1;
        public static final int TID = 2;
        public static final int USER = 3;
    }

    public static class LockActionType {
        /**
         * NO_CHANGE (4) lies after the four lock actions 0 to 3, so a bound of 0 to 3 would
         * exclude it.
         */
        public static final int ACCESSIBLE = 0;
        public static final int ALWAYS_ACCESSIBLE = 1;
        public static final int SECURED_ACCESSIBLE = 2;
        public static final int ALWAYS_NOT_ACCESSIBLE = 3;
        public static final int NO_CHANGE = 4;
    }

    public static class Reader_Config_Power_Range {
        public static final int MIN = 50;
        public static final int MAX = 300;
    }

    public static class Reader_Config_GlobalBand {
        /**
         * Band codes run 0 to 22 and then jump to PERU = 26, so 23 to 25 have no name; stepping
         * from KOREA to PERU meets those three unnamed codes.
         */
        public static final int KOREA = 0;

        public static final int EU = 1;
        public static final int NORTHAMERICA = 2;
        public static final int CHINA = 3;

        public static final int TAIWAN = 4;
        public static final int BRAZIL = 5;
        public static final int MALAYSIA = 6;
        public static final int HONGKONG = 7;

        public static final int JAPAN_1W = 8;
        public static final int JAPAN_250mW = 9;
        public static final int INDIA = 10;
        public static final int INDONESIA = 11;
        public static final int JAPAN_125mW = 12;

        public static final int ISRAEL = 13;
        public static final int AUSTRALIA = 14;
        public static final int NEWZEALAND = 15;
        public static final int PHILIPPINES = 16;
        public static final int SINGAPORE = 17;
        public static final int THAILAND = 18;
        public static final int URUGUAY = 19;
        public static final int VIETNAM = 20;
        public static final int SOUTHAFRICA = 21;
        public static final int MOROCCO = 22;
        public static final int PERU = 26;
    }

    public static class Reader_Config_IdleTime_Range {
        public static final int MIN = 0;
        public static final int MAX = 1000;
    }

    public static class Reader_Config_DwellTime_Range {
        public static final int MIN = 100;
        public static final int MAX = 400;
    }

    public static class Reader_Config_LinkProfile {
        public static final int L0_DSB_ASK_1 = 0;
        public static final int L1_PR_ASK_1 = 1;
        public static final int L2_PR_ASK_2 = 2;
        public static final int L3_DSB_ASK_2 = 3;
    }

    public static class Reader_Config_Session {
        public static final int S0 = 0;
        public static final int S1 = 1;
        public static final int S2 = 2;
        public static final int S3 = 3;
    }

    public static class Reader_Config_ToggleTarget {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    /**
     * StartQ, MinQ and MaxQ share the same bounds, 0 and 15.
     */
    public static class Reader_Config_StartQ_Range {
        public static final int MIN = 0;
        public static final int MAX = 15;
    }

    public static class Reader_Config_MinQ_Range {
        public static final int MIN = 0;
        public static final int MAX = 15;
    }

    public static class Reader_Config_MaxQ_Range {
        public static final int MIN = 0;
        public static final int MAX = 15;
    }

    public static class Reader_Config_Action {
        public static final int MATCHING = 0;
        public static final int NON_MATCHING = 1;
    }

    public static class Reader_Config_Hopping {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    /**
     * Bounds 0 and 49 give fifty channel numbers if both ends are included.
     */
    public static class Reader_Config_ChannelNumber_Range {
        public static final int MIN = 0;
        public static final int MAX = 49;
    }

    public static class Reader_Config_UniqueTagMode_Range {
        public static final int MIN = 0;
        public static final int MAX = 2;
    }

    public static class Barcode_Config_Mode {
        /**
         * Barcode and Shark setting values start at 1, while the Reader_Config_* value classes
         * above start at 0.
         */
        public static final int NORMAL = 1;
        public static final int SNAPSHOT = 2;
        public static final int TAGENCODING = 3;
    }

    public static class Barcode_Config_Report {
        public static final int SINGLE = 1;
        public static final int MULTIPLE = 2;
        public static final int CONTINUOUS = 3;
    }

    public static class Barcode_Config_Aim {
        public static final int AUTO = 1;
        public static final int CENTER = 2;
    }

    public static class Barcode_Config_ImageResolution {
        public static final int LOW = 1;
        public static final int MID = 2;
        public static final int HIGH = 3;
    }

    public static class Shark_Config_Mode {
        public static final int RFID = 1;
        public static final int BARCODE = 2;
    }

    public static class Shark_Config_Option {
        public static final int VOL_MAX_VIB_OFF = 1;
        public static final int VOL_MID_VIB_OFF = 2;
        public static final int VOL_MIN_VIB_OFF = 3;
        public static final int VOL_OFF_VIB_ON = 4;
        public static final int VOL_OFF_VIB_OFF = 5;
    }

    public static class Shark_Config_SleepMode_Range {
        public static final int MIN = 300;
        public static final int MAX = 900000;
    }

    public static class Shark_Config_Path {
        public static final int BLE = 1;
        public static final int HID = 2;
        public static final int USB = 3;
    }
}
