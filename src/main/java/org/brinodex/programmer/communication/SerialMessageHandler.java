/*
 * Queues register reads and writes, CRC checks and control requests for a connected receiver, and
 * turns them one at a time into FSK messages handed to the active link's generator; it also checks
 * and applies the receiver's replies. prepareNextPacket picks the next request in a fixed priority
 * order and builds at most one message per call. processValidMessage verifies each reply's
 * checksum, dispatches on its start byte, writes received bytes into the current model's register
 * or identity image, and posts progress messages to the application handler. The two sides share
 * the queues and the flags receiverIsConnected, checkSumFailed, saveFlash and safeChecksumReq.
 * initCommunicationService must run before startCommunicationService, connect or any send.
 */
package org.brinodex.programmer.communication;

import android.bluetooth.BluetoothAdapter;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.communication.adapter.FSKCommunication;
import org.brinodex.programmer.communication.audio.FSKCommunication_Audio;
import org.brinodex.programmer.communication.bluetooth.FSKCommunication_BLUETOOTH;
import org.brinodex.programmer.communication.usb.FSKCommunication_USB;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.ref.CheckSum;

public class SerialMessageHandler {

	private static final String TAG = "SerialMessageHandler";
	private static final String tag = "AS3X";
	/**
	 * Chunk size for sequential transfers: two of the sixteen data bytes carry the little-endian
	 * start address, which leaves fourteen payload bytes.
	 */
	private static final int MAX_SEQUENTIAL_TO_SEND = 16 - 2;
	/**
	 * Upper bound on data bytes per message; the sequential builders stop copying once the running
	 * index reaches it.
	 */
	private static final int MAX_FSK_MESSAGE = 16;
	
	/**
	 * Set to the queue length when sequential ranges are queued, decremented on each sequential
	 * read or write ack, and reset to zero when prepareNextPacket finds nothing to send.
	 */
	public int packetsToSend = 0;
	
	/**
	 * Port chosen in initCommunicationService; prepareNextPacket and sendDiscoveryRequest branch
	 * on it.
	 */
	public int connectedPort = 0;
	private AS3XManager applicationManager;
	
	public boolean isSerial;
	/**
	 * Set when a reply fails its checksum or carries a NACK or unknown start byte. While it is
	 * true, prepareNextPacket triggers a transmit without building a new message, so the generator
	 * keeps the message it already holds.
	 */
	public boolean checkSumFailed;
	@SuppressWarnings("unused")
	private int successPackets = 0;
	/**
	 * Failure counters; checkSumFailedCounter is logged in the summary that follows a completed
	 * burst.
	 */
	private int timeoutCounter = 0;
	private int checkSumFailedCounter = 0;
	/**
	 * Drives sendSaveFlashCommand, which clears it as soon as the save request is built;
	 * shouldSaveFlash is tracked separately and cleared only by a flash-save ack or a full-block
	 * CRC match.
	 */
	public boolean saveFlash;
	
	public FSKCommunication communicationLink;
	private ArrayList<STR_FSK_MESSAGE> messagesToSend;
	/**
	 * Set by a discovery ack and cleared by stopCommunicationService; while it is false, most
	 * enqueue methods drop their input and prepareNextPacket keeps sending discovery requests.
	 */
	public boolean receiverIsConnected;
	/**
	 * Set only when the CRC of the whole register block matches the receiver's.
	 */
	public boolean receiverIsSync = false;
	public Handler appMessageHandler;
	
	private int timeoutCount = 0;
	private boolean sendUIMessage;
	public boolean shouldSaveFlash;
	
	/**
	 * End-exclusive byte range [initialAddress, finalAddress) of register bytes that is waiting to
	 * be turned into sequential reads or writes by syncAddressWithCommand.
	 */
	private class AddressToSync {
		public short initialAddress = 0;
		public short finalAddress = 0;
	}
	
	/**
	 * One pending CRC query. sendCRCRequest only peeks at the head entry, and the CRC-ack branch
	 * removes it, so a request stays queued until it is answered.
	 */
	private class CRCRequest {
		public int address = 0;
		public short size = 0;
	}
	
	
	/**
	 * Sequential entries are removed when their message is built, not when it is acked, so an
	 * empty list means the last chunk has been sent.
	 */
	public ArrayList<SequentialMessage> sequentialReadList;
	public ArrayList<SequentialMessage> sequentialIdentityReadList;
	public ArrayList<SequentialMessage> sequentialWriteList;

	/**
	 * A single-byte register write; writeRegisterRandom keeps one entry per address, so the latest
	 * value wins.
	 */
	private class RandomWrite {
		public int address = 0;
		public byte value = 0;
	}
	/**
	 * A chunk of consecutive register bytes. The length of value is toAddress - fromAddress; for
	 * example, (14, 28) gives 14 bytes at address 14. Read chunks leave value zeroed, and only its
	 * length matters to the message.
	 */
	private class SequentialMessage {
		public short address;
		public byte[] value;
		public SequentialMessage(int fromAddress, int toAddress){
			this.address = (short) fromAddress;
			this.value = new byte[toAddress - fromAddress];
		}
	}
	public ArrayList<RandomWrite> randomWriteList ;
	/**
	 * True while the outstanding CRC request is the one that discovery issues at 1344/45. It makes
	 * the next CRC ack count as a model identification rather than a sync check.
	 */
	private boolean safeChecksumReq;
	public boolean modelIdentified;
	public long safeChecksum;
	private Thread communicationLinkThread;
	public boolean acklessMode;
	/**
	 * When true, prepareNextPacket returns without doing anything.
	 */
	public boolean lockTransmition;
	/**
	 * Filled by verifySync when a partial CRC mismatches and drained by syncAddressWithCommand.
	 */
	public ArrayList<AddressToSync> addressToSync;
	public ArrayList<CRCRequest> crcRequestList;
	/**
	 * Starting value that checkSum16 adds to the byte sum of any non-empty buffer.
	 */
	public static final int CHECKSUM32_SEED = 368;

