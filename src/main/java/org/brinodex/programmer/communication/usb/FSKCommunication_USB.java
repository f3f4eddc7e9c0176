/*
 * Uses the FTDI D2xx library to carry FSK frames over a USB serial cable. Init_Comm_Interface
 * opens the first listed device, configures it, starts readThread and then blocks until the
 * handler has seen a discovery packet. The read thread polls the device every 100 ms and posts a
 * copy of each read to the handler. The handler answers discovery requests, sets
 * discoveryReceived, and parses 64- or 128-byte reads into messageFromReceiver, setting
 * ackReceived and the received-frame state. SendMessage clears ackReceived for most packets, and
 * audioRecordingRun waits for it to be set again.
 */
package org.brinodex.programmer.communication.usb;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.communication.STR_FSK_MESSAGE;
import org.brinodex.programmer.communication.SerialMessageHandler;
import org.brinodex.programmer.communication.adapter.FSKCommunication;
import org.brinodex.programmer.communication.adapter.FSKGenerator;

public class FSKCommunication_USB extends FSKCommunication
{  
	
	private final String TAG = FSKCommunication_USB.class.getSimpleName();
	
	public static String tag="AS3X";
	
	public  static D2xxManager d2xxDriver = null;

	public readThread read_thread;
	
	FT_Device as3xCable= null;
	
	/**
	 * Caps each device read at 128 bytes, which is also the largest read the handler parses.
	 */
	public static final int readLength = 128;
	public int readcount = 0;
	public int iavailable = 0;
	
	byte[] readData = new byte [readLength];
    
    /**
     * The read thread fills this array; each posted message carries a clone of it, not the array
     * itself.
     */
    byte[] readDataToText = new byte [readLength];
    
    
    public boolean bReadThreadGoing = false;
		
	
	public Context USB_Parent_Context;
	
	/**
	 * Both packets are filled in Init_Comm_Interface; only the first four bytes are set and the
	 * rest stay zero, so each packet is 64 bytes long.
	 */
	byte[] cableDiscoveryAck = new byte[64];
	byte[] IdReqPacket = new byte[64];

				
	/**
	 * The handler sets these flags. Init_Comm_Interface polls discoveryReceived, and
	 * audioRecordingRun polls ackReceived.
	 */
	public boolean discoveryReceived		=	false;
	public boolean ackReceived			=	false;
	public STR_FSK_MESSAGE messageFromReceiver	= null;
	
