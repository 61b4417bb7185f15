// A stand-in for the Bluetooth sled reader device: the reader's end of the SPP socket. It knows the
// framing only: it reads the library's command frames ('>' + text + '\r'), keeps each command
// text, and answers a command with the reply frames ('<' + text + "\r\n") registered for it.
// Test class path only.
package sled;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class SledReader {
	public static final String NAME = "SLED-STUB";
	public static final String ADDRESS = "00:11:22:33:44:55";

	/** The reader that the next connect reaches. */
	private static volatile SledReader sCurrent;

	private final Map<String, List<String>> mReplies = new ConcurrentHashMap<>();
	private final List<String> mCommands = new CopyOnWriteArrayList<>();
	private volatile ShadowBluetoothSocket mSocket;
	private volatile boolean mHoldConnect;

	/** Becomes the reader at ADDRESS, named NAME. */
	public SledReader() {
		sCurrent = this;
		ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
		device.setName(NAME);
	}

	/** The texts of the frames that answer a command text, in order. */
	public void answer(String command, String... replies) {
		mReplies.put(command, List.of(replies));
	}

	/** The command texts received so far, in order. */
	public List<String> commands() {
		return mCommands;
	}

	/** Answers no connect: each one waits until the library closes its socket. */
	public void holdConnect() {
		mHoldConnect = true;
	}

	/** Writes bytes onto the link as they are, framed or not. */
	public void send(String bytes) throws IOException {
		mSocket.getInputStreamFeeder().write(bytes.getBytes(StandardCharsets.US_ASCII));
	}

	/** Drops the link: both of the reader's ends close. */
	public void drop() throws IOException {
		mSocket.getInputStreamFeeder().close();
		mSocket.getOutputStreamSink().close();
	}

	static void join(ShadowBluetoothSocket socket) {
		SledReader reader = sCurrent;
		reader.mSocket = socket;
		if (reader.mHoldConnect) {
			socket.blockConnect();
		}
		Thread t = new Thread(() -> reader.serve(socket), "SledReader");
		t.setDaemon(true);
		t.start();
	}

	/** Reads command frames until the library closes its end. */
	private void serve(ShadowBluetoothSocket socket) {
		InputStream in = socket.getOutputStreamSink();
		StringBuilder command = new StringBuilder();
		try {
			for (int b = in.read(); b != -1; b = in.read()) {
				if (b == '>') {
					command.setLength(0);
				} else if (b != '\r') {
					command.append((char) b);
				} else {
					mCommands.add(command.toString());
					for (String reply : mReplies.getOrDefault(command.toString(), List.of())) {
						socket.getInputStreamFeeder().write(('<' + reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
					}
				}
			}
		} catch (IOException e) {
			// the link is closed
		}
	}
}
