/*
 * Runs a send-and-receive loop on its own thread as a state machine: each pass reads handlerState,
 * which this loop, subclasses and other threads set through changeFSKState. run() first calls
 * initCommunication, which resets the flags, sets FSK_WAITING and gets the subclass's generator
 * from Init_Comm_Interface. On a transmit request the loop sends the generator's message and then
 * blocks in audioRecordingRun to capture the reply. A received frame goes to the message handler,
 * and its verdict goes to finishFrameReception, which subclasses implement to pick the next state.
 * The loop ends when forceStop is set, either by stopAndClean or on reaching FSK_EXIT.
 */
package org.brinodex.programmer.communication.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.brinodex.programmer.communication.FSKDecoder;
import org.brinodex.programmer.communication.STR_FSK_MESSAGE;
import org.brinodex.programmer.communication.SerialMessageHandler;
import org.brinodex.programmer.communication.bluetooth.FSKCommunication_BLUETOOTH;
import org.brinodex.programmer.communication.usb.FSKCommunication_USB;

/**
 * Meant to run on its own thread; run() returns only after forceStop is set or an exception
 * escapes the loop.
 */
public abstract class FSKCommunication implements Runnable {
    final String TAG = FSKCommunication.class.getSimpleName();
    /**
     * portType must match the concrete subclass, because a received frame with no decoder casts
     * this to the USB or Bluetooth class; a mismatch throws ClassCastException, which ends the
     * loop through the catch in run().
     */
    public static final int PORT_AUDIO = 0;
    public static final int PORT_USB = 1;
    public static final int PORT_BLUETOOTH = 2;
    //Generator Stuff
    /**
     * This variable is used for Generator
     * HAL
     */
    public FSKGenerator generator;
    //Messages variables
    public FSK_STATE fskState;
    /**
     * Checked at the top of every loop pass, so setting it from another thread stops the loop once
     * the current state's work returns.
     */
    public volatile boolean forceStop;
    public SerialMessageHandler messageHandler;
    public boolean receiverIsConnected = false;
    /**
     * True from initCommunication until the loop exits, whether normally or through an exception.
     */
    public volatile boolean fskHandlerRunning;
    public int portType = 0;

    //Recording stuff
    public boolean shouldRecord = false;
    public Context mContext;
    //Play or record or exit
    public volatile FSK_STATE handlerState;

    public boolean acklessMode;

    /**
     * Takes the outgoing packetSize just before each send.
     */
    private int sizeOfDataSent = 0;
    /**
     * When true, each transmit request waits 150 ms before sending.
     */
    private boolean isGraph;
    /**
     * When non-null, received frames are taken from its messagesReceived queue; when null, the
     * frame comes from the subclass field chosen by portType.
     */
    public FSKDecoder mDecoder;
    /**
     * The generator and the state are not set here; they stay null until run() calls
     * initCommunication.
     */
    public FSKCommunication(Handler updateConversationHandler,SerialMessageHandler serialMessageHandler,int type,Context context) {
        messageHandler = serialMessageHandler;
        fskHandlerRunning = false;
        receiverIsConnected = false;
        portType = type;
        mContext = context;
    }