	/**
	 * refByte keeps its value between messages. Reads of blockSize (60) bytes or fewer are only
	 * logged: a 40-byte read is logged, and a 64-byte read goes on to be checked.
	 */
	final Handler handler = new Handler(){		    
		int refByte=0;
		int blockSize = 60;
		
        @Override
        public void handleMessage(Message msg)
        {		        	     		     
        	// Each message carries its own copy of the bytes read and their count.
        	byte[] readDataToText = (byte[]) msg.obj;
        	int iavailable = msg.arg1;
        	if ((iavailable > blockSize))
        	{
        		
        		String TempStr = byteArrayToHexString(readDataToText, iavailable);

        		// Cable discovery request: flush input and acknowledge it
        		if(readDataToText[0]==0x05)            	
	        	{                          		
	        		resetReadBuffer();     
	        		SendMessage(cableDiscoveryAck);
	        	}
        		Log.i(tag, "Packet Length="+Integer.toString(iavailable));
        		Log.i(tag, TempStr);
        		
        		// Discovery acknowledge seen: the cable is ready
        		if(readDataToText[0]==(byte)0x88)   
	        	{
	        		try 
	        		{
						// This sleep runs on the handler's own thread before the flag releases the
						// wait loop in Init_Comm_Interface.
						Thread.sleep(10);
					} 
	        		catch (InterruptedException e) {	e.printStackTrace(); }
	        		discoveryReceived		=	true;
	        		
	        	}
        		
        		if (generator!= null)
        		{
        			// A full 128-byte read carries the frame at the start, a 64-byte read at offset 64
        			if(iavailable==128) refByte=0;
        			else refByte=64;

        			try
        			{
        				// Only reads of exactly 64 or 128 bytes are parsed, and a read whose first
        				// byte is 0x07 is skipped.
        				if((iavailable==128 || iavailable==64) && readDataToText[0]!=0x07 )
        				{
        					messageFromReceiver = new STR_FSK_MESSAGE();		 
		        				        			
		        			// Trace: for a 128-byte read refByte is 0, so the start byte is at
		        			// index 64, the size at 65 and the data from 66. For a 64-byte read
		        			// the same fields are at 0, 1 and 2, so with packetSize 4 the data
		        			// occupies indexes 2 to 5.
		        			messageFromReceiver.startByte = (char)(readDataToText[64 - refByte] & 0xFF);
				        	messageFromReceiver.packetSize	= (char)(readDataToText[65 - refByte] & 0xFF);
				        					                		               
			                int i=0;
				        	for(i=0;i<messageFromReceiver.packetSize;i++)
				        	{
				        		messageFromReceiver.data[i]		= (char)(readDataToText[66 - refByte + i]			& 0xFF);		                		            			            		
				        	}        		        	
				        	// After the loop, i equals packetSize. The checksum is read low byte
				        	// first from the two bytes after the payload, at indexes 6 and 7 in
				        	// the 64-byte example.
				        	messageFromReceiver.checksum	= (short)(  ((readDataToText[66 - refByte + i+1] & 0xFF) << 8) | (readDataToText[66 - refByte + i] & 0xFF));
				        	
				        	ackReceived=true;
				        	changeFSKState(FSK_STATE.FSK_RECEIVED_FRAME_RECEIVED);// finish receiving frame
        				}
        							        				
        			}
        			catch (Exception e) 
            		{            		
            			// A packetSize that runs past the read or data array throws inside the
            			// try. The frame is dropped with this log line, and ackReceived keeps its
            			// old value.
            			Log.e(tag, "Message Parsing Error...");							
            		} 		        			        			
        		}			        	
        	}
        	else
        	{
	        	//for log
        		Log.i(tag, byteArrayToHexString(readDataToText, iavailable));
        	}
        }
	};
	
	/**
	 * Polls the cable and hands each read to the Handler given at construction. It runs until
	 * bReadThreadGoing is cleared.
	 */
	private class readThread extends Thread		
	{		
		Handler mHandler;
		
		readThread(Handler h)
		{ 
			mHandler = h;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
		}
		
		public void run()
		{					
			Log.v(TAG, "readThread");
			
			// Flushes any pending input before the first poll.
			resetReadBuffer();
			
			// stopAndClean clears this flag. The thread notices at most one 100 ms cycle later.
			while(false != bReadThreadGoing)
			{
				try			{	Thread.sleep(100);		}
				catch (InterruptedException e)		{	Log.v(TAG, "readThread "+e.getMessage());	e.printStackTrace();	}
								
				try
				{
					// Reads are done under the cable object's lock, the same lock
					// Init_Comm_Interface takes when it reopens a cable that is already set.
					synchronized (as3xCable)
					{
						Log.v(TAG, "readThread as3xCable");
						iavailable = as3xCable.getQueueStatus();
						if (iavailable > 0) 
						{	
							Log.v(TAG, "readThread as3xCable iavailable "+iavailable);
							// Example: with 200 bytes queued, 128 are read now and the other 72 on
							// the next poll.
							if(iavailable>readLength) iavailable=readLength;

							as3xCable.read(readData, iavailable);
							 
							for (int i = 0; i < iavailable; i++) 	readDataToText[i] = readData[i];							        
						        
							Log.i(tag, "Length="+Integer.toString(iavailable));				
							Log.i(tag, byteArrayToHexString(readDataToText, iavailable));
							
							// The handler gets a copy of the bytes and their count, so the next
							// poll cannot overwrite them while the handler is still reading them.
							Message msg = mHandler.obtainMessage(0, iavailable, 0, readDataToText.clone());
							mHandler.sendMessage(msg);												
						}
					}
				} 
				catch (Exception e) 
				{		
					Log.e(tag, "USB Read Error"+e.getMessage());
					e.printStackTrace();		
				}
			}													
		}
	}
	
