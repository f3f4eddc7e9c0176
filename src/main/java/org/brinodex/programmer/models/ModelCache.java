/*
 * Keeps the list of stored models, which one is current, and a fully loaded copy of that current
 * model, and writes changes back to storage. The list is read and written as a whole through
 * JsonUtils, while each model's own data lives in a folder named after it under
 * /sdcard/AS3XProgrammer and goes through JsonProcessor. setCurrentModelIndex mirrors the current
 * index into QuickstartPreferences, and most changing methods end with addDefaultModel to rewrite
 * the list and saveModel to rewrite the current model, so the model field must be set before those
 * run.
 */
package org.brinodex.programmer.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.QuickstartPreferences;

public class ModelCache implements Serializable{
	private String pathFileModels;
	public List<Model> models;
	private final String TAG = ModelCache.class.getSimpleName();
	public int currentModelIndex;
	public Context context = null;
	public SharedPreferences as3xPref;
	public String as3xPrefName = "AS3XPref";
	private Model model;

	/**
	 * Exceptions inside the body are caught and logged, so the constructor returns even when
	 * loading fails, possibly leaving an empty list and a null current model.
	 */
	public ModelCache(String nameOfFileModels, Context mContext) throws StreamCorruptedException, FileNotFoundException, IOException, ClassNotFoundException {
		try {
			this.context = mContext;
			pathFileModels = nameOfFileModels;
			// Rebuilds the parent directory of the given path: for "/sdcard/AS3XProgrammer/models"
			// the split gives "", "sdcard", "AS3XProgrammer", "models", and the loop joins only
			// the middle parts into "/sdcard/AS3XProgrammer".
			String[] sdirectorios = pathFileModels.split("/");
			String directorios = "";
			models = new ArrayList<>();
			for (int i = 1; i < sdirectorios.length - 1; i++)
				directorios += "/" + sdirectorios[i];

			File fileClient = new File(pathFileModels);
			if (fileClient.exists()) {
				models = JsonUtils.getModelList();
				// Retry once if the first read failed
				if (models == null) {
					models = JsonUtils.getModelList();
				}
				Log.v(TAG, "models " + models);
				// An unreadable or empty list is replaced by a single first model, which addModel
				// also saves and makes current.
				if (models == null || (models != null && models.size() == 0)){
					models = new ArrayList<>();
					String fisrtModelName = mContext.getApplicationContext().getString(R.string.FirstModel);
					addModel(fisrtModelName,0, JsonProcessor.FIRMWARE_V1);
				}else{
					currentModelIndex = QuickstartPreferences.getCurrentModelIndex(context);
					// A stored index outside the list, such as 5 with three models, is reset to 0
					// and written back to preferences.
					if(currentModelIndex < 0 || currentModelIndex > models.size() - 1){
						currentModelIndex = 0;
						QuickstartPreferences.setCurrentModelIndex(context, currentModelIndex);
					}
					String filePath = "/sdcard/AS3XProgrammer/" + models.get(currentModelIndex).name;
					JsonProcessor processor = new JsonProcessor(filePath);
					model = processor.retrieveModelByIndex(models.get(currentModelIndex).name);
				}
			} else {

				directorios = directorios + "//";
				File directorios_path = new File(directorios);
				if(!directorios_path.exists()){
					directorios_path.mkdirs();
				}
				models = new ArrayList<>();
				String fisrtModelName = mContext.getApplicationContext().getString(R.string.FirstModel);
				addModel(fisrtModelName,0, JsonProcessor.FIRMWARE_V1);
			}

			// The index is read from preferences again here, picking up whatever addModel or the
			// range check above stored.
			currentModelIndex = QuickstartPreferences.getCurrentModelIndex(context);

		} catch (Exception e) {
			Log.v(TAG, "file ex " + e.getMessage());
			e.printStackTrace();
		}

	}
	/**
	 * Writes the list only when it holds at least one model, so an empty list never overwrites the
	 * stored one.
	 */
	public void addDefaultModel(){
		if (models != null && models.size() > 0) {
			JsonUtils.setModels(models);
		}
	}

	public void saveModelManager() throws FileNotFoundException, IOException {
		saveModel();
	}

	/**
	 * Imports one model from a stream: any entry equal to it under Model.equals is removed, the
	 * import is appended and made current, and both the list and the model's folder are saved.
	 */
	public void getModelByStrem(InputStream is){
		JsonProcessor processor = new JsonProcessor();
		Reader reader = new InputStreamReader(is);
		Model modelByStream = processor.retrieveModelByStream(reader);
		// A stream that holds no model gives null, and the copy throws before the list changes.
		model = new Model(modelByStream);
		if(models.contains(modelByStream)){
			models.remove(modelByStream);
		}
		models.add(modelByStream);
		int importedModelIndex = models.indexOf(model);
		model.setName(modelByStream.name);
		setCurrentModelIndex(importedModelIndex);
		addDefaultModel();
		saveModel();
	}
	