	public SerialMessageHandler(AS3XManager mainApplication, Handler applicationHandler) {
		sequentialReadList 	= new ArrayList<SerialMessageHandler.SequentialMessage>();
		sequentialIdentityReadList 	= new ArrayList<SerialMessageHandler.SequentialMessage>();
		sequentialWriteList = new ArrayList<SerialMessageHandler.SequentialMessage>();
		addressToSync 	    = new ArrayList<SerialMessageHandler.AddressToSync>();
		randomWriteList  	= new ArrayList<SerialMessageHandler.RandomWrite>();
		crcRequestList		= new ArrayList<SerialMessageHandler.CRCRequest>();
		applicationManager 	= mainApplication;
		messagesToSend 		= new ArrayList<STR_FSK_MESSAGE>();
		receiverIsConnected = false;
		appMessageHandler = applicationHandler;
		sendUIMessage = false;
		shouldSaveFlash = false;
		acklessMode = false;
		lockTransmition = false;
		
	}
	

	/**
	 * Sums the low byte of each of the first totalPackets chars onto the seed and truncates the
	 * total to 16 bits through the char cast. For example, {0x01, 0x02} with totalPackets 2 gives
	 * 368 + 3 = 371. A zero count or an empty buffer returns 0 with no seed added. Every caller
	 * passes packetSize + 2.
	 */
	public char checkSum16(char buffer[], int totalPackets){
		int checkSum = 0;
		if (totalPackets != 0 && buffer.length != 0){
			checkSum = CHECKSUM32_SEED;
			for (int i = 0; i < totalPackets; i++){
				checkSum += buffer[i] & 0xFF;				
			}			
		}		
		return (char) checkSum;
	}
	
	/**
	 * Creates the link only when none exists, so a later call is ignored even if it names a
	 * different port. An unknown port still records connectedPort but leaves the link null.
	 */
	public void initCommunicationService(int port){
		if (communicationLink == null){
			Log.i(TAG, "Start Communication: " + port);
			connectedPort = port;
			if (port == FSKCommunication.PORT_AUDIO){
				communicationLink = new FSKCommunication_Audio(appMessageHandler, this, port, AS3XManager.mContext);
			}else if (port == FSKCommunication.PORT_USB){
				communicationLink = new FSKCommunication_USB(appMessageHandler, this, port, AS3XManager.mContext);
			}else if (port == FSKCommunication.PORT_BLUETOOTH){
				if (communicationLink == null)
				communicationLink = new FSKCommunication_BLUETOOTH(appMessageHandler, this, port, AS3XManager.mContext);
			}
		}
	}
	
	/**
	 * Runs the existing link on a new thread; it does nothing if initCommunicationService has not
	 * created a link.
	 */
	public void startCommunicationService(int port){
		if (communicationLink != null){			
			communicationLinkThread = new Thread(communicationLink);
			communicationLinkThread.start();
		}
	}
	
	/**
	 * Valid only when the link was created for the Bluetooth port; with any other link type, the
	 * cast throws ClassCastException.
	 */
	public void connect(String address, BluetoothAdapter mBluetoothAdapter ){
		((FSKCommunication_BLUETOOTH)communicationLink).connect(address, mBluetoothAdapter);
	}
	
	public void disconnect(){
		((FSKCommunication_BLUETOOTH)communicationLink).disconnect();
	}
	
	/**
	 * Sets forceStop before interrupting the thread so the link's loop can see the request, then
	 * cleans up. The link reference is kept, so a later initCommunicationService will not create a
	 * new one.
	 */
	public void stopCommunicationService(){
		if (communicationLink != null){
			communicationLink.forceStop = true;
			if (communicationLinkThread != null){
				communicationLinkThread.interrupt();
			}
			communicationLink.stopAndClean();
		}		
		receiverIsConnected = false;
	}
	
	/**
	 * Takes effect only while connected and not already ackless; stopAcklessMode copies the flag
	 * straight into the link instead.
	 */
	public void startAcklessMode() {
		if (!acklessMode && receiverIsConnected) {
			acklessMode = true;
			communicationLink.startAcklessMode();
		}
	}
	
	public void stopAcklessMode() {
		if (receiverIsConnected) {
			acklessMode = false;
			communicationLink.acklessMode = acklessMode;
		}
	}
	
	@SuppressWarnings("unused")
	private void verifySync(long receiverSum, short initialAddress, short finalSyncAddress) {
		Structs tempParameters = applicationManager.modelCache.getCurrentModel().registerStruct;
		byte[] crcBuff = new byte[finalSyncAddress];
        for (int i = initialAddress; i < (initialAddress + finalSyncAddress); i++) {
            crcBuff[i - initialAddress] = tempParameters.regs.asByte[i];
        }
        CheckSum checkSum =new CheckSum();
        // The CRC covers finalSyncAddress/4 words with integer division, so a size of 45 covers 11
        // words, which is 44 bytes.
        long crcApp = checkSum.CRC_CalcBlockCRC(crcBuff, finalSyncAddress/4);
        if (finalSyncAddress == Structs.SIZE_FP_REGS) {
        	
        	if (receiverSum != crcApp) {
        		int blockSize = 232;
        		for (int address = 0; address < finalSyncAddress; address+=blockSize) {
        			requestCRCFromAddressAndSize(address, (short) blockSize);
    			}
        		Message failedSyncMessage = appMessageHandler.obtainMessage();
            	failedSyncMessage.what = AS3XManager.SHOW_CONNECTING_DIALOG;
        		appMessageHandler.sendMessage(failedSyncMessage);
        		Log.i(TAG, "Failed Checksum Receiver = " + receiverSum + " APP = " + crcApp);
        		shouldSaveFlash = true;
            } else {
            	// In Sync Done
            	receiverIsSync = true;
            	shouldSaveFlash = false;
            	Log.i(TAG, "Receiver in Sync");
            }
        } else {
        	
        	Message failedSyncMessage = appMessageHandler.obtainMessage();
        	failedSyncMessage.what = AS3XManager.UPDATE_CONNECTING_DIALOG;
    		appMessageHandler.sendMessage(failedSyncMessage);
        	if (receiverSum != crcApp) {
        		Log.v(TAG, "addAddressToSyncFromAddressToAddress");
        		addAddressToSyncFromAddressToAddress(initialAddress, (short)(initialAddress + finalSyncAddress));
        		shouldSaveFlash = true;
            	Log.i(TAG, "Address " + initialAddress + " OUT of sync");
            } else {
            	Log.i(TAG, "Address " + initialAddress + " IN  sync");
            }
        	// The CRC-ack branch removes the head request before calling here, so an empty list
        	// means this was the last answer; only then does any out-of-sync range trigger
        	// REQUEST_SYNC_VIEW.
        	if (crcRequestList.size() == 0) {
        		//Verify if the addressToSync list is empty or if there is some data to send
        		Log.i(TAG, "NO MORE SYNC REQ");
        		if (addressToSync.size() != 0) {
            		Log.v(TAG, "addressToSync " + addressToSync.size());
            		Message syncMessage = appMessageHandler.obtainMessage();
            		syncMessage.what = AS3XManager.REQUEST_SYNC_VIEW;
            		appMessageHandler.sendMessage(syncMessage);
            	}
        	}
        }
        
    }
	
