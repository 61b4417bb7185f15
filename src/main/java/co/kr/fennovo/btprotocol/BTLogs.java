/*
 * Writes a message to Android's log at one of four levels, but only when the caller's flag is
 * true, so each class can switch its own logging with one boolean.
 */
package co.kr.fennovo.btprotocol;

import android.util.Log;

class BTLogs {
	private static final String TAG = BTLogs.class.getSimpleName();
		
	/**
	 * Per-area switches, all false as shown; BTUtils combines them into its own flag.
	 */
	protected static final boolean BI = false;
	protected static final boolean RM = false;
	protected static final boolean BP = false;	
	protected static final boolean SER = false;
	protected static final boolean U = false;
	/**
	 * Log levels: error, warning, info, debug
	 */
	protected static final int LV_E = 0;
	protected static final int LV_W = 1;
	protected static final int LV_I = 2;
	protected static final int LV_D = 3;
	
	public static void log(int level, boolean option, String tag, String msg) {
		
		if (option) {
			switch (level) {
			case LV_E: {
				Log.e(tag, msg);
			}
				break;
			case LV_W: {
				Log.w(tag, msg);
			}
				break;
			case LV_I: {
				Log.i(tag, msg);
			}
				break;
			case LV_D: {
				Log.d(tag, msg);
			}
				break;
			// Levels other than the four constants are dropped.
			default:
				break;
			}
		}
	}
}