	/**
	 * Always returns true; a model equal to one already listed is not added a second time, but it
	 * still becomes current and is saved.
	 */
	public boolean addModel(String modelName, int modelcode, int parameterversion){
		model = new Model(modelName, modelcode, parameterversion);
		if (!models.contains(model)){
			models.add(model);
		}
		// Sorting by name can move the new model, so its slot is looked up again.
		Collections.sort(models, new ModelComparator());
		currentModelIndex = models.indexOf(model);

		setCurrentModelIndex(currentModelIndex);
		addDefaultModel();
		saveModel();
		try {
			saveModelManager();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Returns the number for the first free "New Model N" name, trying N from 1 up to the list
	 * size, and returns 1 for an empty list. If every tried name is taken, the loop leaves N at
	 * size + 1 and the increment makes it size + 2, so a list holding "New Model 1" and "New Model
	 * 2" gives 4.
	 */
	public int getModelValidName(){
		int name = 1;
		boolean isValidName = false;
		Model tmpModel = new Model();
		if (models != null && models.size() >0) {
			for (name = 1; name < models.size() + 1; name++) {
				tmpModel.name = "New Model" + " " + name;
				if (!models.contains(tmpModel)) {
					isValidName = true;
					break;
				}
			}
			if (!isValidName){
				name++;
			}
			return name;
		}
		return name;
	}
	public boolean copyModel(int modelNumber){
		// Add a copy of the model to the list and return true, otherwise return false if its file cannot be read or name already in use
		Model newModel = getModelAtIndex(modelNumber);
		if (newModel == null){
			return false;
		}
		// The copy is read from the source model's folder, so it carries the stored data, and "
		// copy" is appended to its name before the duplicate check.
		newModel.name = (newModel.name + " copy").trim();
		if (models.contains(newModel)){
			return false;
		}else{ 
			models.add(newModel);
		}
		// The copy is appended without sorting, so it sits at the last index.
		currentModelIndex = models.size() - 1;

		setCurrentModelIndex(currentModelIndex);
		createDirectory(newModel.name);
		model = newModel;
		addDefaultModel();
		saveModel();
		return true;
	}

	public void createDirectory(String name) {
		String file = "/sdcard/AS3XProgrammer/";
		File folder = new File(file + name);
		folder.mkdirs();
	}

	/**
	 * Keeps the current index on the same model when an earlier one is removed: current 3 and
	 * removing 1 gives 2. Removing the current model falls back to index 0, whose data
	 * setCurrentModel then reloads from its folder.
	 */
	public boolean removeModel(int modelNumber){
		if (currentModelIndex > modelNumber){
			currentModelIndex--;
		}else if (currentModelIndex == modelNumber){
			currentModelIndex = 0;
		}
		models.remove(modelNumber);
		setCurrentModelIndex(currentModelIndex);
		setCurrentModel();
		addDefaultModel();
		try {
			saveModelManager();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Reads the full model from its own folder instead of returning the list entry.
	 */
	public Model getModelAtIndex(int index){
		String filePath = "/sdcard/AS3XProgrammer/" + models.get(index).name;
		JsonProcessor processor = new JsonProcessor(filePath);
		return processor.retrieveModelByIndex(models.get(index).name);
	}

	/**
	 * Returns null for an empty list even if a model was loaded before.
	 */
	public Model getCurrentModel(){
		if (models != null && models.size() > 0) {
			return model;
		}else{
			return null;
		}
	}

	/**
	 * Renames both the list entry and the loaded model, then saves under the new name, which
	 * creates that folder.
	 */
	public void editModelName(String name){
		models.get(currentModelIndex).setName(name);
		model.setName(name);
		addDefaultModel();
		saveModel();
	}

	public synchronized void setCurrentModel(){
		String filePath = "/sdcard/AS3XProgrammer/" + models.get(currentModelIndex).name;
		JsonProcessor processor = new JsonProcessor(filePath);
		model = processor.retrieveModelByIndex(models.get(currentModelIndex).name);
	}
	/**
	 * Persists the index to preferences first, then updates the field.
	 */
	public void setCurrentModelIndex(int index){
		QuickstartPreferences.setCurrentModelIndex(context, index);
		currentModelIndex = index;
	}
	public void setModelParameter(int pa){
	}
	public int numberOfModels(){
		return models.size();
	}
	/**
	 * Creates the model's folder if needed and writes its JSON file there, named after the model.
	 */
	public synchronized void saveModel(){
		String filePath = "/sdcard/AS3XProgrammer/" + model.name;
		createDirectory(model.name);
		JsonProcessor processor = new JsonProcessor(model.registerStruct,filePath, model);
		processor.saveJsonFile(model.name);
	}
	private void sleep() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