	@SuppressWarnings("unused")
	public boolean processValidMessage(STR_FSK_MESSAGE messageFromReceiver){
		boolean temp = false;
		Model tempModel = applicationManager.modelCache.getCurrentModel();
		if (messageFromReceiver.checksum == checkSum16(messageFromReceiver.getRawBytes(), messageFromReceiver.packetSize + 2)){		
			
			successPackets = successPackets + 1;
			Log.i(TAG, "Success = " + successPackets);
			// Marks the generator's ack before dispatch, so a well-formed NACK or unknown start
			// byte still counts as an ack.
			communicationLink.generator.ackReceived = true;
			timeoutCounter = 0;
			timeoutCount = 0;
			temp = true;
			
			if (messageFromReceiver.startByte == Structs.START_BYTE_IQ_REQ_ACK){//DISCOVERY RESPONSE
				
				receiverIsConnected = true;
				// Discovery reply: data[7] is stored as connectedReceiverVersion and data[4] as
				// ProductCode. Three product codes set numberOfChannels; any other code leaves it
				// unchanged.
				applicationManager.modelCache.getCurrentModel().connectedReceiverVersion = ((int)messageFromReceiver.data[7] & 0xFF);
				applicationManager.connectedReceiverVersion = (int)messageFromReceiver.data[7] & 0xFF;
				Log.v(TAG, "connectedReceiverVersion " + applicationManager.modelCache.getCurrentModel().connectedReceiverVersion);
				Log.v(TAG, "((int)messageFromReceiver.data[7] & 0xFF) " + ((int)messageFromReceiver.data[7] & 0xFF));
				Log.v(TAG, "(messageFromReceiver.data[7] & 0xFF) " + (messageFromReceiver.data[7] & 0xFF));
				applicationManager.modelCache.getCurrentModel().ProductCode =  (int) messageFromReceiver.data[4] & 0xFF;
				applicationManager.ProductCode =  (int) messageFromReceiver.data[4] & 0xFF;
				if (applicationManager.modelCache.getCurrentModel().ProductCode == 0xEE) applicationManager.modelCache.getCurrentModel().numberOfChannels = 7;
				 else if (applicationManager.modelCache.getCurrentModel().ProductCode == 0xDB) applicationManager.modelCache.getCurrentModel().numberOfChannels = 9;
				 else if (applicationManager.modelCache.getCurrentModel().ProductCode == 0xD9) applicationManager.modelCache.getCurrentModel().numberOfChannels = 6;
				// A version different from the model's sends a CRC request for 45 bytes at 1344 as
				// a model identification. A matching version verifies the whole register block
				// against the CRC carried in data[0..3].
				if (messageFromReceiver.data[7] != tempModel.parameterVersion) {
					safeChecksumReq = true;
					safeChecksum = 0;
					checkSumFailed = false;
					Log.v(TAG, "requestCRCFromAddressAndSize from diff parameterVersion");
					requestCRCFromAddressAndSize(1344, (short)45);
				} else {
					Log.v(TAG, "verifySync from same parameterVersion " + tempModel.parameterVersion);
					long receivedSum = 0;
					for (int i = 0; i < 4 ; i++) {
						// Assembles the CRC little-endian; bytes 0x78, 0x56, 0x34, 0x12 give
						// 0x12345678.
						receivedSum = receivedSum | ((long)(messageFromReceiver.data[i] & 0xFF) << (8 * i));
					}
					receivedSum &= 0xFFFFFFFFL;
					verifySync(receivedSum, (short)0, (short) Structs.SIZE_FP_REGS);
					
				}
				checkSumFailed = false;
				
			} else if (messageFromReceiver.startByte == Structs.START_BYTE_CRC_REQ_ACK){//CRC RESPONSE
				// Identification reply: drops the head request and compares the value with the
				// current model's ModelUID. A match marks the model identified. A mismatch picks a
				// label from the receiver version or known CRC values and may raise a
				// model-mismatch alert.
				if (safeChecksumReq) {
					crcRequestList.remove(0);
					long receivedSum = 0;
					for (int i = 0; i < 4 ; i++) {
						receivedSum |=(long)(messageFromReceiver.data[i] << (8 * i));
					}			  			
					safeChecksum = receivedSum;
					if (applicationManager.modelCache.getCurrentModel().ModelUID == safeChecksum) {
						modelIdentified = true;
						sendDiscoveryRequest();
					} else {
						//Trigger dialog to warn user that the current model is wrong.
						String msgData = "SAFE";
						if (applicationManager.modelCache.getCurrentModel().connectedReceiverVersion == 255) msgData = "Open_Stock";
						else if ( safeChecksum == 387066209) msgData = "Night Visionaire";
						else if ( safeChecksum == 1549500265) msgData = "P51 S";
						else if ( safeChecksum == 22246395) msgData = "Ultimate 2";
						else if ( safeChecksum == -1991686530) msgData = "Conscendo S";
						else msgData = "SAFE";
						int selectedModelCount = 0;
						int numberOfModels = applicationManager.modelCache.numberOfModels();
						Model tempModelforCheck;
						Log.v(TAG, "current model connectedReceiverVersion== " + applicationManager.modelCache.getCurrentModel().connectedReceiverVersion);
						// Check if a model is correctly selected
						synchronized (this) {
							// Counts the cached models whose parameterVersion equals the
							// receiver's version, and holds this instance's lock while iterating.
							for (int i = 0; i < numberOfModels; i++) {
								tempModelforCheck = applicationManager.modelCache.getModelAtIndex(i);
								Log.v(TAG, "tempModel  connectedReceiverVersion>>" +tempModelforCheck.connectedReceiverVersion );
								if (tempModelforCheck.parameterVersion == applicationManager.modelCache.getCurrentModel().connectedReceiverVersion ) {	
									Log.v(TAG, "selectedModelCount " +selectedModelCount );
									selectedModelCount ++;
								}
							}
						}
						checkSumFailed = false;
						// No matching cached model raises the create-only alert, and at least one
						// raises the create-or-select alert. If the current model already has the
						// receiver's version, no alert is posted.
						if ((selectedModelCount == 0) &&  ( applicationManager.modelCache.getCurrentModel().parameterVersion != 
								                            applicationManager.modelCache.getCurrentModel().connectedReceiverVersion)) { 
							Message failedSyncMessage = appMessageHandler.obtainMessage();
							failedSyncMessage.what = AS3XManager.MODEL_MISSMATCH_CREATE_ONLY_ALERT;
							failedSyncMessage.obj = msgData;
							appMessageHandler.sendMessage(failedSyncMessage);
						} else if (applicationManager.modelCache.getCurrentModel().parameterVersion != applicationManager.modelCache.getCurrentModel().connectedReceiverVersion) { 
							Message failedSyncMessage = appMessageHandler.obtainMessage();
							failedSyncMessage.what = AS3XManager.MODEL_MISSMATCH_CREATE_SELECT_ALERT;
							failedSyncMessage.obj = msgData;
							appMessageHandler.sendMessage(failedSyncMessage);
						
						}
					}
					safeChecksumReq = false;	
					checkSumFailed = false;
				} else {
					Log.v(TAG, "verifySync safeChecksumReq " + safeChecksumReq);
					long receivedSum = 0;
					for (int i = 0; i < 4 ; i++) {
						receivedSum = receivedSum | ((long)(messageFromReceiver.data[i] & 0xFF) << (8 * i));
					}
					receivedSum &= 0xFFFFFFFFL;
					// Pops the request this reply answers; with an empty list, remove(0) throws
					// IndexOutOfBoundsException.
					CRCRequest tempCRC = crcRequestList.remove(0);
					short tempAddress =  (short) tempCRC.address;
					short tempSize =  tempCRC.size;
					
					verifySync(receivedSum, tempAddress, tempSize);
					checkSumFailed = false;
				}
				
				
			} else if (messageFromReceiver.startByte == Structs.START_BYTE_KEEP_ALIVE_ACK){
				// acknowledged, nothing to process
			} else if (messageFromReceiver.startByte == Structs.START_BYTE_FLASH_SAVE_ACK){
				Log.i(TAG, "FLASH SAVED ");
				shouldSaveFlash = false;
				checkSumFailed = false;
			} else if (messageFromReceiver.startByte == Structs.START_BYTE_READ_RAM_ACK){
				// acknowledged, nothing to process
			} else if (messageFromReceiver.startByte == Structs.START_BYTE_READ_IDENT_SEQ_ACK){
				
				processSequentialIdentityReadFromReceiver(messageFromReceiver);
				checkSumFailed = false;
			} else if (messageFromReceiver.startByte == Structs.START_BYTE_READ_SEQ_ACK){
				// Stores the chunk under this instance's lock. Because entries leave the list when
				// sent, an empty list here means the last read was acked, so the model is saved
				// and READ_COMPLETE is posted.
				synchronized (this) {
					processSequentialReadFromReceiver(messageFromReceiver);
				}
				packetsToSend = packetsToSend - 1;
				Message UIMessage = appMessageHandler.obtainMessage();
				UIMessage.what = AS3XManager.UPDATE_UI_PARTIAL;
				appMessageHandler.sendMessage(UIMessage);
				checkSumFailed = false;
				if (sequentialReadList != null) {
					if (sequentialReadList.size() == 0) {
						applicationManager.modelCache.saveModel();
						Message messageToManager = appMessageHandler.obtainMessage();
						messageToManager.what = AS3XManager.READ_COMPLETE;
						appMessageHandler.sendMessage(messageToManager);
					}			
				}

			}	else if (messageFromReceiver.startByte == Structs.START_BYTE_WRITE_RAM_ACK || messageFromReceiver.startByte == Structs.START_BYTE_WRITE_SEQ_ACK) {
				Log.v(TAG, "Random write");
				checkSumFailed = false;
				shouldSaveFlash = true;
				Log.v(TAG, "communicationLink.generator.ackReceived " + communicationLink.generator.ackReceived);
				saveFlash = true;
				packetsToSend = packetsToSend - 1;
        		Message UIMessage = appMessageHandler.obtainMessage();
        		UIMessage.what = AS3XManager.UPDATE_UI_PARTIAL;
        		appMessageHandler.sendMessage(UIMessage);
        		if (sequentialWriteList.size() == 0) {
        			applicationManager.modelCache.saveModel();
        			Message messageToManager = appMessageHandler.obtainMessage();
        			messageToManager.what = AS3XManager.WRITE_COMPLETE;
        			appMessageHandler.sendMessage(messageToManager);
				}
			}	else if (messageFromReceiver.startByte == Structs.START_BYTE_SERIAL_ACK) {
				checkSumFailed = false;
				isSerial = false;
				// Copies 30 bytes from data[2] onward into SerialNumber; clearing isSerial stops
				// prepareNextPacket from sending serial requests.
				System.arraycopy(messageFromReceiver.data, 2, applicationManager.SerialNumber, 0, 30);
			} else if (messageFromReceiver.startByte == Structs.START_BYTE_NACK) {
				// Returns before the shared UI update below, so a NACK posts nothing.
				checkSumFailed = true;
				shouldSaveFlash = true;
				Log.i(TAG, "FIRST BYTE START_BYTE_NACK");
				return false;
			} else {
				checkSumFailed = true;
				Log.i(TAG, "FIRST BYTE NOT RECOGNIZED");
				return false;
			}
			// Posted for every accepted start byte, so the sequential read and write branches post
			// UPDATE_UI_PARTIAL twice.
			Message UpdateUI = appMessageHandler.obtainMessage();
			UpdateUI.what = AS3XManager.UPDATE_UI_PARTIAL;
			appMessageHandler.sendMessage(UpdateUI);
			
		}
		else {			
			// ackReceived is left untouched here, unlike on a match.
			checkSumFailed = true;
			checkSumFailedCounter++;
			timeoutCounter++;
			Log.i(TAG, "FAILED CHECKSUM = " + checkSumFailedCounter);
			temp = false;
		}		
		return temp;
	}

