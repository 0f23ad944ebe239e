/*
 * Appends three-value samples to a per-day .sen file in Synenex/SensorLog on external storage and
 * prunes older days' files. open builds today's file and an appending FileWriter, and writeSample
 * formats each sample through ActivityCalculator. If the file has gone, writeSample reopens it
 * through close and open before writing. pruneOldLogs is static and works only from the directory
 * listing, keeping the newest files.
 */
package com.synenex.easyfit.lib.sensor;

import android.os.Environment;
import android.text.format.DateFormat;

import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.ActivityCalculator;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Appends 3-axis samples to one ".sen" file per day under Synenex/SensorLog on external storage.
 * The instance methods synchronize on this writer, so open, close and write never interleave.
 */
public final class SensorLogWriter {

    /**
     * close nulls this but leaves _writer set, so the next writeSample sees a null file and
     * reopens through close and open.
     */
    private File _logFile;
    private FileWriter _writer;

    public synchronized void open() {
        if (!isStorageMounted()) {
            DebugLog.log("SensorLog no external storage available");
            return;
        }

        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File path = new File(sdcard, "Synenex/SensorLog");
            if (!path.exists())
                path.mkdirs();

            // A yyyy-MM-dd name gives each calendar day its own file and makes name order equal
            // date order, which the sort in pruneOldLogs relies on.
            String fileName = DateFormat.format("yyyy-MM-dd", new Date()).toString();
            fileName += ".sen";
            _logFile = new File(path, fileName);

            if (!_logFile.exists())
                _logFile.createNewFile();

            // Append mode means a reopen later the same day continues the existing file instead of
            // truncating it.
            _writer = new FileWriter(_logFile, true);
        } catch (Exception ex) {
            // A failed open is only logged; if _writer stayed null, writeSample returns without
            // writing.
            DebugLog.log("SensorLog load failed " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public synchronized void close() {
        if (_writer != null) {
            try {
                _logFile = null;
                _writer.close();
            } catch (Exception ex) {
                DebugLog.log("SensorLog unload failed: " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public synchronized void writeSample(double[] sample) {
        // Only three-element samples are written, and nothing is written before a successful open.
        if (_writer == null || sample == null || sample.length != 3)
            return;

        // canWrite is false for a file that no longer exists, so a deleted log triggers a reopen;
        // open recreates the directory and file.
        if (_logFile == null || !_logFile.canWrite()) {
            DebugLog.log("SensorLog underlying log file deleted so re-creating it");
            close();
            open();
        }

        try {
            _writer.write(ActivityCalculator.formatSensorLine(sample));
            // Flushing after each line puts every sample in the file at once rather than on close.
            _writer.flush();
        } catch (Exception ex) {
            DebugLog.log("SensorLog failed to add sample " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void pruneOldLogs() {
        if (!isStorageMounted())
            return;

        File logsDir = new File(Environment.getExternalStorageDirectory(), "Synenex/SensorLog");
        if (!logsDir.exists())
            return;

        // listLogNames returns null for a missing or empty listing, which ends pruning here.
        List<String> entries = listLogNames(logsDir.list());

        if (entries == null)
            return;

        // The two newest logs are kept; with two or fewer there is nothing to prune.
        final int retainCount = 2;
        if (entries.size() <= retainCount)
            return;

        // Ascending sort puts the oldest names first: with five logs, deleteCount is 3 and the
        // first three sorted names are deleted.
        Collections.sort(entries);
        int deleteCount = entries.size() - retainCount;

        if (deleteCount <= 0)
            return;

        deleteOldest(logsDir, entries, deleteCount);
    }

    private static boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns base names with the .sen suffix removed, skipping null entries and files with any
     * other extension.
     */
    private static ArrayList listLogNames(String[] fileNames) {
        if (fileNames == null || fileNames.length == 0) {
            return null;
        }

        ArrayList<String> logNames = new ArrayList<String>();
        String extension = ".sen";

        for (String fileName : fileNames) {
            if (fileName == null) {
                continue;
            }

            if (!fileName.endsWith(extension)) {
                continue;
            }

            // Because the name ends in .sen, its last dot is the one that starts that suffix, so
            // only the extension is cut off.
            int dot = fileName.lastIndexOf('.');
            logNames.add(fileName.substring(0, dot));
        }

        return logNames;
    }

    /**
     * Deletes the first count names of the sorted list; the suffix is added back, and files that
     * vanished since the listing are skipped.
     */
    private static void deleteOldest(File logsDir, List<String> known, int count) {
        for (int i = 0; i < count; i++) {
            String name = known.get(i);
            name += ".sen";
            File logFile = new File(logsDir, name);
            if (logFile.exists()) {
                DebugLog.log("SensorLog deleted " + logFile.getName());
                logFile.delete();
            }
        }
    }
}
