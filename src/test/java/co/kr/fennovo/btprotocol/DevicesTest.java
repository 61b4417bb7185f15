/*
 * Checks the reader's device handling against Robolectric's adapter: listing and unpairing bonded
 * devices, and which devices found during discovery reach the caller. Devices are built with a
 * chosen bond state, type and class. Discovery is driven by broadcasting system intents, then
 * reading the messages that the caller's Handler kept.
 */
package co.kr.fennovo.btprotocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Paired devices and discovery. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends ReaderTestBase {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Returns the adapter's device for addr with its shadow set up; its name is "dev " plus the
	 * address, which the discovery test matches.
	 */
	private BluetoothDevice device(String addr, int bondState, int type, int deviceClass) {
		BluetoothDevice d = adapter.getRemoteDevice(addr);
		ShadowBluetoothDevice s = shadowOf(d);
		s.setName("dev " + addr);
		s.setBondState(bondState);
		s.setCreatedBond(bondState == BluetoothDevice.BOND_BONDED);
		s.setType(type);
		s.setBluetoothClass(new BluetoothClass(deviceClass));
		return d;
	}

	@Test
	public void pairedDevicesAreListedAndUnpaired() {
		BluetoothDevice one = device("00:00:00:00:00:01", BluetoothDevice.BOND_BONDED, 1, 0x1f00);
		BluetoothDevice two = device("00:00:00:00:00:02", BluetoothDevice.BOND_BONDED, 1, 0x1f00);
		// Seeds the adapter's bonded set, which BT_GetPairedDevices is expected to return
		// unchanged.
		shadowOf(adapter).setBondedDevices(Set.of(one, two));
		open();

		assertEquals(Set.of(one, two), reader.BT_GetPairedDevices());
		assertTrue(reader.BT_UnpairDevice(one.getAddress()));
		// Unpairing is checked through the device's own bond state, which must drop to BOND_NONE.
		assertEquals(BluetoothDevice.BOND_NONE, one.getBondState());
		assertTrue(reader.BT_UnpairAllDevices());
		assertEquals(BluetoothDevice.BOND_NONE, two.getBondState());
	}

	@Test
	public void discoveryReportsUnbondedSleds() {
		open();
		assertTrue(reader.BT_StartScan());
		assertTrue(adapter.isDiscovering());

		BluetoothDevice sledFound = device("00:00:00:00:00:11", BluetoothDevice.BOND_NONE, 1, 0x1f00);
		// Of the three found devices, only 00:00:00:00:00:11 should be reported: 12 is bonded, and
		// 13 is unbonded but has class 0x0200 instead of 0x1f00.
		found(device("00:00:00:00:00:12", BluetoothDevice.BOND_BONDED, 1, 0x1f00));
		found(device("00:00:00:00:00:13", BluetoothDevice.BOND_NONE, 1, 0x0200));
		found(sledFound);
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		// Waiting for the messages of the last two broadcasts lets the found broadcasts sent
		// before them be handled before counting.
		waitFor(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_DISCOVERY_FINISHED);
		waitFor(BTConsts.Msg.MESSAGE_CONNECTION, BTConsts.ConnectionState.STATE_BT_BOND_STATE_CHAGNED);
		int reported = 0;
		for (Message m : messages) {
			if (m.arg1 == BTConsts.ConnectionState.STATE_BT_DEVICE_FOUND) {
				reported++;
				Bundle b = (Bundle) m.obj;
				assertEquals(BTConsts.Msg.MESSAGE_CONNECTION, m.what);
				assertEquals("dev 00:00:00:00:00:11", b.getString(BTConsts.BT_BUNDLE_NAME_KEY));
				assertEquals(sledFound.getAddress(), b.getString(BTConsts.BT_BUNDLE_ADDR_KEY));
			}
		}
		// Exactly one report, and the loop above has checked that it carries the unbonded 0x1f00
		// device's name and address in its Bundle.
		assertEquals(1, reported);

		assertTrue(reader.BT_StopScan());
		assertFalse(adapter.isDiscovering());

		// no scan while a link is up
		connect();
		assertFalse(reader.BT_StartScan());
	}

	private void found(BluetoothDevice d) {
		// Sends the discovery broadcast for one device, with the device as EXTRA_DEVICE.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
	}
}