	public void isSaveFlash(boolean isSaveFlash) {
		saveFlash = isSaveFlash;		
	}
	
	/**
	 * On a new thread, refreshes both byte images from their field values, then copies each byte
	 * that differs into the current model. When connected, each such byte is also queued as a
	 * random write. The images are assumed to have equal length. Converting bytes back to values
	 * at the end makes the model's fields match the copied bytes.
	 */
	public void setNewReceiverStruct(final Structs newStruct) {
		Thread storeThread = new Thread(new Runnable(){
		    public void run() {
		    	newStruct.regs.synchronizeValuesToAsByte();
				applicationManager.modelCache.getCurrentModel().registerStruct.regs.synchronizeValuesToAsByte();
				// Sets applicationManager.messageGenerator.lockTransmition for the duration of the
				// diff and clears it when the loop ends.
				applicationManager.messageGenerator.lockTransmition = true;
				for (int i=0; i < newStruct.regs.asByte.length;  i++ ) {
					// Verify if the new struct has new values at index
					if (newStruct.regs.asByte[i] != applicationManager.modelCache.getCurrentModel().registerStruct.regs.asByte[i] ) {
						// When disconnected, the model is still updated but no write is queued.
						if (receiverIsConnected) {
							writeRegisterRandom(i, newStruct.regs.asByte[i]);
						}
						Log.i("info" , "index:" + i + 
								"new Value: " + newStruct.regs.asByte[i] + 
								" Old Value: " + applicationManager.modelCache.getCurrentModel().registerStruct.regs.asByte[i]
								);
						applicationManager.modelCache.getCurrentModel().registerStruct.regs.asByte[i] =  newStruct.regs.asByte[i];
						
					}
				}
				applicationManager.messageGenerator.lockTransmition = false;
				applicationManager.modelCache.getCurrentModel().registerStruct.regs.synchronizeAsByteToValues();	
		    }
		});
		storeThread.start();		
		
	}
	
	
	public void processSequentialReadFromReceiver(STR_FSK_MESSAGE message_fromRec){
		
		Structs tempParameters = applicationManager.modelCache.getCurrentModel().registerStruct;
		// Start address is little-endian in data[0..1]. For example, 0x1C, 0x00 with packetSize 16
		// writes 14 payload bytes from data[2] into addresses 28 to 41. Addresses outside the
		// register block, or writes past either array, are skipped.
		short index = (short) ((message_fromRec.data[1] <<  8) & 0xFF00 | message_fromRec.data[0]);
		if (index >= 0 && index < Structs.SIZE_FP_REGS) {
			for (int i = 0; i < message_fromRec.packetSize -2 ; i++) {
				if (index + i >= tempParameters.regs.asByte.length || i + 2 >= message_fromRec.data.length) break;
				tempParameters.regs.asByte[index + i] = (byte) message_fromRec.data[i + 2];
			}
		}
		tempParameters.regs.synchronizeAsByteToValues();
		
	}
	
