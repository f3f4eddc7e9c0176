/*
 * Generates a frequency-shift-keyed 16-bit mono audio signal at 44100 Hz from a message and plays
 * it through an AudioTrack. getNextByte is a state machine that loads the next unit to send into
 * bits and bitCount: carrier preamble bits, start byte, packet size, each data byte, then a 16-bit
 * checksum. fillBuffer and partialFillBuffer step through those bits sample by sample, call
 * getNextByte whenever bitCount reaches zero, and choose a sine-table step for the carrier, high
 * or low tone. sendMessages renders one whole frame and waits for it to play, while
 * sendAcklessMessages keeps rendering frames as long as the handler stays in ackless mode.
 */
package org.brinodex.programmer.communication.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

import org.brinodex.programmer.communication.STR_FSK_MESSAGE;
import org.brinodex.programmer.communication.adapter.FSKCommunication;
import org.brinodex.programmer.communication.adapter.FSKGenerator;

public class FSKGenerator_Audio extends FSKGenerator {

	public static final int FREQ_CARRIER = 12500, FREQ_LOW = 7500,
			FREQ_HIGH = 17500, BAUD = 2500;
	private static final int AUDIO_SAMPLE_FREQ = 44100;
	/**
	 * With integer division one sample lasts 1000000000 / 44100 = 22675 ns and BIT_PERIOD is
	 * 400000 ns. A step of TABLE_JUMP_CARRIER = 12500 * 441 / 44100 = 125 table entries per sample
	 * gives 125 * 44100 / 441 = 12500 Hz, and TABLE_JUMP_LOW = 125 - 50 = 75 gives 7500 Hz.
	 */
	public static final int SAMPLE_DURATION = 1000000000 / AUDIO_SAMPLE_FREQ,
			SAMPLE_MAX = 32767, BIT_PERIOD = 1000000000 / BAUD,
			SINE_TABLE_LENGTH = 441, SAMPLE_RATE = AUDIO_SAMPLE_FREQ,
			TABLE_JUMP_CARRIER = (BAUD * (FREQ_CARRIER / BAUD)) * SINE_TABLE_LENGTH
					/ SAMPLE_RATE, TABLE_JUMP_LOW = TABLE_JUMP_CARRIER
					- (FREQ_CARRIER - FREQ_LOW) * SINE_TABLE_LENGTH / SAMPLE_RATE,
			RECORDING_ERROR = -1333;
	/**
	 * 125 + 50 = 175 entries per sample, giving 17500 Hz; every step is below 441, so the index
	 * wraps at most once per sample.
	 */
	static final int TABLE_JUMP_HIGH = TABLE_JUMP_CARRIER
			+ (FREQ_HIGH - FREQ_CARRIER) * SINE_TABLE_LENGTH / SAMPLE_RATE;
	public static int MAX_FSK_DATA_SIZE = 256 - 5, ACQ_AUDIO_BUFFER_SIZE = 16000;

	/**
	 * Shared by all instances and refilled by each constructor with one full sine period of 441
	 * amplitudes scaled to plus or minus 32767.
	 */
	public static final short[] sineTable = new short[SINE_TABLE_LENGTH];

	/**
	 * Static, so the preamble alternation is shared across instances; a complete preamble ends on
	 * step 1, which leaves it at 0.
	 */
	private static int preambleStep = 0;
	/**
	 * Phase within sineTable, kept between calls so the waveform stays continuous across buffers
	 * and tone changes.
	 */
	public int sineTableIndex;
	/**
	 * Timers in nanoseconds: a bit lasts 2 * BIT_PERIOD, about 35 samples, and the clock flips
	 * every BIT_PERIOD, about 17.6 samples.
	 */
	private float nsBitProgress = 0, nsClockProgress = 0, nsPreFrameProgress = 0;
	/**
	 * While 1 after the preamble, fillBuffer sends the carrier instead of the data tone, so each
	 * bit mixes carrier and data halves.
	 */
	private int clockValue = 0;

