package co.kr.fennovo.btprotocol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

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

	/** Idles the main looper, as long as ten seconds at most, until the caller has a message what/arg1. */
	protected Message waitFor(int what, int arg1) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : messages) {
				if (m.what == what && m.arg1 == arg1) {
					return m;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("no message what " + what + " arg1 " + arg1 + " in " + messages);
		return null;
	}
}