	public void processSequentialIdentityReadFromReceiver(STR_FSK_MESSAGE message_fromRec){
		
		Structs tempParameters = applicationManager.modelCache.getCurrentModel().registerStruct;
		short index = (short) ((message_fromRec.data[1] <<  8) & 0xFF00 | message_fromRec.data[0]);
		// Same layout as the register read, limited to addresses below 64 in the identity image.
		if (index >= 0 && index < 64) {
			for (int i = 0; i < message_fromRec.packetSize -2 ; i++) {
				if (index + i >= tempParameters.identity.asByte.length || i + 2 >= message_fromRec.data.length) break;
				tempParameters.identity.asByte[index + i] = (byte) message_fromRec.data[i + 2];
			}
		}
		tempParameters.identity.synchronizeAsByteToValues();
		
	}


	public void reconnectionTimeout() {
		Message messageToManager = appMessageHandler.obtainMessage();
		messageToManager.what = AS3XManager.FSK_SERVICE_TIMEOUT;
		appMessageHandler.sendMessage(messageToManager);
	}
	
	/**
	 * Dropped without notice when not connected; the list is locked because sendCRCRequest reads
	 * it under the same lock.
	 */
	public void requestCRCFromAddressAndSize(int address, short size){
		if (receiverIsConnected) {
			synchronized (crcRequestList) {
				CRCRequest writeValues = new CRCRequest();
				writeValues.size = size;
				writeValues.address = address;
				crcRequestList.add(writeValues);
			}		
			
		}
		
	}

	/**
	 * Unlike the other enqueue methods, adds the range whether or not a receiver is connected.
	 */
	private void addAddressToSyncFromAddressToAddress(short initialAddress,short finalAddress) {
		AddressToSync writeValues = new AddressToSync();
		writeValues.initialAddress = initialAddress;
		writeValues.finalAddress = finalAddress;
		addressToSync.add(writeValues);
	}
	

	
	private void addReadSequential(int fromAddress, int toAddress){
		if (receiverIsConnected) {
			synchronized (sequentialReadList) {
				SequentialMessage readSequentialValues;
				// Splits [fromAddress, toAddress) into 14-byte chunks; 0 to 30 becomes (0,14),
				// (14,28) and (28,30).
				for (int i = fromAddress ; i < toAddress; i=i+MAX_SEQUENTIAL_TO_SEND) {
					if ((i+MAX_SEQUENTIAL_TO_SEND) < toAddress) {
						readSequentialValues = new SequentialMessage(i, i+MAX_SEQUENTIAL_TO_SEND); 
					} else {
						readSequentialValues = new SequentialMessage(i, toAddress); 
					}
					sequentialReadList.add(readSequentialValues);
				}
				// Assigned the whole list size rather than incremented, so chunks queued earlier
				// are counted too.
				packetsToSend = sequentialReadList.size();
				Log.v(TAG, "sequentialReadList size" + sequentialReadList.size());
			}
		}
	}
	
	/**
	 * Identity reads do not touch packetsToSend; 0 to 64 yields chunks of 14, 14, 14, 14 and 8
	 * bytes.
	 */
	private void addReadIdentitySequential(int fromAddress, int toAddress){
		if (receiverIsConnected) {
			synchronized (sequentialIdentityReadList) {
				SequentialMessage readSequentialIdentityValues;
				for (int i = fromAddress ; i < toAddress; i=i+MAX_SEQUENTIAL_TO_SEND) {
					if ((i+MAX_SEQUENTIAL_TO_SEND) < toAddress) {
						readSequentialIdentityValues = new SequentialMessage(i, i+MAX_SEQUENTIAL_TO_SEND); 
					} else {
						readSequentialIdentityValues = new SequentialMessage(i, toAddress); 
					}
					sequentialIdentityReadList.add(readSequentialIdentityValues);
				}
			}
		}
	}
	
