/*
 * Lays out an STR_FSK_MESSAGE as a 64-byte frame and hands it to
 * FSKCommunication_BLUETOOTH.SendMessage. Init_Comm_Interface constructs it with that class, so
 * the cast in sendMessages holds. The byte-level and audio methods do nothing here.
 */
package org.brinodex.programmer.communication.bluetooth;

import android.util.Log;

import org.brinodex.programmer.communication.STR_FSK_MESSAGE;
import org.brinodex.programmer.communication.SerialMessageHandler;
import org.brinodex.programmer.communication.adapter.FSKCommunication;
import org.brinodex.programmer.communication.adapter.FSKGenerator;

public class FSKGenerator_BLUETOOTH extends FSKGenerator {

	private final String TAG = FSKGenerator_BLUETOOTH.class.getSimpleName();
	public static String tag = "AS3X_Blue";
	private FSKCommunication fskHandler;

	public FSKGenerator_BLUETOOTH(FSKCommunication handler) {
		super(handler);
		fskHandler = handler;
	}

	public void setMessageToSend(STR_FSK_MESSAGE newMessage) {
		messageToSend = newMessage;
	}


	public boolean getNextByte() {
		// Returns false; no byte-by-byte output is used on this link.
		return false;
	}


	public void sendMessages() {

		byte[] tempMsg = new byte[64];
		int checkSum = SerialMessageHandler.CHECKSUM32_SEED;

		// Layout: [0] start byte, [1] size, the data from [2], then the low and high checksum
		// bytes. With packetSize 3 the data fills [2..4] and the checksum [5] and [6]. packetSize
		// must not exceed 60 for this to fit in 64 bytes.
		tempMsg[0] = (byte) messageToSend.startByte;
		tempMsg[1] = (byte) messageToSend.packetSize;

		for (int i = 0; i < messageToSend.packetSize; i++) {
			tempMsg[i + 2] = (byte) messageToSend.data[i];
		}

		int i;
		for (i = 0; i < messageToSend.packetSize + 2; i++) {
			checkSum += tempMsg[i];
		}

		tempMsg[i] = (byte) (messageToSend.checksum & 0xff);
		tempMsg[i + 1] = (byte) (messageToSend.checksum >> 8);

		((FSKCommunication_BLUETOOTH) fskHandler).SendMessage(tempMsg);
	}

	public void sendAcklessMessages() {

		Log.v(TAG, "sendAcklessMessages");

	}

	@Override
	public void forceStopAudioTrack() {

	}
}