	int preFrameCounter = 0;
	short bitCount = 0;
	short bits = 0;
	int byteSize = 0;
	boolean endOfTransmission = false, byteUnderflow = true, sendCarrier = false,
			sendDecoupleBit = false;
	/**
	 * 0 to 3 during the preamble, 4 for its last bit, 5 once the start byte is loaded, and 255
	 * when idle or sending the checksum; the plain carrier is sent while it is 4 or less.
	 */
	int sendPrefixCalibration = 0;
	ArrayList<Integer> byteQueue = new ArrayList<Integer>(MAX_FSK_DATA_SIZE + 5);
	ArrayList<Integer> messageQueue = new ArrayList<Integer>(MAX_FSK_DATA_SIZE);
	private AudioTrack audioTrack;
	private FSKCommunication fskHandler;

	public FSKGenerator_Audio(FSKCommunication fskhandler) {

		super(fskhandler);
		byteSize = 0;
		byteUnderflow = true;
		sendPrefixCalibration = 255;
		clockValue = 0;
		endOfTransmission = true;
		preFrameCounter = 0;
		// Lets the first message in acknowledged mode start without waiting.
		ackReceived = true;
		fskHandler = fskhandler;
		for (int i = 0; i < SINE_TABLE_LENGTH; i++) {
			sineTable[i] = (short) (Math.sin(i * 2 * 3.14159 / SINE_TABLE_LENGTH) * SAMPLE_MAX);
		}
	}

	@Override
	public void setMessageToSend(STR_FSK_MESSAGE message) {
		messageToSend = message;
	}

	// preamble: alternates single carrier bits, counting calibration steps
	private void sendPreamble() {
		// Starting from step 0, eight calls raise sendPrefixCalibration from 0 to 4. The bit
		// values do not change the tone, because the carrier is sent while the counter is 4 or
		// less, and sendCarrier keeps bits from shifting.
		if (preambleStep == 0) {
			bits = 1;
			bitCount = 1;
			sendCarrier = true;
			byteUnderflow = false;
			preambleStep++;

		} else if (preambleStep == 1) {
			bits = 0;
			bitCount = 1;
			sendCarrier = true;
			byteUnderflow = false;
			preambleStep = 0;
			sendPrefixCalibration++;
		}
	}

	/**
	 * Branches run in frame order: new message after underflow, preamble, start byte, packet size,
	 * queued data bytes, checksum. It returns false only when byteUnderflow is set and no message
	 * could be started.
	 */
	@Override
	public synchronized boolean getNextByte() {
		boolean activeData = false;

		if (byteUnderflow) {
			if (fskHandler.acklessMode) {
				// A frame starts only when the handler has one ready; it opens with a single
				// carrier bit at counter 0.
				if (fskHandler.prepareAcklessMessage()) {
					currentMessageToSend = messageToSend.clone();

					// Each payload value is sign-extended from a byte, but only its low 8 bits are
					// ever sent.
					for (int i = 0; i < messageToSend.packetSize; i++) {
						byte byteData = (byte) messageToSend.data[i];
						messageQueue.add((int) byteData);
					}

					byteSize = currentMessageToSend.packetSize;
					endOfTransmission = false;
					bits = 1;
					bitCount = 1;
					sendCarrier = true;
					sendDecoupleBit = false;
					byteUnderflow = false;
					sendPrefixCalibration = 0;
					clockValue = 1;
					ackReceived = false;
					activeData = true;

				} else {
					// bitCount stays 0 and the call returns false, so the caller emits silence.
					bits = 1;
				}
			}

			else {
				// A frame waits until ackReceived is true and the start byte is non-zero; starting
				// one sets ackReceived false again.
				if (!ackReceived || messageToSend.startByte == 0)
					bits = 1;

				else {
					currentMessageToSend = messageToSend.clone();

					for (int i = 0; i < messageToSend.packetSize; i++) {
						byte byteData = (byte) messageToSend.data[i];
						messageQueue.add((int) byteData);
					}

					byteSize = currentMessageToSend.packetSize;
					endOfTransmission = false;
					bits = 1;
					bitCount = 1;
					sendCarrier = true;
					sendDecoupleBit = false;
					byteUnderflow = false;
					sendPrefixCalibration = 0;
					clockValue = 1;
					ackReceived = false;
					activeData = true;
				}
			}
		} else if (sendPrefixCalibration < 4) {
			sendPreamble();
			activeData = true;
			endOfTransmission = false;
		} else if (sendCarrier) {
			// Raising the counter to 5 means the start byte and everything after it are modulated.
			sendPrefixCalibration++;
			bits = (short) currentMessageToSend.startByte;
			bitCount = 8;
			sendCarrier = false;
			activeData = true;
			endOfTransmission = false;
		} else if (byteSize != 0) {
			bits = (short) currentMessageToSend.packetSize;
			bitCount = 8;
			sendCarrier = false;
			byteSize = 0;
			activeData = true;
			endOfTransmission = false;
		} else if (messageQueue.size() != 0) {
			// Bytes go out least significant bit first: the sample loop tests bits & 1 and shifts
			// right after each bit.
			bits = (short) messageQueue.get(0).byteValue();
			messageQueue.remove(0);

			bitCount = 8;
			sendCarrier = false;
			activeData = true;
			endOfTransmission = true;
		} else {
			// 255 keeps the checksum modulated, and byteUnderflow sends the next call back to the
			// top branch to look for a new message.
			bits = currentMessageToSend.checksum;
			bitCount = 16;
			sendCarrier = false;
			byteUnderflow = true;
			sendPrefixCalibration = 255;
			activeData = true;
			endOfTransmission = true;
		}
		return activeData;
	}

