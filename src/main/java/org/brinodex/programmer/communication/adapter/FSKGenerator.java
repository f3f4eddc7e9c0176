/*
 * Holds the message the loop sends (messageToSend) and a play flag, leaving sending, ackless
 * sending, byte stepping and stopping playback to subclasses; a new generator starts with
 * endOfTransmission, byteUnderflow and ackReceived all true.
 */
package org.brinodex.programmer.communication.adapter;

import org.brinodex.programmer.communication.STR_FSK_MESSAGE;

public abstract class FSKGenerator {
    /**
     * The audio finishFrameReception waits while this is true after calling forceStopAudioTrack,
     * so playback must clear it.
     */
    public boolean play;
    boolean endOfTransmission = false;
    boolean byteUnderflow = true;
    boolean sendCarrier = false;
    public boolean ackReceived = false;
    //Generator Stuff
    public STR_FSK_MESSAGE messageToSend;
    public STR_FSK_MESSAGE currentMessageToSend;
    private FSKCommunication fskHandler;

    public FSKGenerator(FSKCommunication fskHand) {
        byteUnderflow = true;
        endOfTransmission = true;

        ackReceived = true;
        fskHandler = fskHand;
    }

    public abstract void sendMessages();

    public abstract void sendAcklessMessages();

    public abstract boolean getNextByte();

    public abstract void setMessageToSend(STR_FSK_MESSAGE str);

    public abstract void forceStopAudioTrack();
}
