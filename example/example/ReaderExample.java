package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import co.kr.fennovo.btprotocol.BTConsts;
import co.kr.fennovo.btprotocol.BTReaderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sled.SledReader;

/**
 * The library as an app uses it: connect to the sled, read tags, ask the power, stop, disconnect.
 * It runs under Robolectric, with the stand-in for the sled in stubs/ at the other end of the link.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	private BTReaderManager reader;
	private final List<String> lines = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			lines.add(describe(msg));
			System.out.println(lines.get(lines.size() - 1));
		}
	};

	@Test
	public void run() {
		// what the stand-in answers
		SledReader sled = new SledReader();
		sled.answer("I0f", "I0fT3000E20034120000000000001234", "I0fT3000E20034120000000000005678");
		sled.answer("IGp", "IGpV270");
		sled.answer("I03", "I03A");

		reader = BTReaderManager.getReader(RuntimeEnvironment.getApplication(), handler);
		reader.BT_Open();
		reader.BT_Enable();
		reader.BT_Connect(SledReader.ADDRESS);
		idleUntil(() -> reader.BT_GetConnectState() == BTConsts.BTConnectState.CONNECTED);

		reader.BT_Reader_InventoryMultiple();
		idleUntil(() -> lines.stream().filter(line -> line.startsWith("tag ")).count() == 2);
		reader.BT_Reader_GetPower();
		idleUntil(() -> lines.stream().anyMatch(line -> line.startsWith("power ")));
		reader.BT_Reader_StopOperation();
		idleUntil(() -> lines.contains("stopped"));
		reader.BT_Disconnect();
		idleUntil(() -> lines.contains("disconnected"));
		reader.BT_Close();
	}

	private String describe(Message msg) {
		if (msg.what == BTConsts.Msg.MESSAGE_CONNECTION) {
			switch (msg.arg1) {
			case BTConsts.ConnectionState.STATE_CONNECTING:
				return "connecting";
			case BTConsts.ConnectionState.STATE_CONNECTED:
				return "connected to " + reader.BT_GetConnectedDeviceName() + " " + reader.BT_GetConnectedDeviceAddr();
			case BTConsts.ConnectionState.STATE_NONE:
				return "disconnected";
			default:
				return "connection event " + msg.arg1;
			}
		} else if (msg.what == BTConsts.Msg.MESSAGE_RFID) {
			switch (msg.arg1) {
			case BTConsts.RFIDCmdMsg.INVENTORY:
				return "tag " + msg.obj;
			case BTConsts.RFIDCmdMsg.READER_COMMAND:
				// a setting's value comes after its code, "GpV" for the power
				return "power " + msg.obj.toString().substring(3);
			case BTConsts.RFIDCmdMsg.NONE:
				return "stopped";
			default:
				return "reader event " + msg.arg1 + " " + msg.obj;
			}
		}
		return "message " + msg.what + " " + msg.arg1 + " " + msg.obj;
	}

	/** Lets the main looper run the library's messages until the condition holds, ten seconds at most. */
	private static void idleUntil(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("the sled did not answer in time");
		}
	}
}