	/**
	 * fillBuffer calls this for each 128-sample chunk, so the growing frame is copied again every
	 * chunk.
	 */
	private short[] concatenateArrays(short[] firstArray, short[] secondArray) {
		short[] data = new short[firstArray.length + secondArray.length];
		for (int i = 0; i < firstArray.length; i++) {
			data[i] = firstArray[i];
		}
		for (int i = 0; i < secondArray.length; i++) {
			data[i + firstArray.length] = secondArray[i];
		}
		return data;
	}

	/**
	 * Renders 128-sample chunks until one has no active sample and returns them joined. After a
	 * frame, bitCount stays 0 and the timers stop, so the result ends with at least one chunk of
	 * 128 zero samples unless another ackless message is ready.
	 */
	public short[] fillBuffer() {
		boolean stop = false;
		boolean activeData = false;
		short[] mainBuffer = new short[0];
		short[] buffer = new short[128];
		// Local flag, separate from the field of the same name: true after getNextByte returned
		// false, and it silences the following samples.
		boolean byteUnderflow = false;

		while (!stop) {

			if (bitCount == 0) {
				if (!getNextByte())
					byteUnderflow = true;
				else
					byteUnderflow = false;
			}

			activeData = false;

			for (int i = 0; i < buffer.length; i++) {
				if (nsClockProgress >= BIT_PERIOD) {
					if (clockValue == 1)
						clockValue = 0;
					else
						clockValue = 1;
					// Subtracting instead of resetting keeps the fractional remainder, since
					// 400000 / 22675 is not whole, so timing error does not build up.
					nsClockProgress -= BIT_PERIOD;
				}
				// Counts 800 microsecond periods whether or not data is loaded, and stops at 1.
				if (nsPreFrameProgress >= 2 * BIT_PERIOD) {
					nsPreFrameProgress -= 2 * BIT_PERIOD;
					if (preFrameCounter < 1)
						preFrameCounter++;
				}
				if (nsBitProgress >= 2 * BIT_PERIOD) {
					// move to next bit
					if (bitCount > 0) {
						bitCount--;
						if (!sendCarrier)
							bits >>= 1;
					}
					nsBitProgress -= 2 * BIT_PERIOD;

					// A used-up unit is replaced mid-chunk, so units follow each other without a
					// gap.
					if (bitCount == 0)
						if (!getNextByte())
							byteUnderflow = true;
						else
							byteUnderflow = false;
				}

				if (byteUnderflow)
					buffer[i] = 0; // establish silence
				else {
					activeData = true;
					// if prefix message send carrier freq
					if (sendPrefixCalibration <= 4)
						sineTableIndex += TABLE_JUMP_CARRIER;
					// clock phase sends carrier freq
					else if (clockValue == 1)
						sineTableIndex += TABLE_JUMP_CARRIER;
					// bit 1 sends high freq
					else if ((bits & 1) == 1)
						sineTableIndex += TABLE_JUMP_HIGH;
					// bit 0 sends low freq
					else
						sineTableIndex += TABLE_JUMP_LOW;

					// return to begin of wave
					if (sineTableIndex >= SINE_TABLE_LENGTH)
						sineTableIndex -= SINE_TABLE_LENGTH;

					buffer[i] = sineTable[sineTableIndex];
				}

				// Bit and clock timers run only while a unit is loaded, so an idle generator keeps
				// its bit phase for the next message.
				if (bitCount > 0) {
					nsBitProgress += SAMPLE_DURATION;
					nsClockProgress += SAMPLE_DURATION;
				}
				nsPreFrameProgress += SAMPLE_DURATION;
			}
			mainBuffer = concatenateArrays(mainBuffer, buffer);

			if (!activeData)
				stop = true;
			else
				stop = false;
		}
		return mainBuffer;
	}

