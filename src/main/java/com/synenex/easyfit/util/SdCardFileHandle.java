package com.synenex.easyfit.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A helper class for managing file operations pertaining to/stored on SD cards.
 * 
 */
public class SdCardFileHandle {

	/**
	 * Current file stream
	 */
	protected BufferedReader reader = null;	
	
	/**
	 * Current file stream
	 */
	protected BufferedWriter writer = null;
	
	/**
	 * Current file directory
	 */
	private String fileDirectory;

	/**
	 * Current file name
	 */
	private String fileName;

	/**
	 * Determine if a new file should be created if it doesn't exist
	 */
	private boolean createIfMissing;

	/**
	 * Determine if existing files are to be removed
	 */	
	private boolean replaceExisting;

	/**
	 * Construct a new file accessor for managing a file on the SD card.
	 * @param path the path to the directory where the file exists, relative to the external
	 * storage directory.
	 * @param file the file name.
	 */	
	public SdCardFileHandle(String path, String file) {
		fileDirectory = path;
		fileName = file;
		// Both default to true, so open() deletes an existing file and starts a new empty one.
		createIfMissing = true;
		replaceExisting = true;
	}

	/**
	 * Open the file, run {@code canOpen()} on it and close it again.
	 * @return true if the file was successfully opened and {@code canOpen()} succeeded, false otherwise.
	 */
	public final boolean open() {

		// The && short-circuits, so canOpen() runs only after openFile() succeeds and sees the
		// reader and writer set.
		boolean pass = openFile(fileDirectory, fileName, createIfMissing, replaceExisting)
				&& canOpen();

		// Closed whether canOpen() passed or not; closeFiles skips streams that never opened.
		closeFiles();
		
		return pass;
	}

	/**
	 * Open a specified file for all operations.
	 * @param path the path to the directory where the file exists, relative to the external
	 * storage directory.
	 * @param file the file name.
	 * @param createMissing indicates whether a new file is to be created if one doesn't exist
	 * at the path.
	 * @param replace indicates whether a new file is to replace an existing file at the path. If
	 * an existing file is to persist, this parameter can be set to false.
	 * @return true if the file was successfully opened, false otherwise.
	 */
	private boolean openFile(String path, String file, boolean createMissing, boolean replace) {

		File target = null;
		boolean success = false;

		// When storage is not mounted, this returns false without touching the reader or writer.
		if (!StorageState.isExternalStorageMounted()) {
			return success;
		}

		// Try to create File
		try {
			// Make sure parent directory exists
			File dir = new File(Environment.getExternalStorageDirectory(), path);
			if (!dir.exists()) {
				if (createMissing) {
					// The result of mkdirs() is not checked. If the directory is still missing,
					// createNewFile() throws and the exception is handled below.
					dir.mkdirs();
				} else {
					dir = null;
				}
			}

			if (dir != null) {
				//Try to create the file
				File f = new File(dir, file);

				// When replace is true and createMissing is false, the file is gone afterwards and
				// the open fails.
				if (replace) {
					if (f.exists()) {
						f.delete();
					}
				}

				if (createMissing && !f.exists()) {
					f.createNewFile();
				}

				if (f.exists()) {
					target = f;
				}
				
				if (target != null) {
					//Prepare the reader and writer
					reader = new BufferedReader(new FileReader(target));					
					// FileWriter without append truncates the file to zero length as it opens.
					writer = new BufferedWriter(new FileWriter(target));
					
					success = true;
				}				
			}
		} catch (Exception e) {
			Log.e("Synenex", "Failed to open file from the SD card: " + e.getMessage());
			e.printStackTrace();
			
			// Closes whichever stream was opened before the exception.
			closeFiles();
		}

		return success;
	}

	/**
	 * Implements checking whether the file has been opened as expected after file bundles have been created.
	 * @return true if the file was successfully opened, false otherwise.
	 */
	protected boolean canOpen() {
		// The default accepts the file. Subclasses override this to check the freshly opened
		// reader and writer.
		return true;
	}

	/**
	 * Close both reader and writer
	 */
	private void closeFiles() {
		try {
			if (reader != null) {
				reader.close();
			}		
			if (writer != null) {
				writer.close();
			}
		} catch (IOException io) {
			Log.e("Synenex", "Failed to close file. Skipping: " + io.getMessage());
		} finally {
			// Both are cleared even when close() throws, so a later open starts with no stale
			// streams.
			reader = null;
			writer = null;
		}
	}
}