    private void initCommunication(){
        Log.v(TAG, "initCommunication");
        forceStop = false;
        acklessMode = false;
        fskHandlerRunning = true;
        handlerState = FSK_STATE.FSK_WAITING;
        // The subclass receives this so its generator can reach the handler; whatever it returns
        // becomes the generator.
        generator = Init_Comm_Interface(this);
    }
    @Override
    public void run() {
        initCommunication();
        try {
            // States with no case below, such as FSK_TRANSMITING_START, do nothing, so the loop
            // keeps passing until another thread changes the state.
            while (!forceStop) {
                switch (handlerState) {
                    case FSK_TRANSMITING_STOP:
                        // Locks the generator instance current at entry, so this call cannot
                        // overlap other code synchronized on that same object.
                        synchronized (generator) {

                            finishFrameReception(false);
                        }
                        break;
                    case FSk_ACKESS_WAIT: {

                        // Polls every 100 ms until another thread moves the state on.
                        sleep(100);
                        break;
                    }
                    case FSK_REQUEST_TRANSMIT: {
                        Log.v(TAG,"FSK_REQUEST_TRANSMIT");
                        if (isGraph)
                            sleep(150);

                        // Raises this thread's priority for the send and reply phases; the
                        // received-frame cases later lower it with Thread.setPriority.
                        android.os.Process.setThreadPriority(
                                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                        // In the audio subclass, audioRecordingRun discards input until
                        // shouldRecord becomes true, so clearing it here keeps audio captured
                        // during sending from being decoded.
                        shouldRecord = false;

                        sizeOfDataSent = generator.messageToSend.packetSize;

                        generator.sendMessages();

                        // Blocks this loop until the reply is captured or times out; the subclass
                        // then sets the next state.
                        audioRecordingRun();

                        break;
                    }
                    case FSK_ACKLESS_REQUEST: {
                        Log.v(TAG,"FSK_ACKLESS_REQUEST");
                        android.os.Process.setThreadPriority(
                                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                        shouldRecord = false;
                        // No reply is recorded in ackless mode, and this case leaves the state
                        // unchanged, so another caller must move the loop on.
                        acklessMode = true;
                        sizeOfDataSent = generator.messageToSend.packetSize;

                        generator.sendAcklessMessages();
                        break;
                    }
                    case FSK_ACKLESS_STOP: {
                        android.os.Process.setThreadPriority(
                                android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                        shouldRecord = false;

                        // Rebuilds the outgoing message with startByte 0x02; in the audio
                        // subclass, finishFrameReception(false) then copies messageToSend into a
                        // fresh generator and sets FSK_REQUEST_TRANSMIT, so this rebuilt message
                        // is sent as a normal transmit.
                        STR_FSK_MESSAGE str = generator.messageToSend.getStruct();
                        str.startByte = 0x02;
                        // The checksum is recomputed over the first packetSize + 2 raw bytes after
                        // startByte changes and is narrowed to short.
                        str.checksum = (short) messageHandler.checkSum16(str.getRawBytes(), str.packetSize + 2);
                        generator.setMessageToSend(str);
                        finishFrameReception(false);
                        break;
                    }


                    case FSK_RECEIVED_FRAME_BAD: {

                        // A bad frame takes the same failure path as a timeout.
                        finishFrameReception(false);

                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                        break;
                    }
                    case FSK_WAITING: {
                        if (messageHandler != null) {
                            messageHandler.prepareNextPacket();
                        } else {
                            // Without a message handler there is nothing to send, so the loop is
                            // told to exit.
                            changeFSKState(FSK_STATE.FSK_EXIT);
                        }
                        break;
                    }

                    case FSK_RECEIVED_FRAME_RECEIVED:
                        if (mDecoder != null) {
                            // At most one message is taken per pass, oldest first; if the queue is
                            // empty the state stays the same and the next pass checks again.
                            if (mDecoder.messagesReceived.size() > 0) {

                                STR_FSK_MESSAGE messageToProcess = mDecoder.messagesReceived.get(0);
                                mDecoder.messagesReceived.remove(0);

                                finishFrameReception(messageHandler.processValidMessage(messageToProcess));
                                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                            }
                        } else {
                            // With no decoder on the audio port, nothing happens and the state is
                            // left as it is.
                            switch (portType) {
                                case PORT_AUDIO:
                                    break;
                                case PORT_USB: {
                                    STR_FSK_MESSAGE messageToProcess = ((FSKCommunication_USB) this).messageFromReceiver;
                                    finishFrameReception(messageHandler.processValidMessage(messageToProcess));
                                    break;
                                }
                                case PORT_BLUETOOTH: {
                                    STR_FSK_MESSAGE messageToProcess = ((FSKCommunication_BLUETOOTH) this).messageFromReceiver;
                                    finishFrameReception(messageHandler.processValidMessage(messageToProcess));
                                    break;
                                }
                            }
                        }
                        break;
                    case FSK_EXIT: {
                        // Ends the loop after this pass.
                        forceStop = true;
                        break;
                    }

                }
            }
            // Runs once more on a normal exit; in the audio subclass, forceStop is already true,
            // so this stops playback and decoding and leaves a fresh generator in FSK_WAITING.
            finishFrameReception(false);

            fskHandlerRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
            fskHandlerRunning = false;
        }
        try {
            throw new InterruptedException();
        } catch (InterruptedException ex) {
            Log.e("InterruptedException", "" + ex.getMessage());
        }
    }

    /**
     * handlerState is volatile, so a change made from another thread is seen by the loop on its
     * next pass.
     */
    public void changeFSKState(FSK_STATE str) {
        handlerState = str;
    }

    /**
     * Swallows interrupts, so interrupting the thread does not end the loop; only forceStop or
     * FSK_EXIT does.
     */
    private void sleep(int ms){
        try {
            Thread.sleep(ms);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    public void isGraph(boolean b) {
        this.isGraph = b;
    }

    /**
     * Sets forceStop directly so the loop exits at its next check even if it never reaches
     * FSK_EXIT; it does not wait for the thread to finish.
     */
    public void stopAndClean() {
        forceStop = true;
        receiverIsConnected = false;
        changeFSKState(FSKCommunication.FSK_STATE.FSK_EXIT);
    }

    /**
     * ----Audio Only----
     */

    public abstract void startAcklessMode();

    public abstract boolean prepareAcklessMessage();

    /**
     * ----Audio Only----
     */

    public abstract void finishFrameReception(boolean b);

    /**
     * Called on the loop thread right after sendMessages, so nothing else in the loop runs until
     * it returns.
     */
    public abstract void audioRecordingRun();

    /**
     * Called once each time run() starts; the result is stored in generator.
     */
    public abstract FSKGenerator Init_Comm_Interface(FSKCommunication fskCommunication);

    /**
     * The numbered comments give each constant's ordinal; run() has cases only for some states,
     * and the rest leave the loop idle.
     */
    public static enum FSK_STATE {
        FSK_WAITING, //0
        FSK_REQUEST_TRANSMIT, //1
        FSK_TRANSMITING_START,//2
        FSK_TRANSMITING_PLAY,//3
        FSK_TRANSMITING_END_OF_BUFFER,//4
        FSK_TRANSMITING_STOP,//5
        FSK_RECORDING_START,//6
        FSK_RECORDING_STOP,//7
        FSK_RECEIVED_BYTE,//8
        FSK_RECEIVED_FRAME_RECEIVED,//9
        FSK_RECEIVED_FRAME_OK,//10
        FSK_RECEIVED_FRAME_BAD,//11
        FSK_TIMEOUT_ERROR,//12
        FSK_ACKLESS_REQUEST,//13
        FSK_ACKLESS_START,//14
        FSK_ACKLESS_PLAY,//15
        FSK_ACKLESS_STOP,//16
        FSK_ACKLESS_TRANSMITING_STOP,//17
        FSK_EXIT,//18
        FSk_ACKESS_WAIT//19
    }
}
