package co.kr.fennovo.btprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import sled.SledReader;

/** What a caller has: the application context and a Handler on the main looper that keeps each message. */
abstract class ReaderTestBase {
	protected final Context context = RuntimeEnvironment.getApplication();
	protected final List<Message> messages = new ArrayList<>();
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(Message.obtain(msg));
		}
	};
	protected BTReaderManager reader;
	protected SledReader sled;

	/** getReader, BT_Open, BT_Enable and BT_Connect to the sled stand-in, up to the connected state. */
	protected void connect() {
		sled = new SledReader();
		reader = BTReaderManager.getReader(context, handler);
		reader.BT_Open();
		reader.BT_Enable();
		assertEquals(0, reader.BT_Connect(SledReader.ADDRESS));
		waitFor(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_CONNECTED);
	}

	/** Each test leaves the singleton reader disconnected and closed. */
	@After
	public void close() {
		if (reader != null) {
			reader.BT_Close();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles the main looper, as long as ten seconds at most, until the caller has a message what/arg1. */
	protected Message waitFor(int what, int arg1) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : messages) {
				if (m.what == what && m.arg1 == arg1) {
					return m;
				}
			}
			sleep(10);
		}
		fail("no message what " + what + " arg1 " + arg1 + " in " + messages);
		return null;
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