	/**
	 * Only stores references and clears flags; no device work happens until Init_Comm_Interface.
	 */
	public FSKCommunication_USB(Handler handler, SerialMessageHandler serialMessageHandler, int PortType, Context mContext)
	{
		super(handler, serialMessageHandler, PortType, mContext);
		Log.v(TAG, "FSKCommunication_USB");

		if (mContext != null) {
  		Log.i(tag, "Context not Null");
  	} else {
  		Log.i(tag, "Context Null");
  	}
		
		messageHandler = serialMessageHandler;
		
		fskHandlerRunning		=	false;
		receiverIsConnected	=	false;
		
		USB_Parent_Context	= mContext;		
		
	}
	
	/**
	 * Returns at once if ackReceived is already true. After the tenth 50 ms sleep it sets the flag
	 * itself, so later readers cannot tell a timeout from a real ack.
	 */
	@Override
	public void audioRecordingRun()
	{
			// Wait up to about 500 ms for an ACK, then carry on anyway
			int t=0;
			while(!ackReceived)
			{				
				try{ 
					Thread.sleep(50); // WAIT
					t++;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				if(t>=10) ackReceived=true;
			}
	}	
	
	@Override
	public void finishFrameReception(boolean successFrame)
	{
		// A good frame returns the state machine to waiting. The other branch reads
		// generator.messageToSend, so a message must have been set before a failed frame arrives.
		if(successFrame)
		{
			changeFSKState(FSK_STATE.FSK_WAITING);
		}//continue ==> waiting for another message
		else if(generator.messageToSend.startByte!=0x07 || generator.messageToSend.startByte!=0x02)
		{
			changeFSKState(FSK_STATE.FSK_REQUEST_TRANSMIT);
		}
	}

	@Override
	public boolean prepareAcklessMessage() {
		boolean opResult=false;
		// Sends only while messageHandler.lockTransmition is false, and marks the generator's ack
		// as received first. Returns sendAcklessWriteCommand's result, or false when locked.
		if(!messageHandler.lockTransmition)
		{
			generator.ackReceived = true;
			Log.i("AS3X", "Ackless true");
			opResult = messageHandler.sendAcklessWriteCommand();
		}
		else
		{
			Log.i("AS3X", "Ackless false");
		}
		return opResult;
	}
	
	@Override
	public void startAcklessMode()
	{
		acklessMode=true;
	}

	@Override
	public void stopAndClean()
	{
		// Clearing the flag before the parent's cleanup lets the read thread leave its loop after
		// its current cycle.
		bReadThreadGoing = false;
		super.stopAndClean();
	}

	public D2xxManager setD2xxDriver(D2xxManager t)
	{
		return t;
	}

	@Override
	public FSKGenerator Init_Comm_Interface(FSKCommunication fskHandlerInput) {

	    // Order matters: the device is configured, then the read thread starts, then the wait
	    // begins. Only the handler fed by that thread can set discoveryReceived. A D2xxException
	    // is printed and a generator is still returned.
	    try 
	    {
		    // START USB Driver Init
			for (int i = 0; i < 64; i++)
			{
				cableDiscoveryAck[i]=0;
				IdReqPacket[i]=0;
			}
			
			cableDiscoveryAck[0]=(byte)0x88;			
			cableDiscoveryAck[1]=0x00;
			cableDiscoveryAck[2]=(byte)0xF8;  			
			cableDiscoveryAck[3]=0x01;		
	
			IdReqPacket[0]=(byte)0x01;
			IdReqPacket[1]=0x00;
			IdReqPacket[2]=(byte)0x71;
			IdReqPacket[3]=(byte)0x01;		

			if(this.USB_Parent_Context!=null)
			Log.i(tag, " USB_Init_Comm" );
			d2xxDriver = D2xxManager.getInstance(this.USB_Parent_Context);
			d2xxDriver.setVIDPID(0x0403,0x7C48);				
			Log.i(tag, " USB Device Setup" );
			
			int tempDevCount = 0;	
			if(as3xCable==null)
			{
				// Block until the cable shows up
				while (tempDevCount <= 0)	{ tempDevCount = d2xxDriver.createDeviceInfoList(USB_Parent_Context); }				
				as3xCable = d2xxDriver.openByIndex(USB_Parent_Context, 0);
			}
			else
			{
				synchronized (as3xCable) 
				{
					as3xCable = d2xxDriver.openByIndex(USB_Parent_Context, 0);	
				}
			}
				Log.i(tag, "Device Open Successfull" );
			    configureDevice(115200);
				
		// Begin USB Read Thread
				read_thread = new readThread(handler);
				bReadThreadGoing = true;
				read_thread.start();
					    
		    	// for log
				android.os.Message msg = this.messageHandler.appMessageHandler.obtainMessage();
	            msg.what = AS3XManager.SYNC_BUTTON_DISCNNECT;
	            this.messageHandler.appMessageHandler.sendMessage(msg);

			    // No timeout: this returns only after a 0x88 packet longer than 60 bytes has been
			    // handled.
			    while (discoveryReceived==false)
			    {
			    	try { 
			    		Thread.sleep(30);
						Log.v(TAG, "while (!discoveryReceived) ");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    }
			    Log.i(tag, "Probable Discovery Received" );
		} 
	    catch (D2xxManager.D2xxException ex) 
		{
			ex.printStackTrace();
			
		}
	    
		// The handler parses received frames only once this generator is non-null.
		generator = new FSKGenerator_USB(fskHandlerInput);
		return generator;
	}

	/**
	 * Resets the bit mode, then sets CBUS bit-bang with mask 0x88, then the baud rate, framing and
	 * flow control. If the device is closed it logs and changes nothing.
	 */
	public void configureDevice(int baud)
	{
	    byte dataBit = 8;
	    byte stopBit = 0;
	    byte parity = 0;		
	    short flowControl=0;
	    byte cbus = (byte) 0x88;
	    		
	    if(!as3xCable.isOpen())
		{
			Log.e(tag, "SetConfig: device Closed " + (int) cbus);
			return;
		}
		
		//Configure CBUS pins
		as3xCable.setBitMode((byte) 0x00, D2xxManager.FT_BITMODE_RESET);
		as3xCable.setBitMode(cbus, D2xxManager.FT_BITMODE_CBUS_BITBANG);
		
		as3xCable.setBaudRate(baud);
		as3xCable.setDataCharacteristics(dataBit, stopBit, parity);
		as3xCable.setFlowControl(flowControl, (byte) 0x0B, (byte) 0x0D);
		
		Log.i(tag, "UART Config done");
		
	}
	

	/**
	 * Stops and restarts the library's input task to discard pending input. It is called when the
	 * read thread starts and when a discovery request arrives.
	 */
	public void resetReadBuffer() 
	{
		
		as3xCable.stopInTask();		
	      
	    as3xCable.restartInTask();
	}
	  
	public void SendMessage(byte[] writeBuff)
	{
		// Every packet whose first byte is not 0x06 clears ackReceived, so audioRecordingRun waits
		// again. The flag is cleared even if the device turns out to be closed.
		if(writeBuff[0]!=(byte)0x06) { ackReceived=false;} // ACK slot
		if(!as3xCable.isOpen())
		{
			Log.e(tag, "SendMessage: device not open");
			return;
		}
		
		as3xCable.setLatencyTimer((byte)16);
		// Writes the whole buffer, so the generator's packets always go out as 64 bytes.
		as3xCable.write(writeBuff, writeBuff.length, true);
		Log.i(tag, "Data Sent" );
		Log.i(tag, "Sent Packet Length:"+writeBuff.length);
		Log.i(tag, byteArrayToHexString(writeBuff, writeBuff.length));
		
	}
	  
	/**
	 * Writes the first iavailable bytes as two-digit lowercase hex, each followed by a space. For
	 * example, {0x05, (byte)0xF8} gives "05 f8 ". iavailable must not exceed array.length.
	 */
	public static String byteArrayToHexString(byte[] array, int iavailable) 
    {
		  StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < iavailable; i++)
        { 
            int intVal = array[i] & 0xff;
            if (intVal < 0x10) 
                hexString.append("0");
            hexString.append( Integer.toHexString(intVal)+ " ");
        }
        return hexString.toString();
    }
}
