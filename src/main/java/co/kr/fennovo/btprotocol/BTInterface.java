/*
 * Manages one outgoing Bluetooth serial link. connect() starts a ConnectionThread that opens an
 * RFCOMM socket. Its result comes back through mThreadControl, which on success starts a
 * CommunicationThread on that socket and reports the device to mHandler. The CommunicationThread
 * polls the input stream and joins bytes across reads into packets framed by a leading '<' and a
 * trailing CR LF. It queues each packet for a PacketAnalyzerThread, which hands it to
 * mBTProtocol.analyze. reset() is the only path back to STATE_NONE, and write() passes bytes on
 * only while connected.
 */
package co.kr.fennovo.btprotocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

class BTInterface {

	private static final String TAG = BTInterface.class.getSimpleName();
	private static final boolean D = false;
	/**
	 * Standard Serial Port Profile service UUID, used for both secure and insecure sockets.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); /* SPP uuid */

	// Constants that indicate the current connection state
	protected static final int STATE_NONE = 0; /* we're doing nothing */
	protected static final int STATE_CONNECTING = 1; /* now initiating an outgoing connection */
	protected static final int STATE_CONNECTED = 2; /* now connected to a remote device */

	private static final int MSG_CONNECT_FAILED = 1;
	private static final int MSG_CONNECT_SUCCESS = 2;

	/**
	 * mState and mOldState change only in setState(), under this object's lock.
	 */
	private int mState = STATE_NONE;
	private int mOldState = STATE_NONE;

	private final BluetoothAdapter mAdapter;
	/**
	 * Receives every status message for the caller: state changes, failed or established
	 * connections, lost links and disconnects.
	 */
	private final Handler mHandler;

	private ConnectionThread mConnectionThread;
	private CommunicationThread mCommunicationThread;

	private BTProtocol mBTProtocol;

