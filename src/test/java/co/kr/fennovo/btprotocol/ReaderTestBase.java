package co.kr.fennovo.btprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

	/** getReader, BT_Open and BT_Enable, as a caller begins. */
	protected void open() {
		reader = BTReaderManager.getReader(context, handler);
		reader.BT_Open();
		reader.BT_Enable();
	}

	/** Opens, then BT_Connect to the sled stand-in, up to the connected state. */
	protected void connect() {
		sled = new SledReader();
		open();
		assertEquals(0, reader.BT_Connect(SledReader.ADDRESS));
		waitFor(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_CONNECTED);
	}

	/** Waits for the sled to have received these command texts, in order, then forgets them. */
	protected void assertCommands(String... expected) {
		idleUntil("commands " + List.of(expected), () -> sled.commands().size() >= expected.length);
		assertEquals(List.of(expected), sled.commands());
		sled.commands().clear();
	}

	/** Each test leaves the singleton reader disconnected and closed. */
	@After
	public void close() {
		if (reader != null) {
			reader.BT_Close();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles the main looper, as long as ten seconds at most, until the condition holds. */
	protected void idleUntil(String expected, BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
		assertTrue("no " + expected + " in " + messages, condition.getAsBoolean());
	}

	/** Waits for the caller's first message what/arg1. */
	protected Message waitFor(int what, int arg1) {
		idleUntil("message " + what + "/" + arg1, () -> find(what, arg1) != null);
		return find(what, arg1);
	}

	private Message find(int what, int arg1) {
		for (Message m : messages) {
			if (m.what == what && m.arg1 == arg1) {
				return m;
			}
		}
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
