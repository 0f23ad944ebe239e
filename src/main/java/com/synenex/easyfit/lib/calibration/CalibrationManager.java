package com.synenex.easyfit.lib.calibration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.util.NumberFormatter;
import com.synenex.easyfit.util.StringHelper;

/**
 * loadCalibration must run before the other methods, because it sets root and placeholder.
 */
public final class CalibrationManager {

	/* Private constants */

	// default calibration values
	private final String defaultLimitsText =
		"0.20;" +
		"0.90;" +
		"4.00;" +
		"7.50;";

	/* Private members */
	
	// calibration tree with calib. data for various devices
	private CalibrationNode root;
	
	// phone manufacturer, model and calibration parameters
	// of the current Android device
	private String manufacturerKey = "";
	private String modelKey = "";
	private String versionKey = "";
	private String limitsKey = "";
	
	// saved values (from shared preferences)
	private String savedManufacturer = "";
	private String savedModel = "";
	private String savedVersion = "";
	private String savedLimits = "";
	
	// limit values
	private double[] limitValues = new double[4];
	
	// name of the "default" option in the lists
	private String placeholder;
	
	/* Public methods */
	
	public final void loadCalibration(Context context) {
		try {
			
			// set the name of the default option and the default limits
			placeholder = context.getString(StringIds.defaultOptionName);
			CalibrationNode.rootName = placeholder;
			// Must be set before loading, because the loader builds a new root from defaultLimits.
			// The text uses the four ';'-terminated numbers the parser expects.
			CalibrationNode.defaultLimits = defaultLimitsText;
	
			// manufacturer, model and version to be set as defaults
			int manufacturerIndex = 0;
			int modelIndex = 0;
			int versionIndex = 0;
	
			// load calibration tree and check if it includes data for this phone
			CalibrationLoader loader = new CalibrationLoader();
	
			// first try to load it from the SD card
			// (note: the loader joins the nodes into the given tree instead of
			//        replacing the entire tree)
			root = loader.load(true, context, root);
	
			// then merge in the file from the assets
			root = loader.load(false, context, root);
	
			// test if the tree includes this phone's calibration details - manufacturer
			String[] manufacturers = root.getChildNames();
			// The SD card file was merged first, so its nodes win over the asset file's. Any
			// default line in the asset file replaces the root limits.
			manufacturerIndex = StringHelper.indexOfContaining(manufacturers, Build.MANUFACTURER);
	
			// test if the tree includes this phone's calibration details - model
			String[] models = getModels(manufacturers[manufacturerIndex]);
			// The device is matched by board, then product, then model name; 0 means no match.
			modelIndex = StringHelper.indexOfContaining(models, Build.BOARD);
			
			// try to find different names for the device
			if (modelIndex == 0) {
				modelIndex = StringHelper.indexOfContaining(models, Build.PRODUCT);
				
				if (modelIndex == 0) {
					modelIndex = StringHelper.indexOfContaining(models, Build.MODEL);
				}
			}
	
			// test if the tree includes this phone's calibration details - version
			String manufacturer = manufacturers[manufacturerIndex];
			String model = models[modelIndex];
			
			CalibrationNode manufacturerNode = root.findChild(manufacturer);
			CalibrationNode modelNode = null;
			String[] versions;
	
			if (manufacturerNode == null) {
				// no manufacturer - return only root node
				versions = new String[]{CalibrationNode.rootName};
			}
			else {
				// with manufacturer, we can search for the model
				modelNode = manufacturerNode.findChild(model);
	
				if (modelNode == null) {
					// no specific model - return only root node
					versions = new String[]{CalibrationNode.rootName};
				}
				else {
					// with model, we have to search for version
					versions = modelNode.getChildNames();
				}
			}
	
			String version = Build.VERSION.RELEASE;
			versionIndex = StringHelper.indexOfContaining(versions, version);
	
			// update keys for the device's manufacturer, model, version and limits
			if (manufacturerIndex != 0) {
				manufacturerKey = manufacturers[manufacturerIndex];
			}
	
			// With no model matched, limits fall back to the manufacturer's, or to the root's if
			// the manufacturer is unknown.
			if (modelIndex != 0) {
				modelKey = models[modelIndex];
				// getLimits matches the version against savedVersion, so it holds the detected
				// version here; the saved one is read below.
				savedVersion = versions[versionIndex];
				limitsKey = getLimits(manufacturers[manufacturerIndex], models[modelIndex]);
			}
			else {
				// (note: keys are used as defaults when saved values do not exist)
				limitsKey = getManufacturerLimits(manufacturers[manufacturerIndex]);
			}
	
			if (versionIndex != 0) {
				versionKey = versions[versionIndex];
			}
	
			// load previously saved values
			SharedPreferences settings = context.getSharedPreferences("CALIBRATION", Context.MODE_PRIVATE);
			savedManufacturer = settings.getString("Manufacturer", manufacturerKey);
			savedModel = settings.getString("Model", modelKey);
			savedVersion = settings.getString("Version", versionKey);
			// limitValues is refreshed from the effective limits, whether saved or detected.
			savedLimits = settings.getString("Limits", limitsKey);
	
			// parse calibration data
			parseLimits(savedLimits, limitValues);
		}
		catch (Exception ex) {
			// Any failure is swallowed, and fields keep whatever was set before it.
			DebugLog.log("Prevented crash when loading calibration data.");
		}
	}
	
