/*
 * Package-private constants for the Bluetooth protocol layer, extending BTConsts so code in this
 * package reaches both the public and the internal values through one class. It holds packet
 * sizes, the protocol version string, RS_* result-state flags, message codes, and nested classes
 * of one-character string codes for acknowledgements, commands and configuration items. The RS_*
 * values are mostly single bits combined with bitwise OR into group masks. Nothing here has state
 * or behaviour; the values only matter where other code compares or concatenates them.
 */
package co.kr.fennovo.btprotocol;

/* Command Type, Ack Type Const Value */
class BTConstants extends BTConsts {
    /*  Packet Constant */
    protected static final int BIT_PER_BYTE = 0x08;
    protected static final int PACKET_HEADER_SIZE = 0x01;
    protected static final int PACKET_CHECKSUM_SIZE = 0x02;
    protected static final int PACKET_PROTOCOL_SIZE = 0x03;
    protected static final int PACKET_COMMON_SIZE = 0x08;

    /* Protocol Version */
    protected static final String PROTOCOL_VERSION = "GVV19021900";

    /* Responze State Flag for Receive Response   */
    protected static final int RS_NONE = 0x00;

    /* RFID Result State */
    protected static final int RS_INVENTORY = 0x010;
    protected static final int RS_READ = 0x020;
    protected static final int RS_WRITE = 0x040;
    protected static final int RS_LOCK = 0x080;
    protected static final int RS_KILL = 0x100;
    protected static final int RS_TEMP_CAL_DATA = 0x200;
    protected static final int RS_TEMP_SENSOR = 0x400;
    /**
     * 0x120 is RS_KILL (0x100) plus RS_READ (0x020), so when this value is set, (state & RS_READ)
     * != 0 and (state & RS_KILL) != 0 both hold as well.
     */
    protected static final int RS_BARCODEDECODE = 0x120;
    protected static final int RS_READER_COMMAND = 0x1000;
    protected static final int RS_BARCODE_COMMAND = 0x2000;
    protected static final int RS_SHARK_COMMAND = 0x4000;

    /**
     * Trigger, stop and exit flags use bits from 0x400000 up, above every RFID, command and
     * connection bit in this class.
     */
    protected static final int RS_TRIGGER_PRESSED = 0x400000;
    protected static final int RS_TRIGGER_RELEASED = 0x800000;
    protected static final int RS_STOP = 0x2000000;
    protected static final int RS_EXIT = 0x10000000;

    /**
     * Each connection value adds bit 0x010000 to a low bit: RS_CONNECT (0x010010) carries the
     * RS_INVENTORY bit, RS_DISCONNECT the RS_READ bit and RS_NOT_CONNECTED the RS_WRITE bit, so a
     * single-bit mask test cannot tell them apart from those flags.
     */
    protected static final int RS_CONNECT = 0x010010; // BT
    protected static final int RS_DISCONNECT = 0x010020; // BT
    /**
     * 0x010030 equals RS_CONNECT | RS_DISCONNECT.
     */
    protected static final int RS_CONNECT_STATE = 0x010030;
    protected static final int RS_NOT_CONNECTED = 0x010040; // BT

    /**
     * 0x020 | 0x040 | 0x080 | 0x100 = 0x1E0, so one AND detects any tag access result.
     */
    protected static final int RS_ACCESS = RS_READ | RS_WRITE | RS_LOCK | RS_KILL;
    protected static final int RS_ALL = 46168048;
    /**
     * 0x010010 | 0x010020 | 0x010040 = 0x010070, which also contains every bit of
     * RS_CONNECT_STATE.
     */
    protected static final int RS_CONNECTION = RS_CONNECT | RS_DISCONNECT | RS_NOT_CONNECTED;

    /* CMD , Result State / BT Connection Result */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_CONNECTION_ESTABLISHED = 4;
    public static final int MESSAGE_LOST_CONNECTION = 5;
    public static final int MESSAGE_CONNECTION_FAILED = 6;
    public static final int MESSAGE_DISCONNECTED = 7;

