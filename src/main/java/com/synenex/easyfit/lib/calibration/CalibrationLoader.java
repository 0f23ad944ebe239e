package com.synenex.easyfit.lib.calibration;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.util.NumberFormatter;
import com.synenex.easyfit.util.StorageState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads the calibration file from the storage card or from the assets
 * and merges its contents into a calibration tree.
 */
public final class CalibrationLoader {

	/* Constants */
	
	// error value
	private final String errorValue = "<error>";
	
	/* Private members */
	
	// built calibration tree
	private CalibrationNode root = null;
	
	// file reader (should contain a CSV file)
	private BufferedReader reader = null;
	
	// file line currently being read
	private String line;
	
	// token currently being read
	private String token;
	
	// calibration data for the current line
	private String manufacturer, model, version, limits;
	
	// position in the current file line and occurrence of a semicolon
	private int position, semicolon;
	
	/* Public methods */
	
	/**
	 * Loads the calibration file.
	 * 
	 * Parameters
	 *   fromSdCard       - should we try to load it from the SD card
	 *   context          - context of the Activity
	 *   defaultCalibTree - default calibration tree (local files are merged into it)
	 * 
	 * Returns
	 *   calibration tree loaded
	 */
	public final CalibrationNode load(
			boolean fromSdCard,
			Context context,
			CalibrationNode defaultCalibTree
	) {
		// should we try to load calibration data from the storage card?
		boolean loaded;
		// Only one source is opened per call; the reader must be set before parseFile runs.
		if (fromSdCard) {
			loaded = loadFromSdCard();
		} else {
			loaded = loadFromAssets(context);
		}

		// set root node
		root = defaultCalibTree;
		
		// if there is no default calibration tree, create a new one
		if (root == null) {
			// Used on the first load into an empty tree, so CalibrationNode.defaultLimits must
			// already be set or the root starts with null limits.
			root = new CalibrationNode("generic", CalibrationNode.defaultLimits);
		}

		// parse file
		if (loaded) {
			// Merges into the tree. Existing manufacturer, model and version nodes are kept, so
			// the source loaded first wins for them. A line with an empty manufacturer overwrites
			// the root limits every time.
			parseFile();
		}
		
		// hold the calibration tree which will be returned
		CalibrationNode result = root;

		// release resources
		try {
			// Fields are reset so the same loader can be reused for the next source.
			root = null;
			line = "";
			token = "";
			manufacturer = model = version = limits = "";
			position = semicolon = 0;
			if (reader != null) reader.close();
		} catch (IOException e) {
			DebugLog.log("Calibration file close failed. Skipping.");
		} finally {
			// Cleared even when close fails, so a later call never reads from a stale reader.
			reader = null;
		}

		return result;
	}
	
	/* Private methods */
	
	/**
	 * Checks if we can load the calibration file from the storage card.
	 * If so, creates the reader.
	 * 
	 * Returns
	 *    - true  if calibration file is accessible on the storage card
	 *    - false otherwise
	 */
	private final boolean loadFromSdCard() {
		// try to load calib.txt from the SD card
		boolean loaded = false;
		if (StorageState.isExternalStorageMounted()) {
			try {
				// path to the storage card
				File sdCard = Environment.getExternalStorageDirectory();
				
				// open the file
				File file = new File(sdCard, "Synenex");
				// Only Synenex/calib.txt on external storage is used; a missing folder or file
				// returns false without logging.
				if (file.exists()) {
					File calibFile = new File(file, "calib.txt");
					if (calibFile.exists()) {
						reader = new BufferedReader(new FileReader(calibFile));
						loaded = true;
					}
				}
			} catch (Exception e) {
				// Any failure leaves no reader, so load skips parsing.
				DebugLog.log("Failed to load calibration file from the SD card: " + e.getMessage());
				e.printStackTrace();
				reader = null;
			}
		}
		
		return loaded;
	}
	
	/**
	 * Checks if we can load calib.txt from the apk.
	 * If so, creates the reader.
	 * 
	 * Returns
	 *    - true  if calibration file is accessible in the apk
	 *    - false otherwise
	 */
	private final boolean loadFromAssets(Context context) {
		boolean isLoaded = false;
		try {
			// open the file
			AssetManager manager = context.getAssets();
			// Throws when the asset is absent; that is caught below and reported as not loaded.
			InputStream input = manager.open("calib.txt");

			// create the reader
			reader = new BufferedReader(new InputStreamReader(input, "UTF8"));

			isLoaded = true;
		} catch (Exception e) {
			DebugLog.log("Failed to load calibration file from the APK: " + e.getMessage());
			e.printStackTrace();
			reader = null;
		}

		return isLoaded;
	}
	