	public final void saveCalibration(Context context) {
		// save calibration data that user chose - device's manufacturer, model, version and limits
		SharedPreferences settings = context.getSharedPreferences("CALIBRATION", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("Manufacturer", savedManufacturer);
		editor.putString("Model", savedModel);
		editor.putString("Version", savedVersion);
		editor.putString("Limits", savedLimits);
		// commit writes synchronously; its result is ignored.
		editor.commit();
	}
	
	/**
	 * Returns manufacturer names from calibration tree.
	 */
	public final String[] getManufacturers() {
		return root.getChildNames();
	}
	
	/**
	 * Returns model names of the given manufacturer from calibration tree.
	 */
	public final String[] getModels(String manufacturer) {
		CalibrationNode manufacturerNode = root.findChild(manufacturer);
		if (manufacturerNode == null) {
			return new String[]{CalibrationNode.rootName};
		}
	
		return manufacturerNode.getChildNames();
	}
	
	/**
	 * Returns index of the saved manufacturer in the manufacturers list
	 * from the calibration tree.
	 */
	public final int indexOfSavedManufacturer() {
		String[] manufacturers = getManufacturers();
		return StringHelper.indexOfContaining(manufacturers, savedManufacturer);
	}
	
	/**
	 * Returns index of the saved model in the models list from the calibration tree
	 * of the given manufacturer.
	 */
	public final int indexOfSavedModel(String manufacturer) {
		String[] models = getModels(manufacturer);
		return StringHelper.indexOfContaining(models, savedModel);
	}
	
	/**
	 * Returns manufacturer that matches this Android device.
	 */
	public final String getManufacturerKey() {
		return manufacturerKey;
	}
	
	/**
	 * Returns limits of the manufacturer with the given name,
	 * as read from the calibration tree (clean, not formatted).
	 */
	public final String getManufacturerLimits(String manufacturer) {
		CalibrationNode manufacturerNode = root.findChild(manufacturer);
		if (manufacturerNode == null) {
			return root.value;
		}
		
		return manufacturerNode.value;
	}
	
	/**
	 * Returns model that matches this Android device.
	 */
	public final String getModelKey() {
		return modelKey;
	}
	
	/**
	 * Sets current manufacturer used for device.
	 */
	public final void setSavedManufacturer(String newManufacturer) {
		// used to prevent users from saving the placeholder as manufacturer
		if (newManufacturer.compareTo(placeholder) != 0) {
			savedManufacturer = newManufacturer;
		} else {
			// Stored as "" so that it matches an undetected key in isUnchanged.
			savedManufacturer = "";
		}
	}
	
	/**
	 * Returns limits that describe this Android device.
	 */
	public final String getLimitsKey() {
		return limitsKey;
	}
	
	/**
	 * Sets current model used for device.
	 */
	public final void setSavedModel(String newModel) {
		// Same rule as for the manufacturer. placeholder must already be set by loadCalibration,
		// or compareTo throws NullPointerException.
		if (newModel.compareTo(placeholder) != 0) {
			savedModel = newModel;
		} else {
			savedModel = "";
		}
	}
	
	/**
	 * Sets current limits used for device.
	 */
	public final void setSavedLimits(String newLimits) {
		savedLimits = newLimits;
		// Keeps limitValues in step with the text; entries missing from the text keep their old
		// numbers.
		parseLimits(savedLimits, this.limitValues);
	}
	
	/**
	 * Returns currently used manufacturer.
	 */
	public final String getSavedManufacturer() {
		return savedManufacturer;
	}
	
	/**
	 * Returns currently used model.
	 */
	public final String getSavedModel() {
		return savedModel;
	}
	
	/**
	 * Returns currently used Android version.
	 */
	public final String getSavedVersion() {
		return savedVersion;
	}
	
	/**
	 * Returns currently used four calibration parameters (not formatted).
	 */
	public final String getSavedLimits() {
		return savedLimits;
	}
	
	/**
	 * Returns limits of the model with the given name from the given manufacturer,
	 * as read from the calibration tree.
	 */
	public final String getLimits(String manufacturer, String model) {
		// Falls back level by level: version, model, manufacturer, then root.
		CalibrationNode manufacturerNode = root.findChild(manufacturer);
		if (manufacturerNode == null) {
			return root.value;
		}
	
		CalibrationNode modelNode = manufacturerNode.findChild(model);
		if (modelNode == null) {
			return manufacturerNode.value;
		}
	
		// The version level uses savedVersion, not the detected versionKey.
		CalibrationNode node = modelNode.findChild(savedVersion);
		if (node == null) {
			return modelNode.value;
		}
	
		return node.value;
	}
	
	/**
	 * Returns four calibration values.
	 */
	public final double[] getLimitValues() {
		// Returns the internal array, which parseLimits updates in place, so callers see later
		// changes.
		return limitValues;
	}
	
	/**
	 * Tells if the saved values match the ones detected for this device.
	 */
	public final boolean isUnchanged() {
		// A placeholder choice is stored as "", so it equals an empty detected key here.
		return
			savedManufacturer.compareTo(manufacturerKey) == 0 &&
			savedModel.compareTo(modelKey) == 0 &&
			savedVersion.compareTo(versionKey) == 0 &&
			savedLimits.compareTo(limitsKey) == 0;
	}

	/* Static methods */
	
	public static void parseLimits(final String limits, double[] limitValues) {
		// parse the first four values
		int p = 0, c, i = 0;
		
		// read each number up to ';'
		while (i < 4) {
			// Stops at the first missing ';'. "0.20;0.90;" fills only indices 0 and 1, and text
			// after the fourth ';' is ignored. limitValues needs at least four entries.
			c = limits.indexOf(';', p);
			if (c == -1) break;
			
			limitValues[i] = NumberFormatter.parseRounded(limits.substring(p, c));
			
			p = c + 1;
			++i;
		}
	}

}
