/*
 * Loads and saves the whole model list through JsonProcessor at the fixed /sdcard/AS3XProgrammer
 * directory. A read that throws IOException prints the trace and returns null, which ModelCache
 * answers by retrying once and then starting a fresh list.
 */
package org.brinodex.programmer.models;

import java.io.IOException;
import java.util.List;

public class JsonUtils {
	public static List<Model> getModelList(){
		String filePath = "/sdcard/AS3XProgrammer";
		JsonProcessor processor = new JsonProcessor();
		List<Model> listModel = null;
		try {
			listModel = processor.getModelsInfo(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return listModel;
	}
	
	public static void setModels(List<Model> models){
		String filePath = "/sdcard/AS3XProgrammer";
		JsonProcessor processor = new JsonProcessor();
		processor.saveModels(models, filePath);
	}
}
