package co.kr.fennovo.btprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sled.SledReader;

/** The link to the sled. */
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
		for (int i = 0; i < 500 && linkThreadsAlive("CommunicationThread", "PacketAnalyzerThread"); i++) {
			sleep(10);
		}
		assertFalse("link threads still running", linkThreadsAlive("CommunicationThread", "PacketAnalyzerThread"));
	}

	/** A connect's result that the caller's disconnect has overtaken is dropped. */
	@Test
	public void lateConnectResultsAreDropped() throws Exception {
		// the sled has answered the connect, and the disconnect comes before the main looper hears it
		sled = new SledReader();
		open();
		assertEquals(0, reader.BT_Connect(SledReader.ADDRESS));
		for (int i = 0; i < 500 && linkThreadsAlive("ConnectionThread"); i++) {
			sleep(10);
		}
		assertEquals(0, reader.BT_Disconnect());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BTConsts.BTConnectState.NONE, reader.BT_GetConnectState());

		// a sled that does not answer fails its connect only when the disconnect closes the socket:
		// that failure does not undo the next connect
		new SledReader().holdConnect();
		assertEquals(0, reader.BT_Connect(SledReader.ADDRESS));
		assertEquals(0, reader.BT_Disconnect());
		messages.clear();
		connect();
		sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BTConsts.BTConnectState.CONNECTED, reader.BT_GetConnectState());
	}

	private static boolean linkThreadsAlive(String... names) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (String name : names) {
				if (t.getName().equals(name)) {
					return true;
				}
			}
		}
		return false;
	}
}
