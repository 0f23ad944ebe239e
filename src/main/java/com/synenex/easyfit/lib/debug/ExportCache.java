/*
 * Saves JSON exports to numbered files named export_cache plus an index in app-private storage and
 * reads them back. It also reads and deletes files with the same names in a fixed folder on
 * external storage. The read methods return the parsed object, or null when the file is missing or
 * its text is not valid JSON, because both failures are caught and printed instead of thrown. The
 * delete methods walk the indices from 1 through totalFiles, so the files are expected to be
 * numbered from 1.
 */
package com.synenex.easyfit.lib.debug;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONObject;

// CHECKSTYLE:OFF
public final class ExportCache {

    public static JSONObject readInternalJson(int exportIndex, Context context) {
        String content = readInternalFile(exportIndex, context);

        // Build JSON from the cache
        JSONObject jsonCache = null;
        try {
            jsonCache = new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonCache;
    }

    private static String readInternalFile(int exportIndex, Context context) {
    	String content = "";
    	
    	try{
    		String fileName = "export_cache" + exportIndex;
    		// The bytes are decoded once at the end, so characters split between reads stay whole.
    		ByteArrayOutputStream tempCache = new ByteArrayOutputStream();
    		FileInputStream fileInputStream = context.openFileInput(fileName);
    		byte[] buffer = new byte[1024];
    		int bytesRead;
    		
    		while((bytesRead = fileInputStream.read(buffer)) != -1){
    			tempCache.write(buffer, 0, bytesRead);
    		}
    		fileInputStream.close();
    		
    		// Decodes with the platform default charset, the same charset that writeInternalFile
    		// uses when it encodes through getBytes.
    		content = tempCache.toString();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return content;
    }
    
    /**
     * MODE_PRIVATE replaces any earlier file with this index; true is returned only after the
     * bytes are written and the stream has closed without error.
     */
    public static boolean writeInternalFile(int exportIndex, Context context, JSONObject export){
    	boolean success = false;
    	String fileName = "export_cache" + exportIndex;
    	
    	try {
			DebugLog.logTagged("WRITEFILES", "Files written into " + context.getFilesDir());
			FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fileOutputStream.write(export.toString().getBytes());
			fileOutputStream.close();
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return success;
    }
    
    public static void deleteInternalFiles(int totalFiles, Context context){
    	// A totalFiles of 0 or less deletes nothing, and a file that is already missing is only
    	// logged as not deleted.
    	for(int exportIndex = 1; exportIndex <= totalFiles; exportIndex++){
    		File cacheDir = context.getFilesDir();
    		File cacheFile = new File(cacheDir, "export_cache" + exportIndex);
    		DebugLog.logTagged("FILEDELETE", "Deleting file " + cacheFile + " from directory " + cacheDir);
    		
    		boolean deleted = cacheFile.delete();
        	DebugLog.logTagged("EXPORT", "Deletion of file " + exportIndex + " " + deleted);
    	}
    }
    
    public static JSONObject readExternalJson(int exportIndex) {
        String content = readExternalFile(exportIndex);

        // Build JSON from the cache
        JSONObject jsonCache = null;
        try {
            jsonCache = new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonCache;
    }

    private static String readExternalFile(int exportIndex) {
        String content = "";
        // The path is the external storage root plus a fixed subfolder, the same folder that
        // deleteExternalFiles empties.
        String externalDir = Environment.getExternalStorageDirectory() + "/Synenex/DataExport/";

        // Read the cache
        try {
            BufferedReader br = new BufferedReader(new FileReader(externalDir + "export_cache" + exportIndex));
            String line = br.readLine();
            while (line != null) {
                // Lines are joined without their line breaks, which JSON parsing accepts wherever
                // the breaks fell between tokens.
                content += line;
                line = br.readLine();
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    public static void deleteExternalFiles(int totalFiles){
        String externalDir = Environment.getExternalStorageDirectory() + "/Synenex/DataExport/";
        for(int exportIndex = 1; exportIndex <= totalFiles; exportIndex++){
            File cacheFile = new File(externalDir + "export_cache" + exportIndex);
            boolean deleted = cacheFile.delete();
            DebugLog.logTagged("EXPORT", "Deletion of file " + exportIndex + " " + deleted);
        }

        // Delete the directory
        File cacheDir = new File(externalDir);
        // The directory is removed only when no other files remain in it; one that cannot be
        // listed stays.
        File[] remaining = cacheDir.listFiles();
        if(cacheDir.exists() && remaining != null && remaining.length == 0) {
            cacheDir.delete();
        }
    }



}
// CHECKSTYLE:ON