	private void addWriteSequential(int fromAddress, int toAddress){
		if (receiverIsConnected) {
			synchronized (sequentialWriteList) {
				SequentialMessage writeSequentialValues;
				for (int i = fromAddress ; i < toAddress; i=i+MAX_SEQUENTIAL_TO_SEND) {
					if ((i+MAX_SEQUENTIAL_TO_SEND) < toAddress) {
						writeSequentialValues = new SequentialMessage(i, i+MAX_SEQUENTIAL_TO_SEND); 
					} else {
						writeSequentialValues = new SequentialMessage(i, toAddress); 
					}
					// Copies the register bytes at queue time, so model edits made afterwards are
					// not in the queued chunk.
					for (int j = i; j < i + writeSequentialValues.value.length ; j++) {
						writeSequentialValues.value[j-i] = applicationManager.modelCache.getCurrentModel().registerStruct.regs.asByte[j];
					}
					sequentialWriteList.add(writeSequentialValues);
				}
				packetsToSend = sequentialWriteList.size();
				Log.v(TAG, "sequentialWriteList size" + sequentialWriteList.size());
			}
		}
	}
	
	private RandomWrite addressExists(int address) {
		for (int i = 0 ; i < randomWriteList.size() ; i++) {
			if (randomWriteList.get(i).address == address) {
				return randomWriteList.get(i);
			}
		}
		return null;
	}


	/**
	 * Dropped when not connected; otherwise either overwrites the pending value for the address or
	 * appends a new entry.
	 */
	public void writeRegisterRandom(int address, byte value) {
		if (receiverIsConnected) {
			synchronized (randomWriteList) {
				RandomWrite writeValues = addressExists(address);
				if (writeValues != null) {
					writeValues.value = value;
				} else {
					writeValues = new RandomWrite();
					writeValues.value = value;
					writeValues.address = address;
					randomWriteList.add(writeValues);
				}
			}
		}
	}
	
