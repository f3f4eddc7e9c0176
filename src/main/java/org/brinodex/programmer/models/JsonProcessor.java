/*
 * Saves and loads radio model settings as JSON .srd files through Android's JsonWriter and
 * JsonReader. The save methods read the shared fields model and registerStruct and write into the
 * directory held by fileName. They emit the register block's asByte bytes in three forms: as
 * unsigned integers, as a hex dump, or as nested per-section objects. The struct and model readers
 * accept several key aliases and encodings, fill the struct's bytes, then call
 * synchronizeAsByteToValues on them. A separate model list file holds a name and parameterVersion
 * per model. Public methods that open a file or stream catch and print IOException, except
 * getModelsInfo, so callers receive null, default or partly filled results.
 */
package org.brinodex.programmer.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class JsonProcessor {
	/**
	 * Tag for the Log.v trace of each key name that the file readers meet.
	 */
	private final String TAG = JsonProcessor.class.getSimpleName();
	/**
	 * Register block whose asByte array the save methods serialize; it must be set before
	 * saveJasonFileSrd or saveJsonFile is called.
	 */
	public Structs registerStruct;
	/**
	 * Model whose fields the save methods write; getMixNames and getBaseImage also read it.
	 */
	public Model model;
	/**
	 * A directory, not a file: every per-instance file is created as a child of it, as in new
	 * File(fileName, name + ".srd").
	 */
	public String fileName;
	/**
	 * Base name of the register file; saveJasonFileSrd and retrieveStructFromFile both use
	 * json_data.srd.
	 */
	private final String SRD_FILE="json_data";
	/**
	 * Base name of the model list file shared by saveModels and getModelsInfo.
	 */
	private final String SRD_MODEL_SIZE="json_model_count";
	public static final int FIRMWARE_V1 = 0xff;
	public static final int FIRMWARE_V2 = 0xfe;
	
	/**
	 * Starting value of the sum that createDefaultfromHexDump builds over bytes 1344 to 1388.
	 */
	public static final int CHECKSUM32_SEED = 0x170;

	/**
	 * Leaves every field null; only methods that take their own path, stream or string, such as
	 * saveModels or hexStringToByteArray, work without further setup.
	 */
	public JsonProcessor() {
		
	}
	/**
	 * Sets only the directory, which is enough for readers that build paths from fileName; the
	 * save methods also need registerStruct and model.
	 */
	public JsonProcessor(String fileName) {
		this.fileName=fileName;
	}
	
	public JsonProcessor(Structs registerStruct, String fileName,Model model) {
		this.registerStruct=registerStruct;
		this.fileName=fileName;
		this.model=model;
	}
	
	/**
	 * Writes json_data.srd with the model fields and the register block in two forms:
	 * register_struct_data as nested per-section objects, and registerStructData as a flat array
	 * of unsigned bytes. Only the flat array is read back, by retrieveStructFromFile. Any
	 * exception is printed and swallowed, which can leave a partly written file.
	 */
	public void saveJasonFileSrd() {

		final File file = new File(fileName,SRD_FILE+".srd");

		try (FileOutputStream out = new FileOutputStream(file)) {

			final JsonWriter writer = new JsonWriter(new OutputStreamWriter(
					out, "UTF-8"));
			writer.beginObject();

			writer.name("parameterVersion");
			writer.value(model.parameterVersion);
			
			writer.name("numberOfChannelsTransmitter");
			writer.value(model.numberOfChannelsTransmitter);	
			
			writer.name("receiverReference");
			// Both reference keys are written as the constant 2, not taken from the model.
			writer.value(2);
			
			writer.name("transmitterReference");
			writer.value(2);
									
			writer.name("register_struct_data");
			writeStructureData(writer);
						
			writer.name("wingType");
			writer.value(model.wingType);	 
			
			writer.name("numberOfChannels");
			writer.value(model.numberOfChannels);	
			
			writer.name("modelName");
			writer.value(model.name);	
			
			writer.name("registerStructData");		
			writeStructureBytesArray(writer);
			
			writer.name("tailType");
			writer.value(model.tailType);	
			
			// Adds the optional mixNames key; it has to come before endObject so that it lands
			// inside the same object.
			getMixNames(writer);
			
			writer.endObject();
			writer.close();

		} catch (Exception e) {
			e.printStackTrace();

		}

	}
 
	/**
	 * Reads one object written by saveModelArrays, keeping name and parameterVersion and skipping
	 * any other key so the reader stays aligned for the next array element.
	 */
	private Model readModels(JsonReader reader) throws IOException {
		Model modelMetaData = new Model();
	    reader.beginObject();
	    while (reader.hasNext()) {
	      String name = reader.nextName();
	      if (name.equals("name")) {
	        modelMetaData.name=reader.nextString();
	      } else  if (name.equals("parameterVersion")) {
		        modelMetaData.parameterVersion=reader.nextInt();
		  } 
	      else {
	        reader.skipValue();
	      }
	    }
	    reader.endObject();
	    return modelMetaData;
	}

	/**
	 * Loads the model list from json_model_count.srd under filePath. Unlike the other readers, it
	 * lets IOException reach the caller, including the FileNotFoundException for a missing file.
	 */
	public List<Model> getModelsInfo(String filePath) throws IOException 
	{
		final File file = new File(filePath,SRD_MODEL_SIZE+".srd");
		List<Model> dataArrayList = new ArrayList<Model>();
	    JsonReader reader = new JsonReader(new FileReader(file));
	    reader.beginArray();
	    while (reader.hasNext()) {
	    	dataArrayList.add(readModels(reader));
	    }
	    reader.endArray();
	    reader.close();
	    return dataArrayList;
	  }
	
	
	/**
	 * Writes one {name, parameterVersion} object per model; a null or empty list writes nothing,
	 * so saveModels then produces the empty array [].
	 */
	private void saveModelArrays(List<Model> list,JsonWriter writer) throws IOException 
	{
			if(list!=null && list.size()>0) {
				for (Model metaData: list) {
					   writer.beginObject();
					   writer.name("name").value(metaData.name);
			     	   writer.name("parameterVersion").value(metaData.parameterVersion);
			           
					   writer.endObject();
				}
			}
	}
	
	/**
	 * Replaces json_model_count.srd under filePath with a JSON array of the list's models; an
	 * IOException is printed and not rethrown.
	 */
	public void saveModels(List<Model> list,String filePath) 
	{
		final File file = new File(filePath,SRD_MODEL_SIZE+".srd");

		try (FileOutputStream out = new FileOutputStream(file)) {

			final JsonWriter writer = new JsonWriter(new OutputStreamWriter(
					out, "UTF-8"));
			writer.beginArray();
			saveModelArrays(list, writer);
			writer.endArray();
			writer.close();

		} catch (IOException e) {
			e.printStackTrace();

		}	
	}
	
	
	/**
	 * Encodes asByte as uppercase hex, two characters per byte, so the string is exactly twice the
	 * array length. The & 0xFF turns a negative byte into 0..255 before the nibbles are split:
	 * (byte)0xA5 is -91 and becomes 165; 165 >>> 4 = 10 gives 'A', and 165 & 0x0F = 5 gives '5'.
	 */
	private String bytesToRowData() {
	    final char[] hexArray = "0123456789ABCDEF".toCharArray();
	    int v;
	    char[] hexChars = new char[registerStruct.regs.asByte.length * 2];
	    for ( int j = 0; j < registerStruct.regs.asByte.length; j++ ) {
	        v = registerStruct.regs.asByte[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}	
	
/**
 * Writes <modelName>.srd in fileName with the register block both as rawData hex and as a
 * registerStructData array, plus the image and the model fields. Several values go out under two
 * keys (ProductCode and deviceProductCode, name and modelName, and the two channel pairs), so each
 * key that retrieveModelByIndex accepts is present.
 */
public void saveJsonFile(String modelName) {

		final File file = new File(fileName,modelName+".srd");

		try (FileOutputStream out = new FileOutputStream(file)) {

			final JsonWriter writer = new JsonWriter(new OutputStreamWriter(
					out, "UTF-8"));
			writer.beginObject();

			writer.name("rawData");
			// rawData comes before registerStructData; retrieveModelByIndex keeps the last struct
			// key it reads, so the byte array wins when the file is read back.
			writeRowData(writer);
			
			
			writer.name("image");
			writer.value(getBaseImage());
			
			
			writer.name("modelCode");
			writer.value(model.modelCode);
						
			writer.name("parameterVersion");
			writer.value(model.parameterVersion);
			
			writer.name("ProductCode");
			writer.value(model.ProductCode);
			
			writer.name("deviceProductCode");
			// deviceProductCode is written as a number but read back through nextString and
			// Integer.decode, which keeps only its low 8 bits.
			writer.value(model.ProductCode);
						
			writer.name("numberOfChannelsTransmitter");
			writer.value(model.numberOfChannelsTransmitter);	
			
			writer.name("transmitterChannels");
			writer.value(model.numberOfChannelsTransmitter);	
			
			writer.name("wingType");
			writer.value(model.wingType);	 
			
			writer.name("numberOfChannels");
			writer.value(model.numberOfChannels);	
			
			writer.name("receiverChannels");
			writer.value(model.numberOfChannels);	
			
			writer.name("name");
			writer.value(model.name);	
			
			writer.name("modelName");
			writer.value(model.name);	
			
			writer.name("registerStructData");		
			writeStructureBytesArray(writer);
			
			writer.name("tailType");
			writer.value(model.tailType);	
			
			getMixNames(writer);
			
			writer.endObject();
			writer.close();

		} catch (IOException e) {
			e.printStackTrace();

		}

	}

/**
 * Compresses the bitmap at JPEG quality 100 into memory and returns the bytes.
 */
public byte[] getBytesFromBitmap(Bitmap bitmap) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
    return stream.toByteArray();
}

/**
 * Returns the model image as Base64 text, or an empty string when there is no image. With
 * Base64.DEFAULT the text contains line breaks, which Base64.decode with the same flag accepts on
 * import.
 */
private String getBaseImage() {
	if(model.modelImage() != null) {
		String base64= Base64.encodeToString(getBytesFromBitmap(model.modelImage()), Base64.DEFAULT);
		if(base64==null || base64.isEmpty()) return "";
	    return base64;
	}
	return "";
}

/**
 * Wraps the hex dump in an object under the key "0", which is the key getRowDataStruct looks for.
 */
private void writeRowData(JsonWriter writer) throws IOException {
	writer.beginObject();
	writer.name("0");
	writer.value(bytesToRowData());
	writer.endObject();
}

/**
 * Each byte is written as 0..255; getStruct casts the int back, so 200 returns as (byte)200, the
 * same bit pattern.
 */
private void writeStructureBytesArray(JsonWriter writer) throws IOException {
	writer.beginArray();
	for(int i=0;i<registerStruct.regs.asByte.length;i++) {
		writer.value(registerStruct.regs.asByte[i] & 0xFF);
	}
	writer.endArray();

}

/**
 * Writes the register sections in a fixed key order: legacy, system, axis, surface, mixes, servo,
 * differential, rfu. Each section writer opens and closes its own object or array, so the writer's
 * nesting stays balanced.
 */
private void writeStructureData(JsonWriter writer) throws IOException {
	
	writer.beginObject();
	
	writer.name("legacy");

	getLegacyJSON(writer);
	
	writer.name("system");
	
	getSystemJSON(writer);		
	
	writer.name("axis");
	
	getAxisJSON(writer);
			
	writer.name("surface");	
	
	getSurfaceJSON(writer);

	writer.name("mixes");
		
	getMixesJSON(writer);		
	
	writer.name("servo");
	getServoJSON(writer);
	
	writer.name("differential");
	getDifferentialJSON(writer);
	
	writer.name("rfu");
	getRFUJSON(writer);
	
	writer.endObject();
	
}

/**
 * Writes channel2Slot and rfu as arrays sized from their fields, with three single bytes between
 * them, all as unsigned values.
 */
private void getSystemJSON(JsonWriter writer) throws IOException {
	
	writer.beginObject();	

	writer.name("channel2Slot");

	writer.beginArray();

	for (int i=0;i<registerStruct.regs.system.channel2slot.length;i++) {
		writer.value(registerStruct.regs.system.channel2slot[i] & 0xFF);
	}

	writer.endArray();		
	
	writer.name("axis2aircraft").value(registerStruct.regs.system.axis2aircraft & 0xFF);
	writer.name("axisDirection").value(registerStruct.regs.system.axisDirection & 0xFF);
	writer.name("flightModeSwitch").value(registerStruct.regs.system.flightModeSwitch & 0xFF);
	
	writer.name("rfu");

	writer.beginArray();

	for (int i=0;i<registerStruct.regs.system.rfu.length;i++) {
		writer.value(registerStruct.regs.system.rfu[i] & 0xFF);
	}

	writer.endArray();

	writer.endObject();		
}

/**
 * Writes axes 0 to 2 under the keys "0" to "2". Each gain, rate, expo and delay array is written
 * as exactly five entries, so each of those arrays must hold at least five; rfu uses its own
 * length.
 */
private void getAxisJSON(JsonWriter writer) throws IOException {
	

	writer.beginObject();

	for (int i=0;i<3;i++) {
		writer.name(""+i);
		writer.beginObject();
		writer.name("stickGain");
		writer.beginArray();
		for (int j=0;j<5;j++) {
			writer.value(registerStruct.regs.axis[i].stickGain[j] & 0xFF);
		}
		writer.endArray();
		writer.name("dualRatePos");
		writer.beginArray();
		for (int j=0;j<5;j++) {
			writer.value(registerStruct.regs.axis[i].dualRatePos[j] & 0xFF);
		}
		writer.endArray();
		writer.name("dualRateNeg");
		writer.beginArray();
		for (int j=0;j<5;j++) {
			writer.value(registerStruct.regs.axis[i].dualRateNeg[j] & 0xFF);
		}
		writer.endArray();
		writer.name("expoPos");
		writer.beginArray();
		for (int j=0;j<5;j++) {
			writer.value(registerStruct.regs.axis[i].expoPos[j] & 0xFF);
		}
		writer.endArray();
		writer.name("expoNeg");
		writer.beginArray();
		for (int j=0;j<5;j++) {
			writer.value(registerStruct.regs.axis[i].expoNeg[j] & 0xFF);
		}
		writer.endArray();
		writer.name("headingHoldDelay");
		writer.beginArray();
		for (int j=0;j<5;j++) {
			writer.value(registerStruct.regs.axis[i].headingHoldDelay[j] & 0xFF);
		}
		writer.endArray();
		writer.name("rfu");
		writer.beginArray();
		for (int j=0;j<registerStruct.regs.axis[i].rfu.length;j++) {
			writer.value(registerStruct.regs.axis[i].rfu[j] & 0xFF);
		}
		writer.endArray();
     	writer.endObject();
	}

	writer.endObject();		

}

/**
 * rateGain and headingGain go out as 3 by 3 nested arrays, outer index first; for example,
 * rateGain[1][2] is the third value of the second inner array.
 */
private void getLegacyJSON(JsonWriter writer) throws IOException {
	
	writer.beginObject();
	
	writer.name("rateGain");

	writer.beginArray();

	for (int i=0;i<3;i++) {
		writer.beginArray();
		for (int j=0;j<3;j++) {
		  writer.value(registerStruct.regs.legacy.rateGain[i][j] & 0xFF);
		}
		writer.endArray();
	}
	writer.endArray();

	writer.name("headingGain");
	writer.beginArray();
	for (int i=0;i<3;i++) {
		writer.beginArray();
		for (int j=0;j<3;j++) {
		  writer.value(registerStruct.regs.legacy.headingGain[i][j] & 0xFF);
		}
		writer.endArray();
	}
	writer.endArray();

	writer.name("rfu");
	writer.beginArray();
	for (int i=0;i<registerStruct.regs.legacy.rfu.length;i++) {
		writer.value(registerStruct.regs.legacy.rfu[i] & 0xFF);
	}
	writer.endArray();
	
	writer.endObject();
	
	
}

/**
 * Writes surfaces 0 to 19, each under its index as key, so the surface array must hold at least 20
 * entries. subTrimH and subTrimL stay two separate bytes rather than one combined value.
 */
public void getSurfaceJSON(JsonWriter writer) throws IOException {
	

	writer.beginObject();

	
	for(int i=0;i<20;i++) {
		writer.name(""+i);
		writer.beginObject();
		writer.name("associatedMix").value(registerStruct.regs.surface[i].associatedMix & 0xFF);
		writer.name("posTravel").value(registerStruct.regs.surface[i].posTravel & 0xFF);
		writer.name("negTravel").value(registerStruct.regs.surface[i].negTravel & 0xFF);
		writer.name("subTrimH").value(registerStruct.regs.surface[i].subTrimH & 0xFF);
		writer.name("subTrimL").value(registerStruct.regs.surface[i].subTrimL & 0xFF);
		writer.name("balance_X");
		writer.beginArray();
		for (int j=0;j<5;j++) {
			writer.value(registerStruct.regs.surface[i].balance_X[j] & 0xFF);
		}
		writer.endArray();
		writer.name("balance_Y");
		writer.beginArray();
		for (int j=0;j<5;j++) {
			writer.value(registerStruct.regs.surface[i].balance_Y[j] & 0xFF);
		}
		writer.endArray();
		
		writer.name("absTravelPos").value(registerStruct.regs.surface[i].absTravelPos & 0xFF);
		writer.name("absTravelNeg").value(registerStruct.regs.surface[i].absTravelNeg & 0xFF);
		writer.name("rfu");
		writer.beginArray();
		for (int j=0;j<registerStruct.regs.surface[i].rfu.length;j++) {
			writer.value(registerStruct.regs.surface[i].rfu[j] & 0xFF);
		}
		writer.endArray();
		writer.endObject();
	}
	
	writer.endObject();

}

/**
 * Writes mixes 0 to 15, each keyed by its index, with trimEnabled and mixMaster nested in their
 * own mixMaster object; the mixes array must hold at least 16.
 */
public void getMixesJSON(JsonWriter writer) throws IOException {
	

	writer.beginObject();
	for(int i=0;i<16;i++) {
		writer.name(""+i);
		writer.beginObject();
		writer.name("mixMaster");
		writer.beginObject();
		writer.name("trimEnabled").value(registerStruct.regs.mixes[i].mixMaster.trimEnabled & 0xFF);
		writer.name("mixMaster").value(registerStruct.regs.mixes[i].mixMaster.mixMaster & 0xFF);
		writer.endObject();
		
		writer.name("mixSlave").value(registerStruct.regs.mixes[i].mixSlave & 0xFF);
		writer.name("mixPosRate").value(registerStruct.regs.mixes[i].mixPosRate & 0xFF);
		writer.name("mixNegRate").value(registerStruct.regs.mixes[i].mixNegRate & 0xFF);
		writer.name("conditionID").value(registerStruct.regs.mixes[i].conditionID & 0xFF);
		
		writer.name("activePositions").value(registerStruct.regs.mixes[i].activePositions & 0xFF);
		writer.name("offset").value(registerStruct.regs.mixes[i].offset & 0xFF);
		writer.name("rfu");
		writer.beginArray();
		for(int j=0;j<registerStruct.regs.mixes[i].rfu.length;j++) {
			writer.value(registerStruct.regs.mixes[i].rfu[j] & 0xFF);
		}
		writer.endArray();
		writer.endObject();
	}
	writer.endObject();
	

}

/**
 * Every servo array is written with its own length, so this section follows the struct sizes
 * without fixed counts.
 */
private void getServoJSON(JsonWriter writer) throws IOException {
	
	
	writer.beginObject();
	
	writer.name("outputSurface2servo");

	writer.beginArray();

	for (int i=0;i<registerStruct.regs.servo.outputSurface2servo.length;i++) {
	  writer.value(registerStruct.regs.servo.outputSurface2servo[i] & 0xFF);
	}
	writer.endArray();

	writer.name("failsafe");
		
	writer.beginArray();

	for (int i=0;i<registerStruct.regs.servo.failsafe.length;i++) {
	 writer.value(registerStruct.regs.servo.failsafe[i] & 0xFF);
	}		
	writer.endArray();		
	

	writer.name("frameRate");
	
	writer.beginArray();

	for (int i=0;i<registerStruct.regs.servo.frameRate.length;i++) {
	  writer.value(registerStruct.regs.servo.frameRate[i] & 0xFF);
	}
	writer.endArray();

	writer.name("phase");
		
	writer.beginArray();
	for (int i=0;i<registerStruct.regs.servo.phase.length;i++) {
	  writer.value(registerStruct.regs.servo.phase[i] & 0xFF);
	}
	writer.endArray();
	
	writer.name("rfu");
		
	writer.beginArray();
	for (int i=0;i<registerStruct.regs.servo.rfu.length;i++) {
			writer.value(registerStruct.regs.servo.rfu[i] & 0xFF);
	}
	writer.endArray();
		
	writer.endObject();
	
}

/**
 * Writes the three differential arrays and rfu, each sized from its own field.
 */
private void getDifferentialJSON(JsonWriter writer) throws IOException {
	
	writer.beginObject();
	
	writer.name("innerRollDifferential");

	writer.beginArray();
	for (int i=0;i<registerStruct.regs.differential.innerRollDifferential.length;i++) {
	  writer.value(registerStruct.regs.differential.innerRollDifferential[i] & 0xFF);
	}
	writer.endArray();		
	
	writer.name("outerRollDifferential");
	
	writer.beginArray();
	for (int i=0;i<registerStruct.regs.differential.outterRollDifferential.length;i++) {
	  writer.value(registerStruct.regs.differential.outterRollDifferential[i] & 0xFF);
	}
	writer.endArray();
	
	writer.name("yawDifferential");
		
	writer.beginArray();
	for (int i=0;i<registerStruct.regs.differential.yawDifferential.length;i++) {
	  writer.value(registerStruct.regs.differential.yawDifferential[i] & 0xFF);
	}
	writer.endArray();
	
	writer.name("rfu");
	writer.beginArray();
	for (int i=0;i<registerStruct.regs.differential.rfu.length;i++) {
	  writer.value(registerStruct.regs.differential.rfu[i] & 0xFF);
	}
	writer.endArray();
	
	writer.endObject();
	
}

/**
 * The top-level rfu bytes go out as an array holding a single object, [{"rfu":[...]}], not as a
 * bare array.
 */
private void getRFUJSON(JsonWriter writer) throws IOException {
	
	writer.beginArray();
	
	writer.beginObject();
	
	writer.name("rfu");
	writer.beginArray();
	for (int i=0;i<registerStruct.regs.rfu.length;i++) {
	  writer.value(registerStruct.regs.rfu[i] & 0xFF);
	}
	writer.endArray();
	writer.endObject();
	writer.endArray();
	
}

/**
 * Writes nothing when mixNames is null. Otherwise exactly the first six names are written, so the
 * list must hold at least six, and any after the sixth are left out; getMixes reads back however
 * many are present.
 */
private void getMixNames(JsonWriter writer) throws IOException {
	if(model.mixNames!=null) {
		writer.name("mixNames");
		writer.beginArray();
		for(int i=0;i<6;i++) {
			writer.value(model.mixNames.get(i));

		}
		
		writer.endArray();
	}
}


/**
 * Reads json_data.srd and builds the struct only from its registerStructData array, skipping other
 * keys such as register_struct_data. Returns null when the file is missing, the key is absent, or
 * getStruct fails with an IOException.
 */
public Structs retrieveStructFromFile() {
	Structs newRegisterStruct=null;
	
	final File file = new File(fileName,SRD_FILE+".srd");

	try {

		JsonReader reader = new JsonReader(new FileReader(file));
		reader.beginObject();
	    while (reader.hasNext())
	    {
	    	 String name = reader.nextName();
	    	 Log.v(TAG,"name "+name);

	    	if(name.equals("registerStructData")) {
	    		newRegisterStruct=getStruct(reader);
	    		
	    	} else {
	      		reader.skipValue();
	      	}
	    }	 
	    reader.endObject();
	    reader.close();   
    
      } 
		catch (FileNotFoundException e) {
		e.printStackTrace();
      } 
		catch (IOException e) {
				e.printStackTrace();
      }
	// The byte array is filled before synchronizeAsByteToValues runs, and it runs only when a
	// struct was read.
	if(newRegisterStruct!=null) newRegisterStruct.regs.synchronizeAsByteToValues();
	return newRegisterStruct;
	
}

/**
 * Reads the {"0": hex} object written by writeRowData, skipping other keys. A missing "0" leaves
 * the empty string, which createDefaultfromHexDump turns into a struct with no bytes copied.
 * Returns null if the hex conversion fails.
 */
private Structs getRowDataStruct(JsonReader reader) throws IOException {
	String rowData = "";
    reader.beginObject();
	while (reader.hasNext()) {
		String name = reader.nextName();
   		if(name.equals("0")) {
    		rowData=reader.nextString();
    	} else {
       		reader.skipValue();
       	}
	}
    reader.endObject();
  	return createDefaultfromHexDump(rowData);
  	
}

/**
 * Fills asByte from index 0 in file order. Fewer values leave the remaining bytes as the
 * constructor set them. More values than asByte holds throw ArrayIndexOutOfBoundsException, which
 * the IOException catches around the callers do not take.
 */
private Structs getStruct(JsonReader reader) throws IOException {
	 Structs newRegisterStruct = new Structs(null,null);
	 reader.beginArray();
	 int i=0;
	 while (reader.hasNext()) {
		 newRegisterStruct.regs.asByte[i]= (byte) reader.nextInt();
		 i=i+1;
	 }
	 reader.endArray();
	 return newRegisterStruct;
}

/**
 * Reads <model_Name>.srd through the Model setters, taking the name only from modelName and
 * skipping rawData and image. A missing or unreadable file yields a default Model, and the result
 * always carries a struct.
 */
public Model retrieveModelFromFile(String model_Name) {
	Model modelMetaData = new Model();
	
	final File file = new File(fileName,model_Name+".srd");

	try {

		JsonReader reader = new JsonReader(new FileReader(file));
		reader.beginObject();
	    while (reader.hasNext())
	    {
	    	 String name = reader.nextName();
	    	 Log.v(TAG,"name "+name);

	    	if(name.equals("parameterVersion")) {
	    		modelMetaData.setParameterVersion(reader.nextInt());
	    	} else if(name.equals("modelCode")) {
	    		modelMetaData.setModelCode(reader.nextInt());
	    	} else if(name.equals("numberOfChannelsTransmitter")) {
	    		modelMetaData.setNumberOfChannelsTransmitter(reader.nextInt());
	    	} else if(name.equals("wingType")) {
	    		modelMetaData.setWingType(reader.nextInt());
	    	} else if(name.equals("numberOfChannels")) {
	    		modelMetaData.setNumberOfChannels(reader.nextInt());
	    	} else if(name.equals("modelName")) {
	    		modelMetaData.setName(reader.nextString());
	    	} else if(name.equals("tailType")) {
	    		modelMetaData.setTailType(reader.nextInt());
	    	} else if(name.equals("ProductCode")) {
	    		modelMetaData.setProductCode(reader.nextInt());
	    	} else if(name.equals("registerStructData")) {
	    		modelMetaData.setRegisterStruct(getStruct(reader));
	    	} else if(name.equals("mixNames")) {
	    		modelMetaData.setMixNames(getMixes(reader));
	    	} else if(name.equals("connectedReceiverVersion")) {
	    		modelMetaData.setConnectedReceiverVersion(reader.nextInt());
	    	} else {
	      		reader.skipValue();
	      	}
	    }	 
	    reader.endObject();
	    reader.close();   
    
      } 
		catch (FileNotFoundException e) {
		e.printStackTrace();
      } 
		catch (IOException e) {
				e.printStackTrace();
      }
	// A model with no struct key gets an empty Structs(null,null), so callers can use
	// registerStruct without a null check.
	if(modelMetaData.registerStruct==null) modelMetaData.registerStruct = new Structs(null,null);
	modelMetaData.registerStruct.regs.synchronizeAsByteToValues();
	return modelMetaData;
	
}

/**
 * Returns null only when an exception escapes retrieveModelByIndex, which catches IOException
 * itself; runtime failures such as a bad decode end up here.
 */
public Model retrieveModelByStream(Reader jsonStream) { 	
	Model modelMetaData=null;
	try {
     	JsonReader reader = new JsonReader(jsonStream);
		modelMetaData=retrieveModelByIndex(reader);
    
      } 
		catch (Exception e) {
				e.printStackTrace();
      }
	
	return modelMetaData;
	
}

/**
 * Opens <modelName>.srd in fileName. A missing file makes FileReader throw, which is caught here,
 * so the result is then null rather than a default Model.
 */
public Model retrieveModelByIndex(String modelName) { 
	final File file = new File(fileName,modelName+".srd");
	Model modelMetaData=null;
	try {
         JsonReader reader = new JsonReader(new FileReader(file));
		modelMetaData=retrieveModelByIndex(reader);
    
      } 
		catch (Exception e) {
				e.printStackTrace();
      }
	return modelMetaData;
}

/**
 * Parses one model object and accepts aliases: transmitterChannels for
 * numberOfChannelsTransmitter, receiverChannels for numberOfChannels, name or modelName, and
 * deviceProductCode for ProductCode. With duplicate keys the later one wins, and the same holds
 * for the later of registerStructData, rawData and data.
 */
public Model retrieveModelByIndex(JsonReader reader) { 
	Model modelMetaData = new Model();
	try {
		reader.beginObject();
	    while (reader.hasNext())
	    {
	    	 String name = reader.nextName();
	    	 Log.v(TAG,"name "+name);

	    	if(name.equals("parameterVersion")) {
	    		// parameterVersion may be a number or text. If nextInt throws
	    		// NumberFormatException, the same value is read again as a string and passed to
	    		// Integer.decode, which takes decimal, 0x or # hex, and leading-0 octal; only the
	    		// low 8 bits are kept: "0x1A2" is 418, byteValue gives -94, and & 0xFF gives 162.
	    		int parameterVersion=0;
	    		try {
	    			parameterVersion=reader.nextInt();
	    		} catch (NumberFormatException nfe) {
	    			String parameterVersionString = reader.nextString();
	    			parameterVersion=Integer.decode(parameterVersionString).byteValue() & 0xFF ;
	    		}
	    		modelMetaData.parameterVersion=parameterVersion;
	    	} else if(name.equals("modelCode")) {
	    		modelMetaData.modelCode=reader.nextInt();
	    	} else if(name.equals("numberOfChannelsTransmitter")) {
	    		modelMetaData.numberOfChannelsTransmitter=reader.nextInt();
	    	} else if(name.equals("transmitterChannels")) {
	    		modelMetaData.numberOfChannelsTransmitter=reader.nextInt();
	    	} 
	    	else if(name.equals("wingType")) {
	    		modelMetaData.wingType=reader.nextInt();
	    	} else if(name.equals("numberOfChannels")) {
	    		modelMetaData.numberOfChannels=reader.nextInt();
	    	} 
	    	else if(name.equals("receiverChannels")) {
	    		modelMetaData.numberOfChannels=reader.nextInt();
	    	} 
	    	else if(name.equals("modelName") || name.equals("name")) {
	    		modelMetaData.name=reader.nextString();
	    	}
	    	else if(name.equals("ProductCode")) {
	    		modelMetaData.ProductCode=reader.nextInt();
	    	}
	    	else if(name.equals("deviceProductCode")) {
	    		// The text goes through Integer.decode and keeps only its low 8 bits; for example,
	    		// "0x1F2" is 498 and becomes 242. This overwrites any earlier ProductCode.
	    		String ProductCodeString = reader.nextString();
	    		modelMetaData.ProductCode=Integer.decode(ProductCodeString).byteValue() & 0xFF;
	    		
	    	}
	    	else if(name.equals("tailType")) {
	    		modelMetaData.tailType=reader.nextInt();
	    	} else if(name.equals("registerStructData")) {
	    		modelMetaData.registerStruct=getStruct(reader);
	    	} else if(name.equals("rawData")) {
	    		modelMetaData.registerStruct=getRowDataStruct(reader);
	    	} else if(name.equals("data")) {
	    		// StructData reads the data form into section values, then
	    		// synchronizeValuesToAsByte fills the byte array from them, before the common
	    		// synchronizeAsByteToValues below runs.
	    		StructData structData = new StructData();
	    		modelMetaData.registerStruct = structData.readStructureData(reader);
	    		modelMetaData.registerStruct.regs.synchronizeValuesToAsByte();
	    	} else if(name.equals("image")) {
	    		String imageStr=reader.nextString();
	    		// An empty image string leaves the model image untouched. BitmapFactory returns
	    		// null for bytes it cannot decode, and that null is passed on as the image.
	    		if(imageStr!=null && !imageStr.isEmpty()) {
		    		byte[] imageData = Base64.decode(imageStr, Base64.DEFAULT);
		    		Bitmap importImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		    		modelMetaData.setModelImageBitmap(importImage);  
	    		}
	    	} else if(name.equals("mixNames")) {
	    		modelMetaData.mixNames=getMixes(reader);
	    	} else if(name.equals("connectedReceiverVersion")) {
	    		modelMetaData.connectedReceiverVersion=reader.nextInt();
	    	} else {
	      		reader.skipValue();
	      	}
	    }	 
	    reader.endObject();
	    reader.close();   
    
      } 
		catch (FileNotFoundException e) {
		e.printStackTrace();
      } 
		catch (IOException e) {
				e.printStackTrace();
      }
	// A failed rawData conversion leaves registerStruct null, so it is replaced with an empty
	// struct here before syncing.
	if(modelMetaData.registerStruct==null) modelMetaData.registerStruct = new Structs(null,null);
	modelMetaData.registerStruct.regs.synchronizeAsByteToValues();
	return modelMetaData;
	
}


	
/**
 * Copies the decoded hex bytes into a new struct's asByte from index 0, then syncs. Any exception,
 * such as from a null string or more bytes than asByte holds, is logged and yields null.
 */
public Structs createDefaultfromHexDump(String hexDump) {
	 Structs newRegisterStruct = new Structs(null,null);
	 // The loop adds the unsigned bytes at indices 1344 through 1388, 45 in all, onto
	 // CHECKSUM32_SEED.
	 int AutopilotCRC = CHECKSUM32_SEED;
	try {
		
		byte[] b = hexStringToByteArray(hexDump);
		for(int i=0;i<b.length;i++) {
			newRegisterStruct.regs.asByte[i]=b[i];	
			// sums the autopilot block bytes
			if(i >= 1344 && i < 1389) AutopilotCRC+=b[i] & 0xFF;
		}
		newRegisterStruct.regs.synchronizeAsByteToValues();
		
	} catch (Exception ex) {
		Log.println(Log.ERROR,"Byte Convert",ex.getMessage());
		newRegisterStruct=null;
	}
	
	
	return newRegisterStruct;
	
}

/**
 * Decodes pairs of hex digits, high nibble first, into len / 2 bytes. An odd trailing character is
 * dropped: "ABC" gives one byte, 0xAB. Character.digit returns -1 for a non-hex character and
 * nothing throws: "G0" gives (-1 << 4) + 0 = -16, which is byte 0xF0.
 */
public static byte[] hexStringToByteArray(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len-1 ; i += 2) {
        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                             + Character.digit(s.charAt(i+1), 16));
    }
    return data;
}


