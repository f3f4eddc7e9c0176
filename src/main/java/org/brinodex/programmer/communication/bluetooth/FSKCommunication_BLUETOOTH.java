/*
 * Bluetooth LE transport for the FSK message layer: it opens a GATT client, sends 64-byte frames
 * and rebuilds 64-byte frames from notifications. connect or connectToDevice opens the client, and
 * onServicesDiscovered finds the data and packet-valid characteristics and turns on notifications
 * for the data one. SendMessage copies a frame into msgToSend and runs ExecuteBleSend, which
 * writes it in six steps; onCharacteristicWrite moves it on through the shared state and
 * responseOk fields. onCharacteristicChanged fills msgRec, and once 64 bytes arrive it posts to
 * mHandler, which parses the frame and drives the FSK state. Init_Comm_Interface must run after
 * construction: it starts the discovery-ack and keep-alive timers and creates the generator.
 */
package org.brinodex.programmer.communication.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.brinodex.programmer.R;
import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.communication.STR_FSK_MESSAGE;
import org.brinodex.programmer.communication.SerialMessageHandler;
import org.brinodex.programmer.communication.adapter.FSKCommunication;
import org.brinodex.programmer.communication.adapter.FSKGenerator;

public class FSKCommunication_BLUETOOTH extends FSKCommunication {

	public static String tag = "AS3X_BLE";

	final String TAG = FSKCommunication_BLUETOOTH.class.getSimpleName();


	private BluetoothGatt mGatt;

	/**
	 * Copied from AS3XManager.HBleDevice in Init_Comm_Interface, and cleared together with it on
	 * disconnect.
	 */
	BluetoothDevice HBleDevice;

	/**
	 * Count of bytes of the current incoming frame already in msgRec, from 0 to 64; it goes back
	 * to 0 each time a frame is complete.
	 */
	public int readLength;
	public Thread sendBleData;
	/**
	 * Static, so it is shared across instances; connect and the GATT callback set it, and
	 * audioRecordingRun polls it.
	 */
	public static int mConnectionState = 0;
	private String mBluetoothDeviceAddress;
	/**
	 * Both are set in onServicesDiscovered by UUID match, and ExecuteBleSend dereferences both, so
	 * they must be found before any send.
	 */
	private BluetoothGattCharacteristic dataCharacteristic, blePacketValidCharacteristic;
	private BluetoothGattDescriptor writeDescriptor;
	public static int STATE_DISCONNECTED = 0;
	public static int STATE_CONNECTING = 1;
	public static int STATE_CONNECTED = 2;

	//Messages
	public static int BLE_DISCONNECT = 1;
	public static int MSG_RECEIVED = 0;

	private UUID mDeviceUUID;
	public AS3XManager appManager;

	/**
	 * Outgoing staging buffer: SendMessage copies the caller's frame in and ExecuteBleSend cuts it
	 * into four 16-byte chunks.
	 */
	private byte[] msgToSend = new byte[64];
	private byte[] msgRec = new byte[64];

	/**
	 * isGotStartPack lets bleReconnect send the discovery ack at most once per connection; a 0x05
	 * frame or bleReconnect sets it and BLE_DISCONNECT clears it.
	 */
	private boolean mIsBluetoothConnected = false, isGotStartPack;

	public Context Bluetooth_Parent_Context;

	byte[] cableDiscoveryAck = new byte[64];
	byte[] keepAlive = new byte[64];
	byte[] SerialNumberReq = new byte[64];

	/**
	 * Step index of ExecuteBleSend, 0 to 5; a successful write callback adds one, and
	 * ExecuteBleSend sets it back to 0 when it returns.
	 */
	private volatile int state = 0;
	private boolean sendComplete = false;
	/**
	 * True means ExecuteBleSend may issue its next write; the write callback sets it and
	 * notifications clear it.
	 */
	private volatile boolean responseOk = false;

	public boolean discoveryReceived = false;
	/**
	 * SendMessage clears it and a fully parsed incoming frame sets it; audioRecordingRun waits for
	 * it.
	 */
	public boolean ackReceived = false;

	public STR_FSK_MESSAGE messageFromReceiver = null;

	public FSKCommunication_BLUETOOTH(Handler appMessageHandler, SerialMessageHandler serialMessageHandler, int PortType,
	                                  Context context) {

		super(appMessageHandler, serialMessageHandler, PortType, context);

		if (context != null) {
			Log.i(tag, "Context not Null");
		} else {
			Log.i(tag, "Context Null");
		}
		messageHandler = serialMessageHandler;
		fskHandlerRunning = false;
		receiverIsConnected = false;
		Bluetooth_Parent_Context = context;
	}

