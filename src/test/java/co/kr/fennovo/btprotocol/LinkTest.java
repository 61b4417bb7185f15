package co.kr.fennovo.btprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sled.SledReader;

/** Job 5: the link to the sled. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest extends ReaderTestBase {

	@Test
	public void connectDisconnectAndLoseTheLink() throws Exception {
		sled = new SledReader();
		open();
		assertEquals(0, reader.BT_Connect(SledReader.ADDRESS));
		assertEquals(BTConsts.BTResult.ALREADY_CONNECTING, reader.BT_Connect(SledReader.ADDRESS));
		waitFor(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_CONNECTING);
		waitFor(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_CONNECTED);
		assertEquals(BTConsts.BTConnectState.CONNECTED, reader.BT_GetConnectState());
		assertEquals(SledReader.NAME, reader.BT_GetConnectedDeviceName());
		assertEquals(SledReader.ADDRESS, reader.BT_GetConnectedDeviceAddr());
		assertEquals(BTConsts.BTResult.ALREADY_CONNECTED, reader.BT_Connect(SledReader.ADDRESS));

		messages.clear();
		assertEquals(0, reader.BT_Disconnect());
		waitFor(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_NONE);
		assertEquals(BTConsts.BTResult.ALREADY_DISCONNECTED, reader.BT_Disconnect());

		// the sled drops the link: the next command's write finds it lost
		connect();
		sled.drop();
		reader.BT_Reader_GetPower();
		waitFor(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_CONNECTION_LOST);
		assertEquals(BTConsts.BTConnectState.NONE, reader.BT_GetConnectState());

		// a link that ends as soon as it is up leaves none of its threads running
		for (int i = 0; i < 3; i++) {
			messages.clear();
			connect();
			reader.BT_Disconnect();
		}
		for (int i = 0; i < 500 && linkThreadsAlive(); i++) {
			sleep(10);
		}
		assertFalse("link threads still running", linkThreadsAlive());
	}

	private static boolean linkThreadsAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("CommunicationThread") || t.getName().equals("PacketAnalyzerThread")) {
				return true;
			}
		}
		return false;
	}
}
