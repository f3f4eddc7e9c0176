/*
 * Turns a JSON document into a Structs register image, filling one fresh object field by field as
 * the stream is read. readStructureData consumes the outer object and hands each known section key
 * to a section reader. Section readers hand indexed entries to per-index readers, and those hand
 * arrays to small array readers. All of them share the single JsonReader cursor and the one
 * Structs being filled, so each reader must consume exactly the value it was handed, closing with
 * the matching end call, before control returns. Unknown keys at any level are skipped, and every
 * number is narrowed to a byte before storing.
 */
package org.brinodex.programmer.models;

import android.util.JsonReader;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Holds no state of its own except the log tag, so one instance can be reused for any number of
 * documents.
 */
public class StructData {

	/**
	 * Tag for the verbose log lines written for each top-level and legacy key name.
	 */
	private final String TAG = "StructData";

	public StructData() {
	}

	/**
	 * Expects the reader positioned before a JSON object. It returns the Structs even when reading
	 * stops on an IOException, so a caller may get a partly filled result with no sign of the
	 * failure beyond a printed stack trace. Exceptions that are not IOExceptions, such as
	 * NumberFormatException from nextInt, pass out to the caller.
	 */
	public Structs readStructureData(JsonReader reader) {

		// This is the one object every reader below writes into; fields not named in the input
		// keep whatever values this constructor gives them.
		Structs newRegisterStruct = new Structs(null, null);

		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				Log.v(TAG, "name " + name);
				// Section order in the input does not matter; a repeated section key is read again
				// and overwrites what the earlier copy set.
				if (name.equals("legacy")) {
					readLegacyJSON(newRegisterStruct, reader);
				} else if (name.equals("system")) {
					readSystemJSON(newRegisterStruct, reader);
				} else if (name.equals("axis")) {
					readAxisJSON(newRegisterStruct, reader);
				} else if (name.equals("surface")) {
					readSurfaceJSON(newRegisterStruct, reader);
				} else if (name.equals("mixes")) {
					readMixesJSON(newRegisterStruct, reader);
				} else if (name.equals("servo")) {
					readServoJSON(newRegisterStruct, reader);
				} else if (name.equals("differential")) {
					readDifferentialJSON(newRegisterStruct, reader);
				} else {
					// Skipping consumes the whole value, nested objects included, so the cursor
					// lands on the next key.
					reader.skipValue();
				}
			}