	/**
	 * Same per-sample logic as fillBuffer but always returns exactly 1024 samples, with silence
	 * wherever no data is left.
	 */
	public short[] partialFillBuffer() {
		short[] buffer = new short[1024];
		boolean byteUnderflow = false;

		// If a unit is still in progress from an earlier call, the local flag stays false and
		// modulation continues.
		if (bitCount == 0)
			if (!getNextByte())
				byteUnderflow = true;
			else
				byteUnderflow = false;

		for (int i = 0; i < buffer.length; i++) {
			if (nsClockProgress >= BIT_PERIOD) {
				if (clockValue == 1)
					clockValue = 0;
				else
					clockValue = 1;
				nsClockProgress -= BIT_PERIOD;
			}
			if (nsPreFrameProgress >= 2 * BIT_PERIOD) {
				nsPreFrameProgress -= 2 * BIT_PERIOD;
				if (preFrameCounter < 1)
					preFrameCounter++;
			}
			if (nsBitProgress >= 2 * BIT_PERIOD) {
				// move to next bit
				if (bitCount > 0) {
					bitCount--;
					if (!sendCarrier)
						bits >>= 1;
				}
				nsBitProgress -= 2 * BIT_PERIOD;

				if (bitCount == 0)
					if (!getNextByte())
						byteUnderflow = true;
					else
						byteUnderflow = false;
			}

			if (byteUnderflow)
				buffer[i] = 0; // establish silence
			else {
				// if prefix message send carrier freq
				if (sendPrefixCalibration <= 4)
					sineTableIndex += TABLE_JUMP_CARRIER;
				// clock phase sends carrier freq
				else if (clockValue == 1)
					sineTableIndex += TABLE_JUMP_CARRIER;
				// bit 1 sends high freq
				else if ((bits & 1) == 1)
					sineTableIndex += TABLE_JUMP_HIGH;
				// bit 0 sends low freq
				else
					sineTableIndex += TABLE_JUMP_LOW;

				// return to begin of wave
				if (sineTableIndex >= SINE_TABLE_LENGTH)
					sineTableIndex -= SINE_TABLE_LENGTH;

				buffer[i] = sineTable[sineTableIndex];
			}

			if (bitCount > 0) {
				nsBitProgress += SAMPLE_DURATION;
				nsClockProgress += SAMPLE_DURATION;
			}
			nsPreFrameProgress += SAMPLE_DURATION;
		}
		return buffer;
	}

