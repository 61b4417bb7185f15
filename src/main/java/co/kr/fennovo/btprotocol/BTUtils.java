/*
 * Static helpers for the package: hex dumps of byte arrays, a sleep that keeps the interrupt flag,
 * and packing of hex characters into ints.
 */
package co.kr.fennovo.btprotocol;

class BTUtils {
	
	private static final String TAG = BTUtils.class.getSimpleName();
	/**
	 * Debug logging needs a debug build and at least one BTLogs area switch; with all switches
	 * false as shown, these debug lines stay off.
	 */
	private static final boolean D = BuildConfig.DEBUG & (BTLogs.BI | BTLogs.RM | BTLogs.BP | BTLogs.SER | BTLogs.U);
	
	/**
	 * print byte data
	 */
	protected static void printReadByte(byte[] b, final int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		
		BTLogs.log(BTLogs.LV_D, D, TAG, "printReadByte = " + sb.toString());
		// Printed to standard output whatever D is.
		System.out.println("printReadByte = " + sb.toString());
		
	}
	
	/**
	 * print byte data
	 */
	protected static void printWriteByte(byte[] b, final int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		
		BTLogs.log(BTLogs.LV_D, D, TAG, "printWriteByte = " + sb.toString());
		System.out.println("printWriteByte = " + sb.toString());
		
	}
	
	/**
	 * thread delay
	 */
	protected static void delay(final long time) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "delay");
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			BTLogs.log(BTLogs.LV_E, true, TAG, e.toString());
			// Restores the interrupt flag that sleep() cleared so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Packs hex characters four to an int, one nibble each, into sData, which must start at zero
	 * because values are ORed in; characters above '9' take their low nibble plus 9. For "1A2B",
	 * 'A' gives 1+9 = 10, building 0x1A2B in sData[0], and the return is the count of full groups,
	 * here 1.
	 */
	protected static final int AtoHex(int[] sData, char[] bytes) {
		int temp_buf;
		int buff_counter = 0;

		final int wLastIndex = bytes.length;

		for (int i = 0; i < wLastIndex; i++) {
			temp_buf = bytes[i] & 0xF;

			if (bytes[i] > 0x39) {
				temp_buf += 9;
			}

			sData[buff_counter] |= temp_buf;

			if (i % 4 == 3) {
				++buff_counter;
			} else {
				sData[buff_counter] <<= 4;
			}
		}

		return buff_counter;
	}
}
