package com.synenex.easyfit.util;

/**
 * Utility functions for verifying the availability of shared user data.
 * 
 */
public final class StorageState {

	/**
	 * Check whether external storage is mounted.
	 * @return true if external storage is mounted, false otherwise.
	 */
	public static boolean isExternalStorageMounted() {
		
		String state = android.os.Environment.getExternalStorageState();
		
		// A read-only mount does not equal MEDIA_MOUNTED, so it counts as not mounted.
		return state.equals(android.os.Environment.MEDIA_MOUNTED);
	}
}
