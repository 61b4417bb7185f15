/*
 * Walks the reader singleton through its lifecycle: getReader, BT_Open and BT_Enable, then a
 * relayed adapter state broadcast, then BT_Disable and BT_Close, and finally a second open and
 * close of the same instance.
 */
package co.kr.fennovo.btprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader instance and session, and the Bluetooth adapter. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSessionTest extends ReaderTestBase {

	@Test
	public void openEnableStateBroadcastDisableClose() {
		// A null context gives no reader.
		assertNull(BTReaderManager.getReader(null, handler));
		reader = BTReaderManager.getReader(context, handler);
		assertNotNull(reader);
		assertTrue(reader.BT_Open());
		assertTrue(reader.BT_Enable());
		assertTrue(reader.BT_IsEnabled());

		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		Message m = waitFor(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_STATE_CHANGED);
		// The broadcast's EXTRA_STATE value reaches the caller as arg2 of the
		// STATE_BT_STATE_CHANGED message.
		assertEquals(BluetoothAdapter.STATE_TURNING_OFF, m.arg2);

		assertTrue(reader.BT_Disable());
		// BT_IsEnabled reflects BT_Disable at once, with no looper idling in between.
		assertFalse(reader.BT_IsEnabled());
		assertTrue(reader.BT_Close());

		// the same reader comes back after a close, and opens again
		assertSame(reader, BTReaderManager.getReader(context, handler));
		assertTrue(reader.BT_Open());
		assertTrue(reader.BT_Close());
	}
}