	/**
	 * Drains the sync ranges into sequential writes or reads. Ranges are removed only while
	 * connected; while disconnected they are kept for a later call. A write pass also requests a
	 * flash save.
	 */
	public void syncAddressWithCommand(boolean write){
		boolean temp = false;
		while (addressToSync.size() != 0 && receiverIsConnected) {
			if (receiverIsConnected) {
				AddressToSync writeValues = addressToSync.remove(0);
				short startAddress = writeValues.initialAddress;
				short finalAddress = writeValues.finalAddress;
				// Write ranges go to sequential writes and read ranges to sequential reads; both
				// chunk the range the same way.
				if (write) {
					temp = true;
					addWriteSequential(startAddress, finalAddress);
				} else {
					addReadSequential(startAddress, finalAddress);
				}
			}
			
		}
		if (temp) {
			saveFlash = true;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Log.v(TAG, "requestCRCFromAddressAndSize from syncAddressWithCommand");
			
	}
	
	/**
	 * Queues the 64-byte identity image as five read chunks.
	 */
	public void requestIdentityStruct() {
		addReadIdentitySequential(0, 64);	
	}
	
	/**
	 * Adds the byte lengths of queued sequential chunks to the number of random writes; one
	 * 14-byte read chunk and two random writes give 16. Identity reads and CRC requests are not
	 * counted.
	 */
	public int returnPacketsToSend(){
		int packetsToSend = 0;
		
		if (sequentialReadList != null) {
			for (SequentialMessage tempSequeintial : sequentialReadList) {
				packetsToSend += tempSequeintial.value.length;
			}
		}
		if (sequentialWriteList != null) {
			for (SequentialMessage tempSequeintial : sequentialWriteList) {
				packetsToSend += tempSequeintial.value.length;
			}
		}
		packetsToSend+= randomWriteList.size();
			
		return packetsToSend;		
	}	
	@SuppressWarnings("unused")
	public void prepareNextPacket(){	

		if (!lockTransmition) {
			boolean temp = false;
			// Over Bluetooth, discovery is sent only after the link reports discoveryReceived;
			// ports numbered below 2 send it whenever the receiver is not connected.
			if (connectedPort == FSKCommunication.PORT_BLUETOOTH && !receiverIsConnected &&
					((FSKCommunication_BLUETOOTH)communicationLink).discoveryReceived) {
				temp = sendDiscoveryRequest();
			} else if (connectedPort < 2 && !receiverIsConnected) {
				temp = sendDiscoveryRequest();
			} else if ( isSerial) {				
				//Communicate reciver there is no serial number.
				temp = generateSerialNum();	
			} else if ( acklessMode) {
				Log.v(TAG, "randomWriteList.size() " + randomWriteList.size());
				temp = prepareAcklessMessage();
			} else if (checkSumFailed) {
				temp = true;			
			} else if ( sendWriteCommand() != false) {
				temp = true;
			} else if ( sendWriteSequentialCommand() != false) {
				temp = true;
			} else if ( sendReadSequentialCommand()!= false ) {
				temp = true;
			} else if ( sendReadIdentityCommand()!= false ) {
				temp = true;
			} else if ( sendSaveFlashCommand() != false ) {
				temp = true;
			} else if ( sendCRCRequest() != false ) {
				temp = true;
			} 
			if (temp) {
				sendUIMessage = true;
				
				
				// Makes sure the audio recorder is running before the transmit request is issued.
				if (communicationLink.portType == FSKCommunication.PORT_AUDIO){
	    			if (((FSKCommunication_Audio)communicationLink).aR.getRecordingState() ==  AudioRecord.RECORDSTATE_STOPPED)
	    				((FSKCommunication_Audio)communicationLink).aR.startRecording();
	    			
		    	}
				if (acklessMode) {
					communicationLink.changeFSKState(FSKCommunication.FSK_STATE.FSK_ACKLESS_REQUEST);
				} else {
					communicationLink.changeFSKState(FSKCommunication.FSK_STATE.FSK_REQUEST_TRANSMIT);
				}
				// Posts ANIMATE_SYNC only while the application is not already animating.
				if (!applicationManager.syncAnimating) {
					Message UIMessage = appMessageHandler.obtainMessage();
					UIMessage.what = AS3XManager.ANIMATE_SYNC;
					appMessageHandler.sendMessage(UIMessage);
				}
				
			}  else {
				// sendUIMessage makes the stop-animation and full UI update fire once per burst,
				// on the first idle call after any message was sent.
				if (sendUIMessage) {
					Message UIMessage = appMessageHandler.obtainMessage();
					UIMessage.what = AS3XManager.STOP_ANIMATING_SYNC;
					appMessageHandler.sendMessage(UIMessage);
					Log.i(TAG, "All Messages Send with Success = " + successPackets + " ChecksumErrors " + checkSumFailedCounter);
					Message UpdateUI = appMessageHandler.obtainMessage();
					UpdateUI.what = AS3XManager.UPDATE_UI_FULL;
					appMessageHandler.sendMessage(UpdateUI);
					sendUIMessage = false;
				}
				if (communicationLink.portType == FSKCommunication.PORT_AUDIO){
	    			if (((FSKCommunication_Audio)communicationLink).aR.getRecordingState() ==  AudioRecord.RECORDSTATE_RECORDING)
	    				((FSKCommunication_Audio)communicationLink).aR.stop();
	    			
		    	}
				// Cleared once every queue is empty, so progress counts restart with the next
				// batch.
				packetsToSend = 0;
			}
		}
	}
	
	/**
	 * Only random writes travel in ackless mode; other queues wait until it is stopped.
	 */
	public boolean prepareAcklessMessage() {
		return sendAcklessWriteCommand();
		
	}
	

	
	
	/**
	 * Returns true and loads a request only while not connected. The audio port declares a 2-byte
	 * payload; other ports declare 0 but still set both data bytes.
	 */
	public boolean sendDiscoveryRequest(){
		boolean temp = true;
		if (!receiverIsConnected){
			STR_FSK_MESSAGE messageToSend = new STR_FSK_MESSAGE();
			messageToSend.startByte = Structs.START_BYTE_ID_REQ;
			if (connectedPort == FSKCommunication.PORT_AUDIO) {
				messageToSend.packetSize = (0x02);
			} else {
				messageToSend.packetSize = 0;
			}
			messageToSend.data[0] = (0xFF);
			messageToSend.data[1] = (0xFF);		  			          
			messageToSend.checksum = (short) checkSum16( messageToSend.getRawBytes(), messageToSend.packetSize + 2);					
			communicationLink.generator.setMessageToSend(messageToSend);
		} else {
			temp = false;
		}
		
		return temp;
	}
	
	
	private boolean generateSerialNum() {
		boolean temp = false;
		if (isSerial) {
			STR_FSK_MESSAGE messageToSend = new STR_FSK_MESSAGE();
			messageToSend.startByte = Structs.START_BYTE_SERIAL_REQ;	
			int i = 0;
			// Fills 34 zero bytes; 34 is even, so packetSize stays 34.
			for ( ; i < 34; i++) {
				messageToSend.data[i] = (0x00);
			}
			// Set the messagePacket size
			if(i % 2 != 0 ){		  			          
				messageToSend.packetSize = (char) (i + 1);		  			          
			} else {
				messageToSend.packetSize = (char) i;
			}
			messageToSend.checksum = (short) checkSum16( messageToSend.getRawBytes(), messageToSend.packetSize + 2);	
			communicationLink.generator.setMessageToSend(messageToSend);
			temp = true;
		}
		
		return temp;
	}
	
	public boolean sendSaveFlashCommand(){
		boolean temp = false;	
			if (saveFlash) {
				STR_FSK_MESSAGE messageToSend = new STR_FSK_MESSAGE();
				messageToSend.startByte = Structs.START_BYTE_FLASH_SAVE;	
				messageToSend.packetSize = (0x02);
				// Cleared at build time, so each set of saveFlash produces one save request.
				saveFlash = false;
				messageToSend.checksum = (short) checkSum16( messageToSend.getRawBytes(), messageToSend.packetSize + 2);					
				communicationLink.generator.setMessageToSend(messageToSend);
				temp = true;
			}
		
		return temp;
	}
	
	public boolean sendCRCRequest(){
		boolean temp = false;	
		if (crcRequestList.size() > 0){

			STR_FSK_MESSAGE messageToSend = new STR_FSK_MESSAGE();
			messageToSend.startByte = Structs.START_BYTE_CRC_REQ;		
			int i = 0;
			synchronized (crcRequestList) {
				// Peeks instead of removing, because the CRC ack removes the request.
				CRCRequest request = crcRequestList.get(0);
				short  address = (short) request.address;
				short  size =  request.size;
				// Address then size, each little-endian; address 300 (0x012C) gives 0x2C, 0x01.
				// The packetSize is always 4.
				messageToSend.data[i] = (char) (address & 0x00FF);
				i++;
				messageToSend.data[i] = (char) ((address & 0xFF00) >> 8);
				i++;
				messageToSend.data[i] = (char) (size & 0x00FF);
				i++;
				messageToSend.data[i] = (char) ((size & 0xFF00) >> 8);
				i++;
			}
			messageToSend.packetSize = (char) i;
						
			messageToSend.checksum = (short) checkSum16( messageToSend.getRawBytes(), messageToSend.packetSize + 2);	
			communicationLink.generator.setMessageToSend(messageToSend);
			temp = true;
			
		}
			
		return temp;
	}



	
	public boolean sendReadSequentialCommand(){
		boolean temp = false;
		
		if (sequentialReadList.size() > 0 ){
			STR_FSK_MESSAGE messageToSend = new STR_FSK_MESSAGE();
			messageToSend.startByte = Structs.START_BYTE_READ_SEQ;	
			int i = 0;
			synchronized (sequentialReadList) {
				
				// Removed at build time, so a chunk whose ack fails is not queued again.
				SequentialMessage command = sequentialReadList.remove(0);
				short initialAddress = command.address;
				messageToSend.data[i] = (char) (initialAddress & 0x00FF);
				i++;
				messageToSend.data[i] = (char) ((initialAddress & 0xFF00) >> 8);
				i++;
				
				for ( int j = 0; j < command.value.length; j++) {
					messageToSend.data[i] = (char) command.value[j];
					i++;
					// Two address bytes plus at most 14 payload bytes reach 16 and stop the copy.
					if (i >= MAX_FSK_MESSAGE) break;
				}
			}
					
			// Set the messagePacket size
			if(i % 2 != 0 ){		  			          
				messageToSend.packetSize = (char) (i + 1);		  			          
			} else {
				messageToSend.packetSize = (char) i;
			}
			messageToSend.checksum = (short) checkSum16( messageToSend.getRawBytes(), messageToSend.packetSize + 2);	
			communicationLink.generator.setMessageToSend(messageToSend);
			temp = true;
		}	
		return temp;
	}	
	
	
	public boolean sendWriteSequentialCommand(){
		boolean temp = false;
		
		if (sequentialWriteList.size() > 0 ){
			STR_FSK_MESSAGE messageToSend = new STR_FSK_MESSAGE();
			// Carries the register bytes that addWriteSequential copied when the chunk was queued.
			messageToSend.startByte = Structs.START_BYTE_WRITE_ACK_SEQ;	
			int i = 0;
			synchronized (sequentialWriteList) {
				SequentialMessage command =  sequentialWriteList.remove(0);
				short initialAddress = command.address;
				messageToSend.data[i] = (char) (initialAddress & 0x00FF);
				i++;
				messageToSend.data[i] = (char) ((initialAddress & 0xFF00) >> 8);
				i++;
				for ( int j = 0; j < command.value.length; j++) {
					messageToSend.data[i] = (char) command.value[j];
					i++;
					if (i >= MAX_FSK_MESSAGE) break;
				}			
			}		
			
			
					
			// Set the messagePacket size
			if(i % 2 != 0 ){		  			          
				messageToSend.packetSize = (char) (i + 1);		  			          
			} else {
				messageToSend.packetSize = (char) i;
			}
			messageToSend.checksum = (short) checkSum16( messageToSend.getRawBytes(), messageToSend.packetSize + 2);	
			communicationLink.generator.setMessageToSend(messageToSend);
			temp = true;
		}	
		return temp;
	}
	
	public boolean sendReadIdentityCommand(){
		boolean temp = false;
		
		// Same layout as sequential reads, using the identity start byte.
		if (sequentialIdentityReadList.size() > 0 ){
			STR_FSK_MESSAGE messageToSend = new STR_FSK_MESSAGE();
			messageToSend.startByte = Structs.START_BYTE_READ_IDENT_SEQ;	
			int i = 0;
			synchronized (sequentialIdentityReadList) {
				
				SequentialMessage command = sequentialIdentityReadList.remove(0);
				short initialAddress = command.address;
				messageToSend.data[i] = (char) (initialAddress & 0x00FF);
				i++;
				messageToSend.data[i] = (char) ((initialAddress & 0xFF00) >> 8);
				i++;
				
				for ( int j = 0; j < command.value.length; j++) {
					messageToSend.data[i] = (char) command.value[j];
					i++;
					if (i >= MAX_FSK_MESSAGE) break;
				}
			}
					
			// Set the messagePacket size
			if(i % 2 != 0 ){		  			          
				messageToSend.packetSize = (char) (i + 1);		  			          
			} else {
				messageToSend.packetSize = (char) i;
			}
			messageToSend.checksum = (short) checkSum16( messageToSend.getRawBytes(), messageToSend.packetSize + 2);	
			communicationLink.generator.setMessageToSend(messageToSend);
			temp = true;
		}	
		return temp;
	}
	
	public boolean sendWriteCommand(){
		boolean temp = false;

		if (randomWriteList.size() > 0 ){
			STR_FSK_MESSAGE messageToSend;
			messageToSend = new STR_FSK_MESSAGE();				
			
			messageToSend.startByte = Structs.START_BYTE_WRITE_ACK_RAM;		
			int i = 0;
			// Packs entries as address low, address high, value. Packing continues while i < 15,
			// so at most five entries fit: after five, i is 15, the loop stops and packetSize
			// rounds up to 16.
			do {
				synchronized (randomWriteList) {
					RandomWrite command = randomWriteList.remove(0);
					short address = (short) command.address;	
					byte  value  = command.value;
					messageToSend.data[i] = (char) (address & 0x00FF);
					i++;
					messageToSend.data[i] = (char) ((address & 0xFF00) >> 8);
					i++;
					messageToSend.data[i] = (char) value;
					i++;
				}
				
			} while (randomWriteList.size() > 0 && i < MAX_FSK_MESSAGE - 1);
			
			
			// Set the messagePacket size
			if(i % 2 != 0 ){		  			          
				messageToSend.packetSize = (char) (i + 1);		  			          
			} else {
				messageToSend.packetSize = (char) i;
			}
			messageToSend.checksum = (short) checkSum16( messageToSend.getRawBytes(), messageToSend.packetSize + 2);							
			communicationLink.generator.setMessageToSend(messageToSend);
			return true;
		}	
		return temp;
	}
	
	public boolean sendAcklessWriteCommand(){
		boolean temp = false;
	
		
		// Packs the same as sendWriteCommand but uses the ackless start byte, and runs only while
		// acklessMode is set.
		if (randomWriteList.size() > 0 && acklessMode){
			STR_FSK_MESSAGE messageToSend;
			messageToSend = new STR_FSK_MESSAGE();
			messageToSend.startByte = Structs.START_BYTE_WRITE_ACKLESS_RAM;		
			int i = 0;
			do {
				synchronized (randomWriteList) {
					RandomWrite command = randomWriteList.remove(0);
					short address = (short) command.address;	
					byte  value  = command.value;
					messageToSend.data[i] = (char) (address & 0x00FF);
					i++;
					messageToSend.data[i] = (char) ((address & 0xFF00) >> 8);
					i++;
					messageToSend.data[i] = (char) value;
					i++;
				}
				
			} while (randomWriteList.size() > 0 && i < MAX_FSK_MESSAGE - 1);
			
			
			// Set the messagePacket size
			if(i % 2 != 0 ){		  			          
				messageToSend.packetSize = (char) (i + 1);		  			          
			} else {
				messageToSend.packetSize = (char) i;
			}
			messageToSend.checksum = (short) checkSum16( messageToSend.getRawBytes(), messageToSend.packetSize + 2);							
			communicationLink.generator.setMessageToSend(messageToSend);
			return true;
		}	
		
		return temp;
	}
}
