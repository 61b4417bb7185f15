/*
 * Runs tag and barcode commands on a connected reader and checks both sides: the command texts
 * SledReader receives, through assertCommands, and the caller messages that its registered replies
 * produce, through waitFor. Replies are registered before the call that triggers them, because
 * SledReader looks up a command's replies when that command arrives.
 */
package co.kr.fennovo.btprotocol;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inventory, tag memory, temperature sensor tags and barcode decode. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest extends ReaderTestBase {
	private static final int RFID = BTConsts.Msg.MESSAGE_RFID;

	@Test
	public void inventoryTagsAndStop() {
		connect();
		sled.answer("I0f", "I0fT3000E2001234");
		sled.answer("I03", "I03A");

		assertEquals(0, reader.BT_Reader_InventoryMultiple());
		assertCommands("I0f");
		// The INVENTORY message carries the reply text after its "I0fT" prefix.
		assertEquals("3000E2001234", waitFor(RFID, BTConsts.RFIDCmdMsg.INVENTORY).obj);

		// InventoryNone returns -1 and sends nothing, since the next assertCommands expects
		// exactly the four texts of the calls after it.
		assertEquals(-1, reader.BT_Reader_InventoryNone());
		reader.BT_Reader_InventorySingle();
		reader.BT_Reader_InventorySelection("ABCD");
		reader.BT_Reader_InventoryOneTag();
		reader.BT_Reader_InventoryNRead(1, 2, 6, "ABCD");
		assertCommands("I0", "I0f ABCD", "I0O", "I0i 1 2 6 ABCD");

		// Cleared so that the NONE message found below comes from the stop and not from anything
		// earlier.
		messages.clear();
		assertEquals(0, reader.BT_Reader_StopOperation());
		assertCommands("I03");
		assertEquals(RFID, waitFor(RFID, BTConsts.RFIDCmdMsg.NONE).what);
	}

	@Test
	public void tagMemory() {
		connect();
		sled.answer("I0w 3 0 1234 ABCD", "I0wC00");

		assertEquals(0, reader.BT_Reader_ReadMemory(1, 2, 6));
		assertEquals(0, reader.BT_Reader_ReadMemory(1, 2, 6, "ABCD"));
		assertEquals(0, reader.BT_Reader_WriteMemory(3, 0, "1234", "ABCD"));
		// Only this write has a registered reply, and its WRITE message carries the text after
		// "I0wC".
		assertEquals("00", waitFor(RFID, BTConsts.RFIDCmdMsg.WRITE).obj);
		assertEquals(0, reader.BT_Reader_WriteMemory(3, 0, "1234"));
		assertEquals(0, reader.BT_Reader_LockMemory(4, 1, 2, 4, 3));
		assertEquals(0, reader.BT_Reader_LockMemory(0, 0, 0, 0, 0, "ABCD"));
		assertEquals(0, reader.BT_Reader_LockMemory("0fff", "0aaa"));
		assertEquals(0, reader.BT_Reader_LockMemory("0fff", "0aaa", "ABCD"));
		assertEquals(0, reader.BT_Reader_KillMemory("12345678"));
		assertEquals(0, reader.BT_Reader_KillMemory("12345678", "ABCD"));
		// The expected lock texts fit two bits per argument, first argument highest: 0 to 3 set
		// mask bits 11 and that value as action bits, and 4 sets 00 in both. So 4,1,2,4,3 gives
		// mask 00 11 11 00 11 = 00f3 and action 00 01 10 00 11 = 0063, and five zeros give 03ff
		// and 0000.
		assertCommands("I0r 1 2 6", "I0r 1 2 6 ABCD", "I0w 3 0 1234 ABCD", "I0w 3 0 1234",
				"I0l 00f3 0063", "I0l 03ff 0000 ABCD", "I0l 0fff 0aaa", "I0l 0fff 0aaa ABCD",
				"I0k 12345678", "I0k 12345678 ABCD");
	}

	@Test
	public void temperatureSensorTags() {
		connect();
		sled.answer("I0t", "I0tT3000E28011");
		sled.answer("I0i 3 8 4 ABCD", "I0iT3000E280110000");

		reader.BT_Reader_Temperature_Sensor_Read();
		assertEquals("3000E28011", waitFor(RFID, BTConsts.RFIDCmdMsg.TEMPERATURE_SENSOR).obj);
		reader.BT_Reader_Temperature_Sensor_Calibration_Read("ABCD");
		// Calibration_Read sends the same "I0i" form as InventoryNRead(3, 8, 4, "ABCD"), and the
		// text after "I0iT" becomes the TEMPERATURE_CAL message.
		assertEquals("3000E280110000", waitFor(RFID, BTConsts.RFIDCmdMsg.TEMPERATURE_CAL).obj);
		assertCommands("I0t", "I0i 3 8 4 ABCD");

		// Calibration words 0000 1F47 D07D 1770: code1 = 0x1F47 >> 4 = 500, temp1 = (7 << 7) |
		// (0xD07D >> 9) = 896 + 104 = 1000, code2 = ((0xD07D & 0x1FF) << 3) | (0x1770 >> 13) =
		// 125 << 3 = 1000, temp2 = (0x1770 >> 2) & 0x7FF = 1500. Sensor code 0x04B0 = 1200:
		// (1500 - 1000) * (1200 - 500) / (1000 - 500) + 1000 = 1700; (1700 - 800) / 10 = 90.0.
		assertEquals(90.0, reader.BT_Reader_Make_Temperature_Calculation("04B0", "00001F47D07D1770"), 0);
		// code1 1000, temp1 1050, code2 2000, temp2 1300 and sensor code 0x05DC = 1500: a code span
		// that the temperature span does not divide, 250 * 500 / 1000 + 1050 = 1175, so 37.5.
		assertEquals(37.5, reader.BT_Reader_Make_Temperature_Calculation("05DC", "00003E8834FA1450"), 0);
		// With the first calibration words and sensor code 0x03E7 (999), the expected result is
		// -1000.0, not a value from the interpolation shown above.
		assertEquals(-1000.0, reader.BT_Reader_Make_Temperature_Calculation("03E7", "00001F47D07D1770"), 0);
	}

	@Test
	public void barcodeDecode() {
		connect();
		sled.answer("B0f", "B0fBTEXT");

		assertEquals(0, reader.BT_Barcode_StartDecode());
		assertCommands("B0f");
		Message m = waitFor(BTConsts.Msg.MESSAGE_BARCODE, BTConsts.BarcodeCmdMsg.STARTDECODE);
		// The STARTDECODE message carries the reply after its "B0fB" prefix.
		assertEquals("TEXT", m.obj);
	}
}