    /**
     * These keys differ from BTConsts.BT_BUNDLE_NAME_KEY and BT_BUNDLE_ADDR_KEY, which
     * BTEventReceiver uses for a found device's name and address.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDR = "device_addr";

    /* Inventory Type */
    protected static class Reader_InventoryType {
        public static final short None = 0x00;
        public static final short MULTIPLE = 0x01;
        public static final short SINGLE = 0x02;
        public static final short SELECTION = 0x03;
        public static final short ONETAG = 0x04;
        public static final short INVENTORYNREAD = 0x05;
        public static final short CARRIERWAVE = 0x06;
        public static final short TEMPERATURE_SENSOR = 0x07;
        public static final short TEMPERATURE_CAL_DATA = 0x08;
    }

    protected static class DeviceType {
        public static final String IDRO900MI = "I";
        public static final String BARCODE = "B";
        public static final String SHARK = "S";
    }

    /* Ack Type */
    protected static class AckType {
        public static final String ACK = "A";
        public static final String GUN = "t";

    }

    /* Ack Cmd Type */
    protected static class AckCmdType {
        public static final String STOP = "3";
        public static final String SCAN = "f";

        /* Barcode Mode*/
        public static final String SNAPSHOT = "s";
        public static final String SNAPSHOT_IMAGE_N_CLEAR = "c";

        /* Tag Encoding Mode*/
        public static final String ENCODING = "e";
        public static final String ENCODING_WRITE = "w";
    }

    /* Command Type */
    protected static class CommandType {
        /**
         * MAIN is the digit "0", the same string as Reader_ConfigType.IDLETIME.
         */
        public static final String MAIN = "0";
        public static final String Engineer = "E";
        public static final String SetConfig = "S";
        public static final String GetConfig = "G";
    }

    /* Main Command Type */
    protected static class MainCommandType {
        /**
         * INVENTORY and STARTDECODE are both "f", as are AckCmdType.SCAN and
         * Reader_ConfigType.GLOBALBAND. A code letter is not unique on its own, so any lookup
         * keyed by the letter alone would collide.
         */
        public static final String INVENTORY = "f";
        public static final String READ = "r";
        public static final String WRITE = "w";
        public static final String LOCK = "l";
        public static final String KILL = "k";
        public static final String STARTDECODE = "f";
        public static final String ONETAG = "O";
        public static final String INVENTORY_N_READ = "i";
        public static final String TEMPERATURE_SENSOR_TAG = "t";
    }

    /* Reader Config Type */
    protected static class Reader_ConfigType {
        /**
         * Setting codes include digits and punctuation ("0", "8", "9", "[", "]", ";"), and case
         * matters: "v" and "V", "s" and "S" are different codes.
         */
        public static final String PROTOCOLVERSION = "V";
        public static final String READERFWVERSION = "v";
        public static final String DEFAULT = "d";
        public static final String SAVE = "a";
        public static final String GLOBALBAND = "f";
        public static final String LINKPROFILE = "L";
        public static final String POWER = "p";
        public static final String IDLETIME = "0";
        public static final String DWELLTIME = "j";
        public static final String STARTQ = "q";
        public static final String MINQ = "[";
        public static final String MAXQ = "]";
        public static final String SESSION = "s";
        public static final String TOGGLETARGET = "B";
        public static final String SELECTACTION = "8";
        public static final String SELECTBANK = "9";
        public static final String SELECTPTR = ";";
        public static final String ACCESSPASSWORD = "w";
        public static final String HOPPINGMODE = "o";
        public static final String CHANNELNUMBER = "n";
        public static final String UNIQUETAGMODE = "u";
    }

    /* Barcode Config Type */
    protected static class Barcode_ConfigType {
        /**
         * MODE is "m" here and in Shark_ConfigType, so the letter alone does not say which device
         * a setting is for.
         */
        public static final String MODE = "m";
        public static final String REPORT = "r";
        public static final String AIM = "c";
        public static final String IMAGERESOLUTION = "q";
    }

    /* Shark Config Type */
    protected static class Shark_ConfigType {
        public static final String CLEARDATA = "c";
        public static final String MODE = "m";
        public static final String OPTION = "o";
        public static final String SHARKFWVERSION = "v";
        public static final String BLENAME = "b";
        public static final String BATTERYPERCENT = "p";
        public static final String SLEEPWAITINGTIME = "s";
        public static final String PATH = "l";
    }
}