			// Reached only after every key of the outer object has been consumed by a section
			// reader or skipped.
			reader.endObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return newRegisterStruct;
	}

	/**
	 * Fills innerRollDifferential from index 0 in array order. A shorter JSON array leaves later
	 * entries untouched. An array longer than the target throws ArrayIndexOutOfBoundsException,
	 * which is not caught here or in readStructureData.
	 */
	private void readInnerRollDifferential(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			// The cast keeps only the low eight bits, so 200 is stored as -56 and 256 as 0.
			newRegisterStruct.regs.differential.innerRollDifferential[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readOuterRollDifferential(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.differential.outterRollDifferential[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readYawDifferential(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.differential.yawDifferential[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	/**
	 * Each of the three keys maps to its own array filler, all following the pattern of the inner
	 * one. The key spelled outerRollDifferential writes the field outterRollDifferential.
	 */
	private void readDifferentialJSON(Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("innerRollDifferential")) {
				readInnerRollDifferential(newRegisterStruct, reader);
			} else if (name.equals("outerRollDifferential")) {
				readOuterRollDifferential(newRegisterStruct, reader);
			} else if (name.equals("yawDifferential")) {
				readYawDifferential(newRegisterStruct, reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Same index-from-zero filling as the differential arrays, writing the failsafe array of the
	 * servo section.
	 */
	private void readFailsafe(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.servo.failsafe[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readFrameRate(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.servo.frameRate[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readOutputSurface2servo(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.servo.outputSurface2servo[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readPhase(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.servo.phase[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	/**
	 * Routes the servo section's four array keys to their fillers; each filler writes positions 0
	 * upward and leaves any later entries as they were.
	 */
	private void readServoJSON(Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("failsafe")) {
				readFailsafe(newRegisterStruct, reader);
			} else if (name.equals("frameRate")) {
				readFrameRate(newRegisterStruct, reader);
			} else if (name.equals("outputSurface2servo")) {
				readOutputSurface2servo(newRegisterStruct, reader);
			} else if (name.equals("phase")) {
				readPhase(newRegisterStruct, reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Reads the nested mixMaster object of one mix, which carries both the mixMaster value and the
	 * trimEnabled flag, into the mixMaster member of that mix.
	 */
	private void readMixMaster(int mixesIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("mixMaster")) {
				newRegisterStruct.regs.mixes[mixesIndex].mixMaster.mixMaster = (byte) reader.nextInt();
			} else if (name.equals("trimEnabled")) {
				newRegisterStruct.regs.mixes[mixesIndex].mixMaster.trimEnabled = (byte) reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * mixesIndex comes from readMixesJSON and is already limited to 0 through 15; scalar keys are
	 * stored directly and only mixMaster needs a nested reader.
	 */
	private void readMixesAtIndex(int mixesIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("activePositions")) {
				newRegisterStruct.regs.mixes[mixesIndex].activePositions = (byte) reader.nextInt();
			} else if (name.equals("conditionID")) {
				newRegisterStruct.regs.mixes[mixesIndex].conditionID = (byte) reader.nextInt();
			} else if (name.equals("mixMaster")) {
				readMixMaster(mixesIndex, newRegisterStruct, reader);
			} else if (name.equals("mixNegRate")) {
				newRegisterStruct.regs.mixes[mixesIndex].mixNegRate = (byte) reader.nextInt();
			} else if (name.equals("mixPosRate")) {
				newRegisterStruct.regs.mixes[mixesIndex].mixPosRate = (byte) reader.nextInt();
			} else if (name.equals("mixSlave")) {
				newRegisterStruct.regs.mixes[mixesIndex].mixSlave = (byte) reader.nextInt();
			} else if (name.equals("offset")) {
				newRegisterStruct.regs.mixes[mixesIndex].offset = (byte) reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Keys are matched as exact strings, so "3" selects entry 3 but "03", "3.0" or "16" are
	 * skipped rather than parsed. Entries may appear in any order and need not all be present.
	 */
	private void readMixesJSON(Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("0")) {
				readMixesAtIndex(0, newRegisterStruct, reader);
			} else if (name.equals("1")) {
				readMixesAtIndex(1, newRegisterStruct, reader);
			} else if (name.equals("2")) {
				readMixesAtIndex(2, newRegisterStruct, reader);
			} else if (name.equals("3")) {
				readMixesAtIndex(3, newRegisterStruct, reader);
			} else if (name.equals("4")) {
				readMixesAtIndex(4, newRegisterStruct, reader);
			} else if (name.equals("5")) {
				readMixesAtIndex(5, newRegisterStruct, reader);
			} else if (name.equals("6")) {
				readMixesAtIndex(6, newRegisterStruct, reader);
			} else if (name.equals("7")) {
				readMixesAtIndex(7, newRegisterStruct, reader);
			} else if (name.equals("8")) {
				readMixesAtIndex(8, newRegisterStruct, reader);
			} else if (name.equals("9")) {
				readMixesAtIndex(9, newRegisterStruct, reader);
			} else if (name.equals("10")) {
				readMixesAtIndex(10, newRegisterStruct, reader);
			} else if (name.equals("11")) {
				readMixesAtIndex(11, newRegisterStruct, reader);
			} else if (name.equals("12")) {
				readMixesAtIndex(12, newRegisterStruct, reader);
			} else if (name.equals("13")) {
				readMixesAtIndex(13, newRegisterStruct, reader);
			} else if (name.equals("14")) {
				readMixesAtIndex(14, newRegisterStruct, reader);
			} else if (name.equals("15")) {
				readMixesAtIndex(15, newRegisterStruct, reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Fills balance_Y of the given surface in array order, with the same length rule as the other
	 * array fillers.
	 */
	private void readSurfaceBalance_Y(int surfaceIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.surface[surfaceIndex].balance_Y[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readSurfaceBalance_X(int surfaceIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.surface[surfaceIndex].balance_X[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	/**
	 * surfaceIndex runs 0 through 19 as chosen by readSurfaceJSON; two scalar keys store through a
	 * short, the rest through a byte.
	 */
	private void readSurfaceAtIndex(int surfaceIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("absTravelNeg")) {
				// The double cast first wraps the value to a signed byte and then widens it with
				// sign extension. An input of 200 therefore becomes -56 in the short rather than
				// 200, while inputs from -128 to 127 pass through unchanged.
				newRegisterStruct.regs.surface[surfaceIndex].absTravelNeg = (short) (byte) reader.nextInt();
			} else if (name.equals("absTravelPos")) {
				newRegisterStruct.regs.surface[surfaceIndex].absTravelPos = (short) (byte) reader.nextInt();
			} else if (name.equals("associatedAxis")) {
				newRegisterStruct.regs.surface[surfaceIndex].associatedAxis = (byte) reader.nextInt();
			} else if (name.equals("associatedMix")) {
				newRegisterStruct.regs.surface[surfaceIndex].associatedMix = (byte) reader.nextInt();
			} else if (name.equals("balance_X")) {
				readSurfaceBalance_X(surfaceIndex, newRegisterStruct, reader);
			} else if (name.equals("balance_Y")) {
				readSurfaceBalance_Y(surfaceIndex, newRegisterStruct, reader);
			} else if (name.equals("negTravel")) {
				newRegisterStruct.regs.surface[surfaceIndex].negTravel = (byte) reader.nextInt();
			} else if (name.equals("posTravel")) {
				newRegisterStruct.regs.surface[surfaceIndex].posTravel = (byte) reader.nextInt();
			} else if (name.equals("subTrimH")) {
				newRegisterStruct.regs.surface[surfaceIndex].subTrimH = (byte) reader.nextInt();
			} else if (name.equals("subTrimL")) {
				newRegisterStruct.regs.surface[surfaceIndex].subTrimL = (byte) reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Accepts surface entries keyed "0" to "19"; any other key, including numbers past 19, is
	 * skipped.
	 */
	private void readSurfaceJSON(Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("0")) {
				readSurfaceAtIndex(0, newRegisterStruct, reader);
			} else if (name.equals("1")) {
				readSurfaceAtIndex(1, newRegisterStruct, reader);
			} else if (name.equals("2")) {
				readSurfaceAtIndex(2, newRegisterStruct, reader);
			} else if (name.equals("3")) {
				readSurfaceAtIndex(3, newRegisterStruct, reader);
			} else if (name.equals("4")) {
				readSurfaceAtIndex(4, newRegisterStruct, reader);
			} else if (name.equals("5")) {
				readSurfaceAtIndex(5, newRegisterStruct, reader);
			} else if (name.equals("6")) {
				readSurfaceAtIndex(6, newRegisterStruct, reader);
			} else if (name.equals("7")) {
				readSurfaceAtIndex(7, newRegisterStruct, reader);
			} else if (name.equals("8")) {
				readSurfaceAtIndex(8, newRegisterStruct, reader);
			} else if (name.equals("9")) {
				readSurfaceAtIndex(9, newRegisterStruct, reader);
			} else if (name.equals("10")) {
				readSurfaceAtIndex(10, newRegisterStruct, reader);
			} else if (name.equals("11")) {
				readSurfaceAtIndex(11, newRegisterStruct, reader);
			} else if (name.equals("12")) {
				readSurfaceAtIndex(12, newRegisterStruct, reader);
			} else if (name.equals("13")) {
				readSurfaceAtIndex(13, newRegisterStruct, reader);
			} else if (name.equals("14")) {
				readSurfaceAtIndex(14, newRegisterStruct, reader);
			} else if (name.equals("15")) {
				readSurfaceAtIndex(15, newRegisterStruct, reader);
			} else if (name.equals("16")) {
				readSurfaceAtIndex(16, newRegisterStruct, reader);
			} else if (name.equals("17")) {
				readSurfaceAtIndex(17, newRegisterStruct, reader);
			} else if (name.equals("18")) {
				readSurfaceAtIndex(18, newRegisterStruct, reader);
			} else if (name.equals("19")) {
				readSurfaceAtIndex(19, newRegisterStruct, reader);
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();

	}

	/**
	 * Fills dualRateNeg for one axis from index 0 upward; the five readers after it differ only in
	 * the target array.
	 */
	private void readreadAxisDualRateNeg(int axisIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.axis[axisIndex].dualRateNeg[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readreadAxisDualRatePos(int axisIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.axis[axisIndex].dualRatePos[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readreadAxisExpoNeg(int axisIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.axis[axisIndex].expoNeg[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readreadAxisExpoPos(int axisIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.axis[axisIndex].expoPos[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readreadAxisHeadingHoldDelay(int axisIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.axis[axisIndex].headingHoldDelay[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	private void readreadAxisStickGain(int axisIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.axis[axisIndex].stickGain[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}


	/**
	 * Dispatches the six per-axis array keys; keys not listed, including any scalar ones, are
	 * skipped.
	 */
	private void readAxisAtIndex(int axisIndex, Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("dualRateNeg")) {
				readreadAxisDualRateNeg(axisIndex, newRegisterStruct, reader);
			} else if (name.equals("dualRatePos")) {
				readreadAxisDualRatePos(axisIndex, newRegisterStruct, reader);
			} else if (name.equals("expoNeg")) {
				readreadAxisExpoNeg(axisIndex, newRegisterStruct, reader);
			} else if (name.equals("expoPos")) {
				readreadAxisExpoPos(axisIndex, newRegisterStruct, reader);
			} else if (name.equals("headingHoldDelay")) {
				readreadAxisHeadingHoldDelay(axisIndex, newRegisterStruct, reader);
			} else if (name.equals("stickGain")) {
				readreadAxisStickGain(axisIndex, newRegisterStruct, reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Only three axis entries, keyed "0", "1" and "2", are read.
	 */
	private void readAxisJSON(Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("0")) {
				readAxisAtIndex(0, newRegisterStruct, reader);
			} else if (name.equals("1")) {
				readAxisAtIndex(1, newRegisterStruct, reader);
			} else if (name.equals("2")) {
				readAxisAtIndex(2, newRegisterStruct, reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Fills the system section's channel2slot array from index 0 in input order.
	 */
	private void readChannel2slot(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			newRegisterStruct.regs.system.channel2slot[i++] = (byte) reader.nextInt();
		}
		reader.endArray();
	}

	/**
	 * Mixes scalar bytes and one array in the system object. The scalar keys are read with
	 * nextInt, so a non-numeric value there throws rather than being skipped.
	 */
	private void readSystemJSON(Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("axis2aircraft")) {
				newRegisterStruct.regs.system.axis2aircraft = (byte) reader.nextInt();
			} else if (name.equals("axisDirection")) {
				newRegisterStruct.regs.system.axisDirection = (byte) reader.nextInt();
			} else if (name.equals("channel2slot")) {
				readChannel2slot(newRegisterStruct, reader);
			} else if (name.equals("flightModeSwitch")) {
				newRegisterStruct.regs.system.flightModeSwitch = (byte) reader.nextInt();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	/**
	 * Reads an array of arrays into the two-dimensional rateGain. Outer position i picks the row
	 * and inner position j the column, so [[1,2],[3]] sets [0][0]=1, [0][1]=2 and [1][0]=3,
	 * leaving other cells unchanged.
	 */
	private void readRateGain(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		int j = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginArray();
			// j is reset per row so every inner array starts at column 0; without it the second
			// row would continue at the column where the first stopped.
			j = 0;
			while (reader.hasNext()) {
				newRegisterStruct.regs.legacy.rateGain[i][j++] = (byte) reader.nextInt();
			}
			reader.endArray();
			// The row advances only after the inner array is closed, keeping one JSON inner array
			// per row.
			i++;
		}
		reader.endArray();
	}

	/**
	 * Same row-and-column filling as readRateGain, writing headingGain.
	 */
	private void readheadingGain(Structs newRegisterStruct, JsonReader reader) throws IOException {
		int i = 0;
		int j = 0;
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginArray();
			j = 0;
			while (reader.hasNext()) {
				newRegisterStruct.regs.legacy.headingGain[i][j++] = (byte) reader.nextInt();
			}
			reader.endArray();
			i++;
		}
		reader.endArray();
	}

	/**
	 * Only rateGain and headingGain are read from the legacy section; both are arrays of arrays.
	 */
	private void readLegacyJSON(Structs newRegisterStruct, JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Logs each legacy key at verbose level before dispatch, skipped keys included.
			Log.v(TAG, "name " + name);
			if (name.equals("rateGain")) {
				readRateGain(newRegisterStruct, reader);
			} else if (name.equals("headingGain")) {
				readheadingGain(newRegisterStruct, reader);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

}