	/**
	 * Polls every 50 ms until a reply sets ackReceived, but gives up by setting ackReceived itself
	 * when the link is no longer connected or after 99 polls, which is 99 × 50 = 4950 ms of
	 * sleeping.
	 */
	public void audioRecordingRun() {

		Log.v(TAG, "audioRecordingRun");

		int count = 0;
		while (!ackReceived) {
			if (mConnectionState != STATE_CONNECTED) {
				ackReceived = true;
				break;
			}
			try {
				Thread.sleep(50);
				count++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (count >= 99) {
				ackReceived = true;
			}
		}

	}

	@Override
	public void finishFrameReception(boolean successFrame) {

		// A good frame returns the FSK machine to waiting; otherwise the check below moves it to
		// FSK_REQUEST_TRANSMIT so the frame is sent again.
		if (successFrame) {
			changeFSKState(FSK_STATE.FSK_WAITING);
		} else {
			if(generator.messageToSend.startByte!=0x07 || generator.messageToSend.startByte!=0x02) {
				changeFSKState(FSK_STATE.FSK_REQUEST_TRANSMIT);

			}
		}
	}

	public boolean prepareAcklessMessage() {
		boolean returnValue=false;

		// Only when messageHandler is not locking transmission: marking the generator as
		// acknowledged keeps it from waiting for a reply, and the result comes from
		// sendAcklessWriteCommand.
		if (!messageHandler.lockTransmition) {
			generator.ackReceived=true;
			Log.i("AS3X", "Ackless true");
			returnValue = messageHandler.sendAcklessWriteCommand();
		} else {
			Log.i("AS3X", "Ackless false");
			returnValue=false;
		}
		return returnValue;
	}

	public void startAcklessMode() {
		acklessMode=true;
	}

	public FSKGenerator Init_Comm_Interface(FSKCommunication comm) {

		Log.v(TAG, "Init_Comm_Interface");

		try {

			// If the context is not an AS3XManager this cast throws, the rest of the try block,
			// timers included, is skipped, and only the generator below is created.
			appManager = (AS3XManager) Bluetooth_Parent_Context;

			// Clears any bytes left from earlier use, so only the header bytes set below are
			// nonzero.
			for (int i = 0; i < 64; i++) {
				cableDiscoveryAck[i] = 0;
				msgToSend[i] = 0;
				keepAlive[i] = 0;
			}

			//Acknowledgement that recognized the Discovery message
			cableDiscoveryAck[0] = (byte) 0x88;
			cableDiscoveryAck[2] = (byte) 0XF8;
			cableDiscoveryAck[3] = 0X01;

			//Keep Alive message
			keepAlive[0] = 0X0A;
			keepAlive[2] = 0X7A;
			keepAlive[3] = 0X01;

			if (Bluetooth_Parent_Context != null) {
				Log.i(tag, " BLE_Init_Comm");
			}

			HBleDevice = AS3XManager.HBleDevice;
			// bleReconnect fires after 2 s and the first keep-alive after keep_live_peroid (80 s).
			mHandler.postDelayed(bleReconnect, 2000);
			mHandler.postDelayed(keepAliveRun, keep_live_peroid);

			Log.i(tag, "Probable Discovery Received");
		} catch (Exception ex) {

			ex.printStackTrace();
		}
		// Created even when the try block failed; mHandler parses incoming frames only once this
		// is non-null.
		generator = new FSKGenerator_BLUETOOTH(comm);
		return generator;
	}

	//Sends the discovery acknowledgement if no start packet has been received yet.
	Runnable bleReconnect = new Runnable() {
		public void run() {
			// Setting the flag before sending keeps this runnable from sending a second ack until
			// a disconnect clears the flag.
			if (!isGotStartPack) {
				isGotStartPack = true;

				SendMessage(cableDiscoveryAck);
				mHandler.postDelayed(discoveryGot, 200);
				// The receiver gets 2000 ms to connect, or 4000 ms in landscape, before
				// programmingModeTimeOut reports a timeout.
				long connectionTimeut = 2000;
				if (Bluetooth_Parent_Context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					connectionTimeut = 4000;
				}
				mHandler.postDelayed(programmingModeTimeOut, connectionTimeut);
			}
		}
	};

	Runnable programmingModeTimeOut = new Runnable() {
		public void run() {
			// Reports RECEIVERS_PROG_TIME_OUT to the app only if no receiver has connected by the
			// time it runs.
			if (!messageHandler.receiverIsConnected) {
				Log.v(TAG, "programmingModeTimeOut");
				Message msg = mHandler.obtainMessage();
				msg.what = AS3XManager.RECEIVERS_PROG_TIME_OUT;
				messageHandler.appMessageHandler.sendMessage(msg);
			}
		}
	};

	Runnable discoveryGot = new Runnable() {
		public void run() {
			// Runs 200 ms after bleReconnect's ack, or 100 ms after the ack for a 0x05 frame.
			discoveryReceived = true;
		}
	};

	/**
	 * Milliseconds between keep-alive checks, which is 80 s.
	 */
	private int keep_live_peroid = 80000;

	Runnable keepAliveRun = new Runnable() {
		public void run() {

			// A keep-alive goes out only when all five request queues are empty, so it never lands
			// between queued reads and writes.
			if (messageHandler.sequentialReadList.size() == 0 && messageHandler.sequentialWriteList.size() == 0
					&& messageHandler.randomWriteList.size() == 0 && messageHandler.crcRequestList.size() == 0
					&& messageHandler.sequentialIdentityReadList.size() == 0) {

				SendMessage(keepAlive);
			}
			// Reposts itself every time, so it keeps running until BLE_DISCONNECT removes it.
			mHandler.postDelayed(keepAliveRun, keep_live_peroid);
		}
	};

	public void SendMessage(byte[] writeBuff) {

		// Frames whose first byte is 6 leave ackReceived as it was; every other frame marks a
		// reply as pending.
		if (writeBuff[0] != 6) {
			ackReceived = false;
		}

		if (mGatt == null) {
			Log.e(tag,"SendMessage: device not open");
		} else {
			try {
				System.arraycopy(writeBuff, 0, msgToSend, 0, writeBuff.length);
				// Setting responseOk lets step 0 of ExecuteBleSend write at once; the caller then
				// blocks until all six writes finish or a step times out.
				responseOk = true;
				ExecuteBleSend();
			} catch (Exception ex) {
				Log.e(tag,ex.getMessage());
			}
			Log.i(tag, "Data Sent");
			Log.i(tag,  "Sent Packet Length:" + writeBuff.length);
			Log.i(tag, byteArrayToHexString(writeBuff, writeBuff.length));
		}
	}

	public int readcount = 0;

	public boolean bReadThreadGoing = false;

	/**
	 * Two lowercase hex digits and a space per byte over the first count bytes; for example {0x0A,
	 * 0xF8} with count 2 gives "0a f8 ". count must not exceed bytes.length.
	 */
	public static String byteArrayToHexString(byte[] bytes, int count) {
		StringBuffer hexstring = new StringBuffer();

		for (int i = 0; i < count; i++) {
			int tempValue = bytes[i] & 0xFF;
			if (tempValue < 16)
				hexstring.append("0");

			hexstring.append(Integer.toHexString(tempValue) + " ");

		}
		return hexstring.toString();
	}

	/**
	 * Messages with what BLE_DISCONNECT trigger teardown; any other what, such as the 0 from
	 * onCharacteristicChanged, means msgRec holds a complete frame.
	 */
	final Handler mHandler = new Handler() {
		int refByte = 0;
		int blockSize = 60;

		public void handleMessage(Message msg) {

			if (msg.what == BLE_DISCONNECT) {

				// Stops keep-alives, ends the FSK machine and the service, and resets the
				// discovery flags so the next connection sends the discovery ack again.
				mHandler.removeCallbacks(keepAliveRun);

				changeFSKState(FSK_STATE.FSK_EXIT);

				messageHandler.stopCommunicationService();

				isGotStartPack = false;

				discoveryReceived = false;

				if(appManager!=null) {
					appManager.syncButton.setBackgroundResource(R.drawable.sync_disconnected);
				}
				Log.i("AS3X", "Disconnected");

				// Clears the local reference and AS3XManager's static one together.
				HBleDevice = AS3XManager.HBleDevice = null;
			} else {

				Log.i("Bytes Rec",
						byteArrayToHexString(msgRec,
								msgRec.length));

				// A frame starting with 0x05 is answered with the discovery ack instead of being
				// parsed.
				if (msgRec[0] == 0X05) {
					Log.v(TAG, "0x05");
					isGotStartPack = true;
					SendMessage(cableDiscoveryAck);
					mHandler.postDelayed(discoveryGot, 100);
				} else {
					if (generator != null) {
						// With refByte 64 each offset 64 - refByte is 0: start byte at msgRec[0],
						// size at [1], data from [2].
						refByte = 64;

						try {
							// Frames starting with 0x07 are not parsed here.
							if (msgRec[0] != 0x07) {
								messageFromReceiver = new STR_FSK_MESSAGE();

								messageFromReceiver.startByte = (char) (msgRec[64 - refByte] & 0xff);
								messageFromReceiver.packetSize = (char) (msgRec[65 - refByte] & 0xff);
								// The header (2), the data and the checksum (2) must fit in 64
								// bytes: packetSize 60 gives 64 and is accepted, 61 is rejected.
								if (messageFromReceiver.packetSize + 4 <= msgRec.length) {
									int i;
									for (i = 0; i < messageFromReceiver.packetSize; i++) {
										messageFromReceiver.data[i] = (char) (msgRec[66 - refByte + i] & 0xff);
									}
									// The checksum is little-endian after the data: with
									// packetSize 3, byte [5] is the low byte and [6] the high
									// byte.
									messageFromReceiver.checksum = (short) ((msgRec[66 - refByte + i + 1] & 0xff) << 8 | (msgRec[66 - refByte + i] & 0xff));

									// Setting ackReceived also ends any audioRecordingRun wait.
									ackReceived = true;
									changeFSKState(FSK_STATE.FSK_RECEIVED_FRAME_RECEIVED);
								} else {
									Log.e(tag,"Message Parsing Error...");
								}
							}
						} catch (Exception ex) {
							Log.e(tag,"Message Parsing Error...");
						}
					}
				}
			}
		}

	};



	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			Log.i("onConnectionStateChange", "Status: " + status);
			switch (newState) {
				// On connect, service discovery starts and the app is told; on disconnect,
				// mHandler does the teardown and the app gets its own BLE_DISCONNECT.
				case BluetoothProfile.STATE_CONNECTED:
					mConnectionState = STATE_CONNECTED;
					Log.i("gattCallback", "STATE_CONNECTED");
					gatt.discoverServices();
					Message connectedMsg=mHandler.obtainMessage();
					connectedMsg.what= AS3XManager.BLE_CONNECTED;
					messageHandler.appMessageHandler.sendMessage(connectedMsg);
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					mConnectionState = STATE_DISCONNECTED;
					Log.e("gattCallback", "STATE_DISCONNECTED");
					Message msg = mHandler.obtainMessage();
					msg.what = BLE_DISCONNECT;
					mHandler.sendMessage(msg);

					Message disconnectedMsg=mHandler.obtainMessage();
					disconnectedMsg.what= AS3XManager.BLE_DISCONNECT;
					messageHandler.appMessageHandler.sendMessage(disconnectedMsg);

					break;
				default:
					Log.e("gattCallback", "STATE_OTHER");
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			List<BluetoothGattService> services = gatt.getServices();

			Log.i("onServicesDiscovered", "");
			for (BluetoothGattService service : services) {
				Log.i("Service Name", service.getUuid().toString());
				List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
				for (BluetoothGattCharacteristic characteristic : characteristics) {
					Log.i("Characteristic Desc", characteristic.getUuid().toString());
					if (characteristic.getUuid().toString().equals("a960c0e1-5fc2-462d-861d-c0f567f69d70")) {
						dataCharacteristic = characteristic;
						// Enable Notifications
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor gatDesc = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
						gatDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(gatDesc);
						Log.i("Notification Set..", gatDesc.getUuid().toString());
					}

					if (characteristic.getUuid().toString().equals("a960c0e2-5fc2-462d-861d-c0f567f69d70"))
						blePacketValidCharacteristic = characteristic;

					for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
						Log.i("     Gatt Desc", descriptor.getUuid().toString());
					}
				}

			}

			//Notify the app once both required characteristics were found
			if (dataCharacteristic != null && blePacketValidCharacteristic != null) {

				Message msg = mHandler.obtainMessage();
				msg.what = AS3XManager.GATT_SERVICES_DISCOVERED;
				messageHandler.appMessageHandler.sendMessage(msg);

			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			byte[] data = characteristic.getValue();

			Log.i("Data Read..", byteArrayToHexString(data, data.length));

			// Caps the copy at the room left in msgRec. With 20-byte notifications, fills of 20,
			// 40 and 60 are followed by 4 bytes from the next one, which completes the frame; that
			// notification's other 16 bytes are dropped.
			int copyLength = Math.min(data.length, msgRec.length - readLength);
			System.arraycopy(data, 0, msgRec, readLength, copyLength);

			readLength += copyLength;
			if (readLength >= 64) {
				readLength = 0;
				// Clearing responseOk here stalls any write still in progress until the next
				// successful write callback, or until ExecuteBleSend's step time runs out.
				responseOk = false;
				Message msg = mHandler.obtainMessage();
				// An obtained message has what 0, which mHandler treats as a received frame.
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i("onCharacteristicRead", characteristic.toString());
			byte[] data = characteristic.getValue();
			Log.i("Data OnRead Size = ", " " + data.length);
		}

		// A successful write advances ExecuteBleSend one step. A failed write leaves responseOk
		// false, so the send loop waits until its step time runs out.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				state++;
				responseOk = true;
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.i("Desc Read Status = ", ""
					+ status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("Desc Write Success", "");
			} else {
				Log.i("Desc Write Failure ", ""
						+ status);
			}
		}
	};