/**
 * Reads an array of strings into a list; on IOException the trace is printed and null is returned
 * instead of a partial list.
 */
private ArrayList<String> getMixes(JsonReader reader)
{
	ArrayList<String> mixes=new ArrayList<>();
	try {
		reader.beginArray();
		while (reader.hasNext()) {
			mixes.add(reader.nextString());
		}
		reader.endArray();
	} catch (IOException e) {
		e.printStackTrace();
		mixes=null;
	}
return mixes;
}

/**
 * Any exception is caught and the struct filled so far is returned. modelName and paramVer are
 * output parameters: the name replaces what modelName held, as saveJsonFile writes it under two
 * keys, and paramVer is appended to.
 */
public Structs retrieveStructFromStream(Reader jsonStream, StringBuilder modelName, StringBuilder paramVer) {
	// The struct is created up front, so it can be returned even when parsing stops early.
	Structs newRegisterStruct = new Structs(null, null);
	
	try {

		JsonReader reader = new JsonReader(jsonStream);
		reader.beginObject();
	    while (reader.hasNext())
	    {
	    	 String name = reader.nextName();
	    	 if(name.equals("rawData")) {
	    	 	// Reads the single entry of the rawData object whatever its key, since the name is
	    	 	// discarded, and copies the decoded bytes to the start of asByte; more bytes than
	    	 	// asByte holds throw and end the read.
	    	 	reader.beginObject();
	    	 	reader.nextName();
	    	 	String hexDump = reader.nextString();
	    	 	byte[] byteDump = Model.hexStringToByteArray(hexDump);
	    	 	System.arraycopy(byteDump,0,newRegisterStruct.regs.asByte,0,byteDump.length);
	    	 	reader.endObject();
			 }
	    	else if(name.equals("name") || name.equals("modelName")) {
	    		modelName.replace(0, modelName.length(), reader.nextString());
	    	} else if(name.equals("parameterVersion")) {
	    		// parameterVersion is expected here as a hex string, with or without "0x". A JSON
	    		// number in this place is read as its decimal text.
	    		String tmpStr = reader.nextString();
	    		// Every "0x" is removed and the text trimmed before it is appended: " 0x1F"
	    		// becomes " 1F" and then "1F".
	    		tmpStr = tmpStr.replace("0x","");
	    		tmpStr = tmpStr.trim();
	    		paramVer.append(tmpStr);
	    		// The parsed value is not kept. A non-hex string throws NumberFormatException
	    		// here, which the last catch takes, ending the read after paramVer has already
	    		// been appended.
	    		Integer.parseInt(tmpStr,16);
	    	} else if(name.equals("registerStructData")) {
	    		 // Same fill as getStruct: values go into asByte from index 0, and extra values
	    		 // throw and end the read.
	    		 reader.beginArray();
	    		 int i=0;
	    		 while (reader.hasNext()) {
	    			 newRegisterStruct.regs.asByte[i]= (byte) reader.nextInt();
	    			 i=i+1;
	    		 }
	    		 reader.endArray();
	    	} else {
	      		reader.skipValue();
	      	}
	    }	 
	    reader.endObject();
	    reader.close();   
    
      } 
		catch (FileNotFoundException e) {
		e.printStackTrace();
      } 
		catch (IOException e) {
				e.printStackTrace();
      }
		catch (Exception e) {
				e.printStackTrace();
		}
	// Runs even after an exception was caught, on whatever bytes were copied up to that point.
	newRegisterStruct.regs.synchronizeAsByteToValues();
	return newRegisterStruct;
	
}

}
