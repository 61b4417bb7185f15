/*
 * Checks the command text that each reader, barcode and sled setting call sends, and how replies
 * reach the caller. Each test connects and registers a reply for one getter to see how it is
 * passed on. It then makes the remaining calls in one array: every call must return 0, and
 * assertCommands must then see their texts in the array's order.
 */
package co.kr.fennovo.btprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reader, barcode and sled settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ReaderTestBase {

	@Test
	public void readerSettings() {
		connect();
		sled.answer("IGp", "IGpV200");
		reader.BT_Reader_GetPower();
		assertEquals("GpV200", waitFor(BTConsts.Msg.MESSAGE_RFID, BTConsts.RFIDCmdMsg.READER_COMMAND).obj);
		assertCommands("IGp");

		// Array initializer elements are evaluated left to right, so the calls run, and their
		// texts reach the sled, in the order written.
		int[] results = {
				reader.BT_Reader_GetSetting("v"), reader.BT_Reader_SetSetting("p", "100"),
				reader.BT_Reader_SetPower(200), reader.BT_Reader_GetGlobalBand(), reader.BT_Reader_SetGlobalBand(26),
				reader.BT_Reader_GetAccessPassword(), reader.BT_Reader_SetAccessPassword("12345678"),
				reader.BT_Reader_GetIdleTime(), reader.BT_Reader_SetIdleTime(100),
				reader.BT_Reader_GetDwellTime(), reader.BT_Reader_SetDwellTime(200),
				reader.BT_Reader_GetLinkProfile(), reader.BT_Reader_SetLinkProfile(1),
				reader.BT_Reader_GetSession(), reader.BT_Reader_SetSession(2),
				reader.BT_Reader_GetToggleTarget(), reader.BT_Reader_SetToggleTarget(1),
				reader.BT_Reader_GetStartQValue(), reader.BT_Reader_SetStartQValue(4),
				reader.BT_Reader_GetMinQValue(), reader.BT_Reader_SetMinQValue(0),
				reader.BT_Reader_GetMaxQValue(), reader.BT_Reader_SetMaxQValue(15),
				reader.BT_Reader_GetSelectBank(), reader.BT_Reader_SetSelectBank(1),
				reader.BT_Reader_GetSelectPtr(), reader.BT_Reader_SetSelectPtr(32),
				reader.BT_Reader_GetSelectAction(), reader.BT_Reader_SetSelectAction(1),
				reader.BT_Reader_GetHoppingMode(), reader.BT_Reader_SetHoppingMode(1),
				reader.BT_Reader_GetChannelNumber(), reader.BT_Reader_SetChannelNumber(49),
				reader.BT_Reader_GetUniqueTagMode(), reader.BT_Reader_SetUniqueTagMode(2),
				reader.BT_Reader_SetDefaultSettings(), reader.BT_Reader_SaveSettings(), reader.BT_Reader_GetFwVersion() };
		// new int[n] is all zeros, so every call must have returned 0.
		assertArrayEquals(new int[results.length], results);
		// GetFwVersion sends IGv, the same text as GetSetting("v"); the select pointer uses ; and
		// the min and max Q values use [ and ]; SetDefaultSettings sends ISd and SaveSettings
		// sends ISa.
		assertCommands("IGv", "ISp 100", "ISp 200", "IGf", "ISf 26", "IGw", "ISw 12345678", "IG0", "IS0 100",
				"IGj", "ISj 200", "IGL", "ISL 1", "IGs", "ISs 2", "IGB", "ISB 1", "IGq", "ISq 4", "IG[", "IS[ 0",
				"IG]", "IS] 15", "IG9", "IS9 1", "IG;", "IS; 32", "IG8", "IS8 1", "IGo", "ISo 1", "IGn", "ISn 49",
				"IGu", "ISu 2", "ISd", "ISa", "IGv");

		// the protocol version is the library's own: nothing goes to the sled
		messages.clear();
		assertEquals(0, reader.BT_Reader_GetProtocolVersion());
		// Because messages was cleared, the first READER_COMMAND found here is the version's, not
		// the earlier power reply.
		assertEquals("GVV19021900", waitFor(BTConsts.Msg.MESSAGE_RFID, BTConsts.RFIDCmdMsg.READER_COMMAND).obj);
		reader.BT_Reader_GetPower();
		// Exactly IGp is expected here, which shows that the version call before it sent no
		// command.
		assertCommands("IGp");
	}

	@Test
	public void barcodeSettings() {
		connect();
		sled.answer("BGm", "BGmV2");
		reader.BT_Barcode_GetMode();
		Message m = waitFor(BTConsts.Msg.MESSAGE_BARCODE, BTConsts.BarcodeCmdMsg.BARCODE_COMMAND);
		// Barcode replies come as BARCODE_COMMAND with the leading B stripped.
		assertEquals("GmV2", m.obj);

		int[] results = { reader.BT_Barcode_SetMode(2), reader.BT_Barcode_GetReport(), reader.BT_Barcode_SetReport(3),
				reader.BT_Barcode_GetAim(), reader.BT_Barcode_SetAim(2),
				reader.BT_Barcode_GetImageResolution(), reader.BT_Barcode_SetImageResolution(1) };
		assertArrayEquals(new int[results.length], results);
		// Aim goes out as c, and image resolution as q.
		assertCommands("BGm", "BSm 2", "BGr", "BSr 3", "BGc", "BSc 2", "BGq", "BSq 1");
	}

	@Test
	public void sledSettings() {
		connect();
		sled.answer("SGp", "SGpV80");
		sled.answer("S0c", "S0cA");
		reader.BT_Shark_GetBatteryPercent();
		// Sled replies come as SHARK_COMMAND with the leading S stripped; the battery percent is
		// asked with SGp.
		assertEquals("GpV80", waitFor(BTConsts.Msg.MESSAGE_SHARK, BTConsts.SharkCmdMsg.SHARK_COMMAND).obj);
		reader.BT_Shark_ClearData();
		// The S0cA reply to ClearData is reported as a CLEAR message.
		waitFor(BTConsts.Msg.MESSAGE_SHARK, BTConsts.SharkCmdMsg.CLEAR);

		int[] results = { reader.BT_Shark_GetMode(), reader.BT_Shark_SetMode(1), reader.BT_Shark_GetOption(),
				reader.BT_Shark_SetOption(5), reader.BT_Shark_GetFwVersion(), reader.BT_Shark_GetBleName(),
				reader.BT_Shark_SetBleName("NAME"), reader.BT_Shark_GetSleepWaitingTime(),
				reader.BT_Shark_SetSleepWaitingTime(300), reader.BT_Shark_GetPath(), reader.BT_Shark_SetPath(3) };
		assertArrayEquals(new int[results.length], results);
		// The path setting goes out as l, the BLE name as b and the sleep waiting time as s.
		assertCommands("SGp", "S0c", "SGm", "SSm 1", "SGo", "SSo 5", "SGv", "SGb", "SSb NAME", "SGs", "SSs 300",
				"SGl", "SSl 3");
	}
}