	BTInterface(BTProtocol protocol, Handler handler) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "BTInterface");
		mBTProtocol = protocol;
		mHandler = handler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Returns early when the state is unchanged, so calling reset() on an idle link sends no
	 * duplicate MESSAGE_STATE_CHANGE.
	 */
	private synchronized void setState(int state) {
		BTLogs.log(BTLogs.LV_D, D, TAG, "setState");
		if (mState == state) {
			return;
		}

		mOldState = mState;
		mState = state;

		BTLogs.log(BTLogs.LV_D, D, TAG, "setState changed " + mOldState + " -> " + mState);

		// state change message: arg1 = new state, arg2 = old state
		mHandler.obtainMessage(BTConstants.MESSAGE_STATE_CHANGE, mState, mOldState).sendToTarget();
	}

	protected synchronized int getState() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "getState");
		return mState;
	}

	protected synchronized void reset() {

		BTLogs.log(BTLogs.LV_D, D, TAG, "reset");

		// The state goes to STATE_NONE before the threads stop. An IOException raised in
		// CommunicationThread by the closing streams then finds STATE_NONE and does not call
		// lostConnection() a second time.
		setState(STATE_NONE);

		// The reader stops first; the ConnectionThread is cancelled afterwards and closes the
		// socket both threads share.
		killCommunicationThread();
		killConnectionThread();
	}

	private void killConnectionThread() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "killConnectionThread");
		if (mConnectionThread != null) {
			mConnectionThread.cancel();
			mConnectionThread = null;
		}
	}

	private void killCommunicationThread() {
		BTLogs.log(BTLogs.LV_D, D, TAG, "killCommunicationThread");
		if (mCommunicationThread != null) {
			mCommunicationThread.cancel();
			mCommunicationThread = null;
		}
	}

	/**
	 * Any earlier link or pending attempt is dropped first. mConnectionThread then refers to the
	 * new thread, which is what mThreadControl compares incoming results against.
	 */
	protected synchronized void connect(BluetoothDevice d, boolean isSecure) {

		BTLogs.log(BTLogs.LV_D, D, TAG, "connect");

		// Cancel any thread currently running a connection
		reset();

		// initiate new connection thread
		mConnectionThread = new ConnectionThread(d, isSecure);
		mConnectionThread.setName("ConnectionThread");
		mConnectionThread.start();

		setState(STATE_CONNECTING);
	}

	/**
	 *
	 * class Thread for initiate new Device to Device connection
	 *
	 */
	private class ConnectionThread extends Thread {

		private BluetoothSocket mSocket;
		private BluetoothDevice mDevice;
		private boolean mIsSecure;

		public ConnectionThread(BluetoothDevice d, boolean isSecure) {
			BTLogs.log(BTLogs.LV_D, D, TAG, "ConnectionThread");
			mDevice = d;
			mIsSecure = isSecure;

			// If socket creation throws, mSocket stays null and run() reports a failure instead of
			// connecting.
			try {
				if (mIsSecure) {
					mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				} else {
					mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				}
			} catch (IOException e) {
				BTLogs.log(BTLogs.LV_E, true, TAG, "ConnectionThread init failed");
				e.printStackTrace();
			}

		}

		@Override
		public void run() {
			BTLogs.log(BTLogs.LV_D, D, TAG, "ConnectionThread run");

			// Any running discovery is stopped before the blocking connect().
			mAdapter.cancelDiscovery();

			if (mSocket == null) {
				connectFailed();
				return;
			}

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				if (mSocket != null) {
					mSocket.connect();
				}
			} catch (IOException connectionException) {
				connectFailed();
				return;
			}

			if (mSocket != null) {
				connectSuccess();
			}
		}

		/**
		 * Closing the socket while connect() blocks makes connect() throw. run() then posts a
		 * failure, which mThreadControl drops because reset() has already replaced
		 * mConnectionThread.
		 */
		public void cancel() {
			BTLogs.log(BTLogs.LV_D, D, TAG, "ConnectionThread cancel");
			try {
				// Close the device connection
				if (mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
			} catch (IOException e) {
				BTLogs.log(BTLogs.LV_E, true, TAG, "ConnectionThread cancel IOException");
			}
		}

		private void connectFailed() {
			// The thread itself is sent as msg.obj so the handler can tell whether the result
			// still belongs to the current attempt.
			mThreadControl.obtainMessage(MSG_CONNECT_FAILED, this).sendToTarget();
		}

		private void connectSuccess() {
			mThreadControl.obtainMessage(MSG_CONNECT_SUCCESS, this).sendToTarget();
		}

		protected BluetoothSocket getBluetoothSocket() {
			return mSocket;
		}

		protected BluetoothDevice getBluetoothDevice() {
			return mDevice;
		}

		protected boolean getSecure() {
			return mIsSecure;
		}
	}

	/**
	 * Built without a Looper, so it is bound to the looper of the thread that creates the
	 * BTInterface; connection results are handled there, not on the ConnectionThread.
	 */
	protected Handler mThreadControl = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The result of a thread that reset() or a newer connect() has since replaced is stale.
			if (msg.obj != mConnectionThread) {
				return;
			}

			switch (msg.what) {
			case MSG_CONNECT_FAILED: {
				// reset() sends the change to STATE_NONE before the failure notice goes out, so
				// mHandler gets the state change first.
				reset();
				// connection failed notification
				mHandler.obtainMessage(BTConstants.MESSAGE_CONNECTION_FAILED).sendToTarget();
			}
				break;
			case MSG_CONNECT_SUCCESS: {
				// The socket is handed over, but mConnectionThread keeps its reference, so a later
				// reset() closes it through killConnectionThread().
				mCommunicationThread = new CommunicationThread(mConnectionThread.getBluetoothSocket(), mConnectionThread.getSecure());
				mCommunicationThread.setPriority(Thread.MAX_PRIORITY);
				mCommunicationThread.setName("CommunicationThread");

				// start communication thread for device to device connection
				mCommunicationThread.start();

				// CONNECTED is set only after mCommunicationThread exists and has started, so
				// write(), which checks for STATE_CONNECTED, finds a reader to delegate to.
				setState(STATE_CONNECTED);

				// connected device notification
				Message m = mHandler.obtainMessage(BTConstants.MESSAGE_CONNECTION_ESTABLISHED);
				Bundle bundle = new Bundle();
				BluetoothDevice d = mConnectionThread.getBluetoothDevice();
				bundle.putString(BTConstants.DEVICE_NAME, d.getName());
				bundle.putString(BTConstants.DEVICE_ADDR, d.getAddress());
				m.setData(bundle);
				mHandler.sendMessage(m);
			}
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	/**
	 *
	 * class Thread for Bluetooth communication
	 *
	 */
	protected class CommunicationThread extends Thread {

		private BluetoothSocket mSocket;
		private InputStream mInput;
		private OutputStream mOutput;

		// buffer for RF data, this value need adjust when communication data length is growing
		private static final int BUFFER_MAX_SIZE = 1024;
		/**
		 * Read buffer that takes up to BUFFER_MAX_SIZE bytes per read; the bytes are copied into
		 * packetData before parsing.
		 */
		private byte[] mData;
		/**
		 * Sent as arg1 of MSG_INV_STOP to mBTProtocol whenever makePacket returns a negative code.
		 */
		protected static final int SLED_PACKET_ERROR = 8;

		/**
		 * Holds the bytes of an incomplete packet between reads; makePacket puts them in front of
		 * the next read and then clears the list.
		 */
		private CopyOnWriteArrayList<byte[]> mRemainPacketDataList;

		private static final int ERROR_INDEX_RANGE = -2;
		private static final int ERROR_MODE = -4;

		private static final int SUCCESS_MAKE_PACKET = 0;

		private final static int DATA_INDEX = 4;

		private PacketAnalyzerThread mPacketAnalyzerThread;
		/**
		 * Cleared by cancel() from another thread; the read loop checks it on each pass.
		 */
		private boolean mCommunicationLoop;

		public CommunicationThread(BluetoothSocket s, boolean isSecure) {

			BTLogs.log(BTLogs.LV_D, D, TAG, "CommunicationThread");

			mSocket = s;

			try {
				mInput = mSocket.getInputStream();
				mOutput = mSocket.getOutputStream();
			} catch (IOException e) {
				BTLogs.log(BTLogs.LV_E, true, TAG, "CommunicationThread IOException");
			}

			mCommunicationLoop = true;

			mRemainPacketDataList = new CopyOnWriteArrayList<byte[]>();
			// The analyzer is built here but started only in run().
			mPacketAnalyzerThread = new PacketAnalyzerThread();
			mPacketAnalyzerThread.setName("PacketAnalyzerThread");
			mPacketAnalyzerThread.setPriority(Thread.MAX_PRIORITY);
			clearCollections();

			mData = new byte[BUFFER_MAX_SIZE]; // this value need adjust when communication data length is growing
		}

		@Override
		public void run() {
			BTLogs.log(BTLogs.LV_D, D, TAG, "CommunicationThread run");

			int nReceive = 0;
			byte[] packetData;

			clearCollections();

			mPacketAnalyzerThread.start();

			packetData = new byte[BUFFER_MAX_SIZE];

			while (mCommunicationLoop) {
				try {
					// Polling available() instead of blocking in read() lets the loop notice
					// mCommunicationLoop going false.
					if (mInput.available() > 0) {
						nReceive = mInput.read(mData);

						if (nReceive > 0) {
							System.arraycopy(mData, 0, packetData, 0, nReceive);

							if (makePacket(packetData, nReceive) < 0) {
								// error message with packet error code
								mBTProtocol.mBTHandler.obtainMessage(BTProtocol.MSG_INV_STOP, SLED_PACKET_ERROR, 0).sendToTarget();
							}
						}
					}
				} catch (IOException e) {
					// A read error while the link is up is treated as a lost connection. During
					// reset() the state is already STATE_NONE, so the closed streams end the loop
					// quietly.
					if (BTInterface.this.getState() != STATE_NONE) {
						lostConnection();
					}
					break;
				}
			}

			// The analyzer is stopped and joined before the collections are cleared, so it has
			// exited before its queue is emptied.
			if (mPacketAnalyzerThread != null) {
				try {
					mPacketAnalyzerThread.cancel();
					if (mPacketAnalyzerThread.isAlive()) {
						mPacketAnalyzerThread.join();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			clearCollections();
			mPacketAnalyzerThread = null;
		}

		/**
		 * Joins the saved remainder with the new bytes and cuts out each packet ending in CR LF,
		 * then queues it as type 4 without its '<' and CR LF; bytes after the last terminator are
		 * kept. Example: remainder "<I12" plus read "34\r\n<B" gives 10 bytes, with CR LF ending
		 * at 7. So 7+1-0-3 = 5 bytes "I1234" from offset 1 are queued, and "<B" is saved. Returns
		 * SUCCESS_MAKE_PACKET, ERROR_MODE or ERROR_INDEX_RANGE.
		 */
		private int makePacket(byte[] buffer, int length) {

			int index = length;
			int accLength = 0;
			int lastdata = 0;

			if (mRemainPacketDataList.size() > 0) {
				// get remain data
				for (byte[] data : mRemainPacketDataList) {
					accLength += data.length;
				}

				index += accLength; // total data length including saved remain data

			}

			// Sized for the remainder plus this read: index = accLength + length.
			byte[] nAccByte = new byte[index];

			// copy remain data before appending new data
			if (accLength > 0) {
				int dataCount = 0;
				for (byte[] data : mRemainPacketDataList) {
					System.arraycopy(data, 0, nAccByte, dataCount, data.length);
					dataCount += data.length;
				}

				// index - accLength equals length, so exactly the new bytes land after the
				// remainder.
				System.arraycopy(buffer, 0, nAccByte, accLength, index - accLength);

				mRemainPacketDataList.clear();

			} else {
				System.arraycopy(buffer, 0, nAccByte, 0, index);
			}

			int startPos = 0;

			// index error and data check
			if (index > 6) {
				try {
					// check mode error: packet must start with "<I", "<B" or "<S"
					if (nAccByte[startPos] == '<' && nAccByte[startPos + 1] == 'I' || nAccByte[startPos] == '<'
							&& nAccByte[startPos + 1] == 'B' || nAccByte[startPos] == '<' && nAccByte[startPos + 1] == 'S') {

						boolean bEndDataCheck = false;
						// look for a CR LF terminator
						for (int i = 0; i < index; i++) {

							// Byte 0 is '<' here, so at i = 0 the first test fails and
							// nAccByte[-1] is never read.
							if (nAccByte[i] == '\n' && nAccByte[i - 1] == '\r') {
								bEndDataCheck = true;
								break;
							}
						}

						if (bEndDataCheck) {
							int unpackedDataLength = 0;
							int unpackedStartParsePos = 0;
							for (int lastPos = 0; lastPos < index; lastPos++) {
								// Each later packet starts right after the previous CR LF at
								// lastdata; only the first one had its prefix checked above.
								if (nAccByte[lastPos] == '\n' && nAccByte[lastPos - 1] == '\r') {

									// copy packet without the leading '<' and the trailing CR LF
									unpackedDataLength = lastPos + 1 - lastdata - 3;
									unpackedStartParsePos = lastdata + 1;
									byte[] unpackedData = new byte[unpackedDataLength];
									System.arraycopy(nAccByte, unpackedStartParsePos, unpackedData, 0, unpackedDataLength);
									mPacketAnalyzerThread.addPacket(4, unpackedData);

									lastdata = lastPos + 1;
								}
							}

							// copy remain data
							if (lastdata < index) {
								// A remainder longer than BUFFER_MAX_SIZE returns
								// ERROR_INDEX_RANGE; the list was already cleared, so those bytes
								// are not kept.
								if (index - lastdata > BUFFER_MAX_SIZE) {
									BTLogs.log(BTLogs.LV_E, true, TAG, "remain data size error");
									return ERROR_INDEX_RANGE;
								}
								byte[] remainpackedData = new byte[index - lastdata];
								System.arraycopy(nAccByte, lastdata, remainpackedData, 0, index - lastdata);
								mRemainPacketDataList.add(remainpackedData);
							}

							lastdata = 0;

						} else {
							// With no terminator, the whole buffer, remainder included, is kept
							// for the next read, up to BUFFER_MAX_SIZE bytes.
							if (index > BUFFER_MAX_SIZE) {
								BTLogs.log(BTLogs.LV_E, true, TAG, "remain data size error");
								return ERROR_INDEX_RANGE;
							}
							// copy remain data
							mRemainPacketDataList.add(nAccByte);
						}

					} else {
						BTLogs.log(BTLogs.LV_E, true, TAG, "mode error");
						return ERROR_MODE;
					}

				} catch (ArrayIndexOutOfBoundsException ArrEx) {

					// Any out-of-range index during parsing ends here and is reported as
					// ERROR_INDEX_RANGE.
					ArrEx.printStackTrace();
					BTLogs.log(BTLogs.LV_E, true, TAG, "index error");
					return ERROR_INDEX_RANGE;
				}

			} else {
				// copy remain data
				mRemainPacketDataList.add(nAccByte);
			}

			return SUCCESS_MAKE_PACKET;
		}

		/**
		 * Synchronized on this thread object so concurrent callers do not interleave bytes; a
		 * failed write while connected is handled as a lost link.
		 */
		public synchronized void write(byte[] data) {
			try {
				synchronized (data) {
					mOutput.write(data);
				}
			} catch (IOException e) {
				BTLogs.log(BTLogs.LV_E, true, TAG, "write io Exceptioon");
				if (BTInterface.this.getState() != STATE_NONE) {
					lostConnection();
				}
			}
		}

		public void cancel() {
			BTLogs.log(BTLogs.LV_D, D, TAG, "CommunicationThread cancel");
			try {
				// Stops the read loop by flag and closes both streams; the socket itself is closed
				// later by ConnectionThread.cancel() in reset().
				mCommunicationLoop = false;

				if (mOutput != null) {
					mOutput.flush();
					mOutput.close();
					mOutput = null;
				}

				if (mInput != null) {
					mInput.close();
				}

			} catch (IOException e) {
				BTLogs.log(BTLogs.LV_E, true, TAG, "CommunicationThread cancel Exception");
			}

		}

		/**
		 * Empties the remainder list and the analyzer's queues; called in the constructor, at the
		 * start and end of run(), and from lostConnection().
		 */
		private void clearCollections() {
			BTLogs.log(BTLogs.LV_D, D, TAG, "clearCollections");
			if (mRemainPacketDataList != null) {
				mRemainPacketDataList.clear();
			}

			if (mPacketAnalyzerThread != null) {
				mPacketAnalyzerThread.clearDataList();
			}
		}

		/**
		 *
		 * class Thread for RF data parsing
		 *
		 */
		protected class PacketAnalyzerThread extends Thread {

			private CopyOnWriteArrayList<byte[]> mRemainRFDataList;
			/**
			 * Packets waiting for analysis: addPacket() appends from the reader thread, and run()
			 * removes them on the analyzer thread.
			 */
			private CopyOnWriteArrayList<Packet> mPacketQueue;

			private class Packet {
				protected int mType;
				protected byte[] mPacket;
			}

			private boolean mAnalyzerLoop;
			private boolean mIgnoreAbort;

			public PacketAnalyzerThread() {
				BTLogs.log(BTLogs.LV_D, D, TAG, "PacketAnalyzerThread");
				mRemainRFDataList = new CopyOnWriteArrayList<byte[]>();
				mPacketQueue = new CopyOnWriteArrayList<Packet>();
				mAnalyzerLoop = true;
				setIgnoreAbort(false);
			}

			private synchronized void setIgnoreAbort(boolean b) {
				BTLogs.log(BTLogs.LV_D, D, TAG, "PacketAnalyzerThread setIgnoreAbort");
				mIgnoreAbort = b;
			}

			private synchronized boolean getIgnoreAbort() {
				BTLogs.log(BTLogs.LV_D, D, TAG, "PacketAnalyzerThread getIgnoreAbort");
				return mIgnoreAbort;
			}

			public void clearDataList() {
				BTLogs.log(BTLogs.LV_D, D, TAG, "PacketAnalyzerThread clearDataList");

				if (mRemainRFDataList != null) {
					mRemainRFDataList.clear();
				}

				if (mPacketQueue != null && mPacketQueue.size() > 0) {
					for (int i = 0; i < mPacketQueue.size(); i++) {
						mPacketQueue.get(i).mPacket = null;
						mPacketQueue.get(i).mType = 0;
					}

					mPacketQueue.clear();
				}
			}

			@Override
			public void run() {
				BTLogs.log(BTLogs.LV_D, D, TAG, "PacketAnalyzerThread run");
				// Spins without sleeping until cancel() clears mAnalyzerLoop.
				while (mAnalyzerLoop) {
					// analyze packets
					if (mPacketQueue != null && mPacketQueue.size() > 0) {
						// Iterating a CopyOnWriteArrayList walks a snapshot, so removing p and
						// adding packets meanwhile does not throw; new packets are seen on the
						// next pass.
						for (Packet p : mPacketQueue) {
							switch (p.mType) {
							case 4: {
								analyzeData(p.mPacket);
							}
								break;
								default:
									break;
							}
							mPacketQueue.remove(p);
						}
					}
				}
			}

			private void analyzeData(byte[] b) {
				synchronized (b) {
					mBTProtocol.analyze(b);
				}
			}

			protected synchronized void addPacket(int packetType, byte[] packet) {

				if (packet == null) {
					return;
				}

				// The bytes are copied so the queued packet does not share makePacket's array; a
				// null packet is ignored.
				Packet p = new PacketAnalyzerThread.Packet();

				p.mType = packetType;
				p.mPacket = new byte[packet.length];
				System.arraycopy(packet, 0, p.mPacket, 0, packet.length);

				mPacketQueue.add(p);
			}

			protected void cancel() {
				BTLogs.log(BTLogs.LV_D, D, TAG, "PacketAnalyzerThread cancel");
				mAnalyzerLoop = false;
			}
		}
	}

	protected void write(byte[] data) {
		// Data is dropped silently unless connected. The check and the hand-off happen under this
		// object's lock, so reset() cannot clear mCommunicationThread in between.
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}

			mCommunicationThread.write(data);
		}
	}

	private void lostConnection() {

		BTLogs.log(BTLogs.LV_D, D, TAG, "lostConnection");
		// Sends MESSAGE_LOST_CONNECTION before reset(), so mHandler sees the loss before the state
		// change to STATE_NONE.
		if (getState() != STATE_NONE) {
			// connection lost notification
			mHandler.obtainMessage(BTConstants.MESSAGE_LOST_CONNECTION).sendToTarget();
			if (mCommunicationThread != null) {
				mCommunicationThread.clearCollections();
			}
			reset();
		} else {
			mHandler.obtainMessage(BTConstants.MESSAGE_DISCONNECTED).sendToTarget();
		}

	}

}