	public void connectToDevice(BluetoothDevice device) {
		// Does nothing if a client already exists.
		if (mGatt == null) {
			mGatt = device.connectGatt(Bluetooth_Parent_Context, false, gattCallback);

		}
	}

	public boolean connect(final String address, BluetoothAdapter mBluetoothAdapter) {
		// Returns false for a null adapter or address, or when the adapter yields no device.
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}

		// Previously connected device.  Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
				&& mGatt != null) {
			// Same address with a kept client: that client is reconnected instead of opening a new
			// one.
			if (mGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {

			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false. A client kept for another address is closed first.
		if (mGatt != null)
			mGatt.close();
		mGatt = device.connectGatt(Bluetooth_Parent_Context, false, gattCallback);
		// On Android 8.0 and later, when the adapter supports 2M or Coded PHY, 1M PHY is requested
		// for both transmit and receive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(mBluetoothAdapter.isLe2MPhySupported() || mBluetoothAdapter.isLeCodedPhySupported()) {
				mGatt.setPreferredPhy(BluetoothDevice.PHY_LE_1M, BluetoothDevice.PHY_LE_1M, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
			}
		}
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	public void disconnect() {
		if (mGatt != null) {
			// Only disconnects; the client is kept so connect can reuse it, and the
			// STATE_DISCONNECTED callback does the teardown.
			mGatt.disconnect();
		}
	}

	/**
	 * Busy-waits on the calling thread through six steps, each gated by the previous write's
	 * callback. The sequence is flag 1, then bytes 0-15, 16-31, 32-47 and 48-63, then flag 0. It
	 * returns after the sixth write succeeds, or when a step waits more than 1 s for its callback
	 * (a failed write, a dropped link), and then resets state to 0 for the next frame.
	 * It needs both characteristics from onServicesDiscovered.
	 */
	public void ExecuteBleSend() {

		long stepStart = System.currentTimeMillis();
		// stepStart is reset at every write, so the 1000 ms limit applies to each step, not to the
		// whole frame.
		while (state <= 5 && System.currentTimeMillis() - stepStart < 1000) {
			if (responseOk) {
				stepStart = System.currentTimeMillis();
				switch (state) {
					case 0:
						// responseOk is cleared before each write so the loop waits for that
						// write's callback before the next step.
						responseOk = false;
						blePacketValidCharacteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
						mGatt.writeCharacteristic(blePacketValidCharacteristic);
						break;
					case 1:
						responseOk = false;
						byte[] dataPacket = new byte[16];
						System.arraycopy(msgToSend, 0, dataPacket, 0, 16);
						dataCharacteristic.setValue(dataPacket);
						mGatt.writeCharacteristic(dataCharacteristic);
						break;
					case 2:
						responseOk = false;
						byte[] dataPacket1 = new byte[16];
						System.arraycopy(msgToSend, 16, dataPacket1, 0, 16);
						dataCharacteristic.setValue(dataPacket1);
						mGatt.writeCharacteristic(dataCharacteristic);
						break;
					case 3:
						responseOk = false;
						byte[] dataPacket2 = new byte[16];
						System.arraycopy(msgToSend, 32, dataPacket2, 0, 16);
						dataCharacteristic.setValue(dataPacket2);

						mGatt.writeCharacteristic(dataCharacteristic);
						break;
					case 4:
						responseOk = false;
						byte[] dataPacket3 = new byte[16];
						System.arraycopy(msgToSend, 48, dataPacket3, 0, 16);
						dataCharacteristic.setValue(dataPacket3);

						mGatt.writeCharacteristic(dataCharacteristic);
						break;
					case 5:
						responseOk = false;
						blePacketValidCharacteristic.setValue(0, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
						mGatt.writeCharacteristic(blePacketValidCharacteristic);
						break;
					default:
				}
			}


			try {
				// A zero-length sleep only yields between polls of the volatile flags.
				Thread.sleep(0);
			} catch (Exception ex) {
			}


		}
		// Reset even after a timeout, so the next frame starts from step 0.
		state = 0;
	}
}
