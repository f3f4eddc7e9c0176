/*
 * Reads device identity strings from android.os.Build and uses the model name to choose a screen
 * orientation. Every getter turns a null or empty Build field into an empty string, so callers can
 * use string methods on the result without a null check. isIX20 and isIX12 both go through
 * getMODEL, which lowercases, and setOrientation combines them to request landscape or portrait on
 * the given activity.
 */
package org.brinodex.programmer.extraclass;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

public class Utils {
	public static final  String MODEL_NAME_iX20 = "ix20";
	public static final String MODEL_NAME_iX12 = "ix12";

	/**
	 * Returns the manufacturer lowercased; getMANUFACTURER below returns the same value with its
	 * case kept.
	 */
	public static String getManufacturer(){
		String MANUFACTURER = Build.MANUFACTURER;
		if (MANUFACTURER == null || MANUFACTURER.isEmpty()) {
			MANUFACTURER = "";
		}
		MANUFACTURER = MANUFACTURER.toLowerCase();
		return MANUFACTURER;
	}

	public static String getMANUFACTURER(){
		String MANUFACTURER = Build.MANUFACTURER;
		if (MANUFACTURER == null || MANUFACTURER.isEmpty()) {
			MANUFACTURER = "";
		}
		return MANUFACTURER;
	}
	

	
	/**
	 * getModelName and getMODEL both return the lowercased model, so matching against the
	 * lowercase constants above ignores case.
	 */
	public static String getModelName(){
		String MODEL_NAME = Build.MODEL;
		if (MODEL_NAME == null || MODEL_NAME.isEmpty()) {
			MODEL_NAME = "";
		}
		MODEL_NAME = MODEL_NAME.toLowerCase();
		return MODEL_NAME;
	}
	
	public static String getMODEL(){
		String MODEL_NAME = Build.MODEL;
		if (MODEL_NAME == null || MODEL_NAME.isEmpty()) {
			MODEL_NAME = "";
		}
		MODEL_NAME = MODEL_NAME.toLowerCase();
		return MODEL_NAME;
	}
	
	public static String getDEVICE(){
		String DEVICE = Build.DEVICE;
		if (DEVICE == null || DEVICE.isEmpty()) {
			DEVICE = "";
		}
		return DEVICE;
	}
	
	public static String getBRAND(){
		String BRAND = Build.BRAND;
		if (BRAND == null || BRAND.isEmpty()) {
			BRAND = "";
		}
		return BRAND;
	}
	
	public static String getHARDWARE(){
		String HARDWARE = Build.HARDWARE;
		if (HARDWARE == null || HARDWARE.isEmpty()) {
			HARDWARE = "";
		}
		return HARDWARE;
	}
	
	public static String getPRODUCT(){
		String PRODUCT = Build.PRODUCT;
		if (PRODUCT == null || PRODUCT.isEmpty()) {
			PRODUCT = "";
		}
		return PRODUCT;
	}
	
	public static String getUSER(){
		String USER = Build.USER;
		if (USER == null || USER.isEmpty()) {
			USER = "";
		}
		return USER;
	}
	
	/**
	 * Builds one KEY--value line per field, joined by newlines with none after the last; MODEL
	 * comes lowercased while the others keep their case.
	 */
	public static String getDeviceInfo(){
		StringBuilder infoBuilder = new StringBuilder();
		infoBuilder.append("MODEL").append("--").append(getMODEL()).append("\n")
		.append("DEVICE").append("--").append(getDEVICE()).append("\n")
		.append("BRAND").append("--").append(getBRAND()).append("\n")
		.append("HARDWARE").append("--").append(getHARDWARE()).append("\n")
		.append("PRODUCT").append("--").append(getPRODUCT()).append("\n")
		.append("USER").append("--").append(getUSER()).append("\n")
		.append("MANUFACTURER").append("--").append(getMANUFACTURER())
		;
		return infoBuilder.toString();
	}
	
	/**
	 * A substring match: a model reported as "Foo iX20 Pro" becomes "foo ix20 pro", contains
	 * "ix20", and gives true, while an empty model gives false.
	 */
	public static boolean isIX20(){
		String modelName = getMODEL();
		if(modelName.isEmpty()){
			return false;
		}else{
			if(modelName.contains(MODEL_NAME_iX20)){
				return true;
			}else{
				return false;
			}
		}
	}
		
	public static boolean isIX12(){
		String modelName = getMODEL();
		if(modelName.isEmpty()){
			return false;
		}else{
			if(modelName.contains(MODEL_NAME_iX12)){
				return true;
			}else{
				return false;
			}
		}
	}
	
	/**
	 * Any model matching either constant gets landscape, and every other device gets portrait.
	 */
	public static void setOrientation(Activity activity){
		if(isIX20() || isIX12()){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
