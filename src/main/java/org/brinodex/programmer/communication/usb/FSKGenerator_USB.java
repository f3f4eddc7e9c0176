/*
 * Turns outgoing FSK messages into 64-byte USB packets. setMessageToSend stores the message, and
 * sendMessages lays it out and passes it to FSKCommunication_USB.SendMessage. The constructor's
 * argument must be an FSKCommunication_USB, or the cast in sendMessages throws.
 */
package org.brinodex.programmer.communication.usb;

import org.brinodex.programmer.communication.STR_FSK_MESSAGE;
import org.brinodex.programmer.communication.SerialMessageHandler;
import org.brinodex.programmer.communication.adapter.FSKCommunication;
import org.brinodex.programmer.communication.adapter.FSKGenerator;

public class FSKGenerator_USB extends FSKGenerator {


    public static String tag="AS3X";

	private FSKCommunication fskHandler;

    public FSKGenerator_USB(FSKCommunication fskHandlerInput)
    {
    	super(fskHandlerInput);
    	fskHandler	= fskHandlerInput;
    }

    @Override
    public void setMessageToSend(STR_FSK_MESSAGE newMessage)
    {
    	messageToSend = newMessage;
    }




    @Override
    public boolean getNextByte()
    { 
		// The USB transport never reports a next byte.
		return false;
    }
    
    @Override
    public void sendMessages()
    {    	
    	// Layout is start byte, size, payload, then checksum low and high. With packetSize 3 the
    	// data goes to indexes 2 to 4 and the checksum to 5 and 6. packetSize must be 60 or less
    	// for the checksum to fit.
    	byte [] tempMsg = new byte[64];
    	int checkSum=SerialMessageHandler.CHECKSUM32_SEED;
    	
    	tempMsg[0] = (byte) this.messageToSend.startByte;
    	tempMsg[1]	= (byte) this.messageToSend.packetSize;
    	int i;
    	for(i=0;i<this.messageToSend.packetSize;i++)
    	{
    		tempMsg[i+2] = (byte) this.messageToSend.data[i];    		
    	}    	    	    		   
    	for(i=0;i<this.messageToSend.packetSize+2;i++)
    	{
    		checkSum+=tempMsg[i];
    	}
    	// Checksum goes right after the payload, low byte first
    	tempMsg[i+0] = (byte) (this.messageToSend.checksum & 0xFF);
    	tempMsg[i+1] = (byte) (this.messageToSend.checksum >> 8);
    		    	
    	((FSKCommunication_USB)fskHandler).SendMessage(tempMsg);    	    	
    }
    
    @Override
    public void sendAcklessMessages(){}

    @Override
    public void forceStopAudioTrack(){}
}
