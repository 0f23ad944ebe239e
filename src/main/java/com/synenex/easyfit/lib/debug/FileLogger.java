/*
 * Writes debug text lines to a fresh log file in a fixed folder on external storage. The
 * constructor builds the file name from today's date and fileIndex and opens the file at once.
 * writeLine then appends and flushes each line, and close, which finalize also calls, releases the
 * streams. If storage is not mounted or opening fails, writer stays null and later writeLine calls
 * do nothing.
 */
package com.synenex.easyfit.lib.debug;

import android.os.Environment;

import com.synenex.easyfit.util.CalendarUtils;
import com.synenex.easyfit.util.NumberFormatter;
import com.synenex.easyfit.util.StorageState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

// CHECKSTYLE:OFF
public final class FileLogger {

    /**
     * The part of the file name after the underscore, shared by every instance.
     */
    static int fileIndex = 0;

    protected BufferedReader reader = null;
    protected BufferedWriter writer = null;

    private boolean createIfMissing;
    private boolean replaceExisting;
    private String fileName;
    private String logDirectory = "Synenex/Debug";

    /**
     * Constructor.
     */
    public FileLogger() {
        // Create the filename
        GregorianCalendar date = CalendarUtils.now();
        // Builds year, two-digit month, two-digit day, an underscore, fileIndex and .log; Calendar
        // counts months from 0, so one is added and the first month prints as 01.
        fileName = new StringBuilder(18)
                .append(date.get(Calendar.YEAR))
                .append(NumberFormatter.padTwoDigits(date.get(Calendar.MONTH) + 1))
                .append(NumberFormatter.padTwoDigits(date.get(Calendar.DAY_OF_MONTH)))
                .append('_')
                .append(fileIndex)
                .append(".log")
                .toString();
        // Both flags are set, so the folder is created when absent and an earlier log with the
        // same name is discarded.
        createIfMissing = true;
        replaceExisting = true;

        // Open the file
        openFile(logDirectory, fileName, createIfMissing, replaceExisting);
    }

    @Override
    protected final void finalize() throws Throwable {
        // Try to close the file, if not already.
        close();

        // Call the base class implementation
        super.finalize();
    }

    public final void writeLine(String line) {
        if (writer != null) {
            try {
                writer.write(line);
                writer.newLine();
                // Flushing after every line keeps the file complete even if close is never called.
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean openFile(String subPath, String name, boolean createIfMissing,
                             boolean replaceExisting) {
        // Make a try to open the file
        boolean opened = false;
        if (StorageState.isExternalStorageMounted()) {
            try {
                File directory = new File(Environment.getExternalStorageDirectory(), subPath);

                // Make sure the folder exists
                if (!directory.exists()) {
                    if (createIfMissing) {
                        directory.mkdirs();
                    } else {
                        directory = null;
                    }
                }

                if (directory != null) {
                    File file = new File(directory, name);

                    // If a file exists and we are asked to replace it
                    if (replaceExisting && file.exists()) {
                        // Deleting first means a second logger created on the same day with the
                        // same index starts an empty file instead of extending the old one.
                        file.delete();
                    }

                    // Create the file, if it doesn't exists
                    if (createIfMissing && !file.exists()) {
                        file.createNewFile();
                    }

                    // Check the file exists
                    if (!file.exists()) {
                        file = null;
                    }

                    // Open the file, if created
                    if (file != null) {
                        reader = new BufferedReader(new FileReader(file));
                        writer = new BufferedWriter(new FileWriter(file));
                        opened = true;
                    }
                }

            } catch (Exception e) {
                DebugLog.log("Failed to open file from the SD card: " + e.getMessage());
                e.printStackTrace();
                // Undoes a partial open so that both stream fields end up null.
                close();
            }
        }
        return opened;
    }

    public final void close() {
        try {
            // Close the reader
            if (reader != null) {
                reader.close();
            }
            // Close the writer
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            DebugLog.log("Failed to close file. Skipping: " + e.getMessage());
        } finally {
            // Nulling in finally turns later writeLine calls into no-ops and lets close run again
            // without effect, even when closing threw.
            reader = null;
            writer = null;
        }
    }
}
// CHECKSTYLE:ON