	/**
	 * Parses the file contents and creates the calibration tree.
	 * 
	 * Returns
	 *   - true  on success
	 *   - false on failure
	 */
	private final boolean parseFile() {
		try {
			while ((line = reader.readLine()) != null) {
				// remove comments
				int hash = line.indexOf('#');
				// Everything from '#' on is a comment; a line starting with '#' becomes empty and
				// is skipped.
				if (hash != -1) {
					if (hash == 0) {
						line = "";
					} else {
						line = line.substring(0, hash);
					}
				}
				
				// Spaces and tabs are removed everywhere, including inside names, so "ab c" and
				// "abc" are the same key.
				line = line.replace(" ", "").replace("\t", "");
				boolean process = line.length() != 0;
				
				if (process) {
					position = semicolon = 0;
					
					// read info from the line
					manufacturer = readToken();
					model = readToken();
					version = readToken();
					// Everything after the third ';' is the limits text, e.g.
					// "m;x1;;0.20;0.90;4.00;7.50;" gives manufacturer m, model x1, empty version
					// and limits "0.20;0.90;4.00;7.50;". Text after the fourth number stays in it.
					limits = line.substring(position, line.length());
					
					// we must find four numbers
					for (int i = 0; i < 4; ++i) {
						// Each of the four numbers must be non-empty, must parse, and must end
						// with ';'. They are only checked here, not stored.
						if (!readNumber()) {
							// we encountered an error
							limits = errorValue;
							break;
						}
					}

					// version needs no check: if its ';' is missing, no number can follow, so
					// limits already holds the error value.
					if (manufacturer.compareTo(errorValue) == 0 ||
						model.compareTo(errorValue) == 0 ||
						limits.compareTo(errorValue) == 0
					) {
						continue;
					}
					
					// no manufacturer specified
					if (manufacturer.length() == 0) {
						// set key limits
						root.value = limits;
						continue;
					}
					
					// no such manufacturer
					if (root.findChild(manufacturer) == null) {
						// A new manufacturer node takes the limits of the line that creates it,
						// even when that line also names a model.
						root.addChild(new CalibrationNode(manufacturer, limits));
					}
					
					// no model specified
					if (model.length() == 0) {
						continue;
					}
					
					// existing model?
					CalibrationNode manufacturerChild = root.findChild(manufacturer);
					
					// no such model
					if (manufacturerChild.findChild(model) == null) {
						manufacturerChild.addChild(new CalibrationNode(model, limits));
					}
					
					// no version specified
					if (version.length() == 0) {
						continue;
					}
					
					// existing version?
					CalibrationNode modelChild = manufacturerChild.findChild(model);
					
					// no such version
					if (modelChild.findChild(version) == null) {
						modelChild.addChild(new CalibrationNode(version, limits));
					}
				}
			}
			// Bad lines are skipped, so true means the file was read to the end, not that every
			// line was valid.
			return true;
		} catch (IOException e) {
			DebugLog.log("Failed to parse calibration file: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads a token from the file line (delimited by ';').
	 * 
	 * Returns
	 *   token read, errorValue if failed
	 */
	private final String readToken() {
		semicolon = line.indexOf(";", position);
		// On failure position is left unchanged.
		if (semicolon == -1) return errorValue;
		
		token = line.substring(position, semicolon);
		position = semicolon + 1;
		return token;
	}

	/**
	 * Tries to read a number from the file line.
	 */
	private final boolean readNumber() {
		semicolon = line.indexOf(";", position);
		
		// we must read the number up to ';' and check that it parses
		if (semicolon != -1) {
			token = line.substring(position, semicolon);
			// An empty field such as ";;" counts as an error.
			if (token.length() != 0) {
				try {
					NumberFormatter.parseRounded(token);
				} catch (NumberFormatException ex) {
					return false;
				}
				position = semicolon + 1;
				return true;
			}
		}
		
		return false;
	}
	
}
