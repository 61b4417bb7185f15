// A stand-in for the Bluetooth sled reader device: the shadow of BluetoothDevice that joins the
// library's SPP socket to the reader's end (SledReader). Test class path only.
package sled;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowSledDevice extends ShadowBluetoothDevice {

	/** A fresh socket for each connect, so that a connect after a disconnect works. */
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		SledReader.join(Shadow.extract(socket));
		return socket;
	}
}
