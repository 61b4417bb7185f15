/*
 * Pins the checks each reader call makes before it sends anything, and how incoming bytes are
 * framed and parsed. The check tests never connect, so SHARK_NOT_CONNECTED shows that an argument
 * passed its check and ARGUMENT_ERROR shows that it did not. The framing tests connect and write
 * raw bytes with SledReader.send, which reach the reader's parser directly.
 */
package co.kr.fennovo.btprotocol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sled.SledReader;

/** The rules that the reader's calls rest on: argument checks, their order, framing and reply parsing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends ReaderTestBase {
	private static final int BAD = BTConsts.ReaderResult.ARGUMENT_ERROR;
	private static final int OFF = BTConsts.ReaderResult.BLUETOOTH_NOT_ENABLED;
	private static final int NOT_CONNECTED = BTConsts.ReaderResult.SHARK_NOT_CONNECTED;

	@Test
	public void checksComeInOrder() {
		open();
		reader.BT_Disable();
		// With Bluetooth off, 49 is still refused as an argument, while 50 passes and gets
		// BLUETOOTH_NOT_ENABLED: the argument check runs before the enabled check.
		assertEquals(BAD, reader.BT_Reader_SetPower(49));
		assertEquals(OFF, reader.BT_Reader_SetPower(50));
		assertEquals(OFF, reader.BT_Reader_GetPower());
		assertEquals(BTConsts.BTResult.BT_NOT_ENABLE_STATE, reader.BT_Connect(SledReader.ADDRESS));
		assertEquals(BTConsts.BTResult.BT_NOT_ENABLE_STATE, reader.BT_Disconnect());
		reader.BT_Enable();
		assertEquals(NOT_CONNECTED, reader.BT_Reader_SetPower(50));
		// A null address returns BT_NOT_ENABLE_STATE here even with the adapter enabled.
		assertEquals(BTConsts.BTResult.BT_NOT_ENABLE_STATE, reader.BT_Connect(null));
	}

	/** On but not connected, a value in range gets as far as -5 and one out of range stops at -3. */
	@Test
	public void settingRangesAtTheirEdges() {
		open();
		edges(reader::BT_Reader_SetPower, 50, 300);
		edges(reader::BT_Reader_SetGlobalBand, 0, 22);
		// SetGlobalBand accepts 0..22 and also 26 alone. These two calls accept 22 and 26 and
		// refuse 23, 25 and 27; 24 is not tried.
		edges(reader::BT_Reader_SetGlobalBand, 26, 26);
		edges(reader::BT_Reader_SetIdleTime, 0, 1000);
		edges(reader::BT_Reader_SetDwellTime, 100, 400);
		edges(reader::BT_Reader_SetLinkProfile, 0, 3);
		edges(reader::BT_Reader_SetSession, 0, 3);
		edges(reader::BT_Reader_SetToggleTarget, 0, 1);
		edges(reader::BT_Reader_SetStartQValue, 0, 15);
		edges(reader::BT_Reader_SetMinQValue, 0, 15);
		edges(reader::BT_Reader_SetMaxQValue, 0, 15);
		edges(reader::BT_Reader_SetSelectBank, 0, 3);
		edges(reader::BT_Reader_SetSelectAction, 0, 1);
		edges(reader::BT_Reader_SetHoppingMode, 0, 1);
		edges(reader::BT_Reader_SetChannelNumber, 0, 49);
		edges(reader::BT_Reader_SetUniqueTagMode, 0, 2);
		edges(reader::BT_Barcode_SetMode, 1, 3);
		edges(reader::BT_Barcode_SetReport, 1, 3);
		edges(reader::BT_Barcode_SetAim, 1, 2);
		edges(reader::BT_Barcode_SetImageResolution, 1, 3);
		edges(reader::BT_Shark_SetMode, 1, 2);
		edges(reader::BT_Shark_SetOption, 1, 5);
		edges(reader::BT_Shark_SetPath, 1, 3);
		// Only a lower bound of 300 is checked for the sleep waiting time.
		assertEquals(BAD, reader.BT_Shark_SetSleepWaitingTime(299));
		assertEquals(NOT_CONNECTED, reader.BT_Shark_SetSleepWaitingTime(300));
		// A BLE name that is null or nine characters long is refused, while eight characters pass.
		assertEquals(BAD, reader.BT_Shark_SetBleName("NINECHARS"));
		assertEquals(BAD, reader.BT_Shark_SetBleName(null));
		assertEquals(NOT_CONNECTED, reader.BT_Shark_SetBleName("EIGHTCHR"));
	}

	@Test
	public void masksDataPointersLocksAndPasswords() {
		open();
		assertEquals(BAD, reader.BT_Reader_ReadMemory(1, 2, 6, "ABC"));
		// An empty mask passes the check, but a three-character one does not.
		assertEquals(NOT_CONNECTED, reader.BT_Reader_ReadMemory(1, 2, 6, ""));
		assertEquals(BAD, reader.BT_Reader_ReadMemory(4, 2, 6));
		assertEquals(BAD, reader.BT_Reader_InventoryNRead(1, 2, 6, "ABC"));
		assertEquals(BAD, reader.BT_Reader_Temperature_Sensor_Calibration_Read("ABC"));
		assertEquals(BAD, reader.BT_Reader_WriteMemory(3, 0, "123"));
		assertEquals(NOT_CONNECTED, reader.BT_Reader_WriteMemory(3, 0, "1234"));
		assertEquals(BAD, reader.BT_Reader_SetSelectPtr(33));
		assertEquals(NOT_CONNECTED, reader.BT_Reader_SetSelectPtr(32));
		assertEquals(BAD, reader.BT_Reader_LockMemory(5, 0, 0, 0, 0));
		assertEquals(BAD, reader.BT_Reader_LockMemory(0, 0, 0, 0, -1));
		assertEquals(NOT_CONNECTED, reader.BT_Reader_LockMemory(4, 4, 4, 4, 4));
		assertEquals(BAD, reader.BT_Reader_LockMemory("0ff", "0063"));
		assertEquals(BAD, reader.BT_Reader_LockMemory("00f3", "00063"));
		assertEquals(NOT_CONNECTED, reader.BT_Reader_LockMemory("00f3", "0063"));
		// Kill passwords of length 0, 1, 8 and 9 pass; null and lengths 2 and 7 are refused.
		for (String good : new String[] { "", "0", "12345678", "123456789" }) {
			assertEquals(good, NOT_CONNECTED, reader.BT_Reader_KillMemory(good));
		}
		for (String bad : new String[] { null, "12", "1234567" }) {
			assertEquals(bad, BAD, reader.BT_Reader_KillMemory(bad));
		}
		assertEquals(BAD, reader.BT_Reader_SetAccessPassword("1234"));
	}

	@Test
	public void framesAreJoinedSplitAndRefused() throws Exception {
		connect();
		// One frame written in two parts, with a pause between them, must come out as the single
		// tag 3000E2001234.
		sled.send("<I0fT3000");
		sleep(100);
		sled.send("E2001234\r\n");
		// a packet too short to hold its type bytes is passed over
		sled.send("<I0fTAAAA\r\n<I1\r\n<I0fTBBBB\r\n");
		// Three tags in all: the joined frame, AAAA and BBBB; the short <I1 frame between them
		// yields none.
		idleUntil("three tags", () -> tags().size() == 3);

		// a reply that is not the reader's, barcode's or sled's stops the reader
		sled.send("<X0fTCCCC\r\n");
		// The refused frame makes the reader send a stop, which the sled receives as I03.
		assertCommands("I03");
		shadowOf(Looper.getMainLooper()).idle();
		// tags() keeps every MESSAGE_RFID message, so this also shows that the refused frame
		// produced no RFID message, even after idling.
		assertEquals(List.of("3000E2001234", "AAAA", "BBBB"), tags());
	}

	@Test
	public void triggerAndErrorReplies() throws Exception {
		connect();
		// A reply with E after the command code comes as a NONE message, with arg2 -1 and the text
		// after the E as obj.
		sled.send("<I0fE0003\r\n");
		Message error = waitFor(BTConsts.Msg.MESSAGE_RFID, BTConsts.RFIDCmdMsg.NONE);
		assertEquals(-1, error.arg2);
		assertEquals("0003", error.obj);
		// A lowercase t after the command code is reported as TRIGGER_PRESSED.
		sled.send("<I0ft\r\n");
		waitFor(BTConsts.Msg.MESSAGE_RFID, BTConsts.RFIDCmdMsg.TRIGGER_PRESSED);
	}

	/**
	 * Collects the obj of every MESSAGE_RFID message so far, in arrival order, whatever its arg1.
	 */
	private List<Object> tags() {
		List<Object> tags = new ArrayList<>();
		for (Message m : messages) {
			if (m.what == BTConsts.Msg.MESSAGE_RFID) {
				tags.add(m.obj);
			}
		}
		return tags;
	}

	/**
	 * Tries a setter at four points: min - 1 and max + 1 must be refused, while min and max must
	 * pass to the not-connected check. The range text labels any failure.
	 */
	private static void edges(IntUnaryOperator setter, int min, int max) {
		String range = min + ".." + max;
		assertEquals(range, BAD, setter.applyAsInt(min - 1));
		assertEquals(range, NOT_CONNECTED, setter.applyAsInt(min));
		assertEquals(range, NOT_CONNECTED, setter.applyAsInt(max));
		assertEquals(range, BAD, setter.applyAsInt(max + 1));
	}
}