	@Override
	public synchronized void forceStopAudioTrack() {
		// Does nothing when no track exists; otherwise the track is released, so the next send
		// builds a new one.
		if (audioTrack != null) {
			audioTrack.pause();
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			play = false;
		}
	}

	// plays the pending message via FSK modulated sound and waits until it has been played
	@Override
	public void sendMessages() {

		play = true;

		// The track buffer is enlarged to the rendered frame when needed, so the whole frame fits
		// in it.
		int bufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_FREQ,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// The entire frame, trailing silence included, is rendered before playback starts.
		short[] bufferPreFill = fillBuffer();

		if (bufferSize < bufferPreFill.length)
			bufferSize = bufferPreFill.length;

		short[] silenceAudio = new short[1];
		int headStart = 0;

		try {

			if (audioTrack == null)
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_FREQ,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);
			// A reused track's head position counts the samples of earlier sends as well.
			headStart = audioTrack.getPlaybackHeadPosition();

			fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_TRANSMITING_START);

			audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

				@Override
				public void onPeriodicNotification(AudioTrack track) {
				}

				@Override
				public void onMarkerReached(AudioTrack track) {

					if (track != null) {
						// Reports the same stop state and recording flag that the end of
						// sendMessages sets.
						fskHandler
								.changeFSKState(FSKCommunication.FSK_STATE.FSK_TRANSMITING_STOP);
						fskHandler.shouldRecord = true;

					}

				}
			});
			audioTrack.play();
			audioTrack.write(bufferPreFill, 0, bufferPreFill.length);

		} catch (Exception e) {

			// On failure the track is dropped, and the wait loop below then ends at once.
			e.printStackTrace();
			if (audioTrack != null)
				audioTrack.release();
			audioTrack = null;
		}
		int playerHeadPosition = 0;

		// Polls the head, measured from headStart, until it reaches the frame length; one zero
		// sample is written each round to keep the stream supplied behind the frame.
		do {
			try {

				if (audioTrack != null) {
					playerHeadPosition = audioTrack.getPlaybackHeadPosition() - headStart;
					audioTrack.write(silenceAudio, 0, silenceAudio.length);
				}
				else
					playerHeadPosition = bufferPreFill.length;
			} catch (Exception e) {

			}
		} while (playerHeadPosition < bufferPreFill.length);

		// Reached after a successful play and after a failed setup alike.
		fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_TRANSMITING_STOP);
		fskHandler.shouldRecord = true;

	}

	@Override
	public void sendAcklessMessages() {

		// Unlike sendMessages, nothing here catches exceptions, and the head position is compared
		// as an absolute value.
		play = true;

		int bufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_FREQ,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

		short[] silenceAudio = new short[1];
		short[] silenceSample = new short[1];

		for (int i = 0; i < silenceAudio.length; i++) {
			silenceAudio[i] = 0;

		}

		if (audioTrack == null)
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_FREQ,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					AudioTrack.MODE_STREAM);

		fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_ACKLESS_PLAY);

		audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

			@Override
			public void onPeriodicNotification(AudioTrack track) {
			}

			@Override
			public void onMarkerReached(AudioTrack track) {
			}
		});
		audioTrack.play();
		long trackPosition = audioTrack.getPlaybackHeadPosition();

		// This keeps rendering and writing while ackless mode stays on. trackPosition starts at the
		// head position and counts the samples written, so the drain loop below knows when
		// playback is done.
		while (fskHandler.acklessMode) {
			short[] bufferPreFill = fillBuffer();
			audioTrack.write(bufferPreFill, 0, bufferPreFill.length);
			trackPosition += bufferPreFill.length;
		}
		long playerHeadPosition;
		// Waits until the head reaches trackPosition, writing one zero sample per round as
		// sendMessages does.
		do {
			if (audioTrack != null) {
				playerHeadPosition = audioTrack.getPlaybackHeadPosition();
				audioTrack.write(silenceSample, 0, silenceSample.length);
			}
			else
				playerHeadPosition = trackPosition;
		} while (playerHeadPosition < trackPosition);

		fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_ACKLESS_STOP);

	}

}
