/*
 * Static helpers for logging plus a few unrelated app utilities. log and logTagged send a message
 * to the Android verbose log, with the caller's file and line added, when the app's logging flag
 * is on. They also append the message to the app's FileLogger when debug mode is on. The two
 * checks are independent, so a message may reach either, both or neither. logTag is the only
 * shared state and serves as the base tag; the other methods detect swipes, fill in a version
 * title, pick a dialog theme, hash text with MD5 and turn HTTP responses and date strings into
 * objects.
 */
package com.synenex.easyfit.lib.debug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.synenex.easyfit.util.DisplayHelper;
import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.DimenRes;
import com.synenex.easyfit.lib.main.MainApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debugging functionality for application.
 */
// CHECKSTYLE:OFF
public final class DebugLog {

    /** Logging tag for the application. */
    public static String logTag;

    public static void log(String message) {
        if (MainApp.instance.isLogging()) {
            String fileName = callerFileName();
            Log.v(logTag, message + " (" + fileName + ":" + callerLineNumber() + ")");
        }
        // The file write does not depend on the logging flag, and a null FileLogger from the app
        // is skipped without error.
        if (MainApp.instance.isDebugMode()) {
            FileLogger debug = MainApp.instance.getDebugLog();
            if (debug != null) {
                debug.writeLine(message);
            }
        }
    }

    public static void logTagged(String category, String message) {
        // An empty category keeps the base tag; otherwise the category is appended after a dot, so
        // category EXPORT gives logTag followed by ".EXPORT".
        String tag = category.length() == 0 ? logTag : logTag + "." + category;

        if (MainApp.instance.isLogging()) {
            String fileName = callerFileName();
            Log.v(tag, message + " (" + fileName + ":" + callerLineNumber() + ")");
        }

        if (MainApp.instance.isDebugMode()) {
            FileLogger debug = MainApp.instance.getDebugLog();
            if (debug != null) {
                debug.writeLine(message);
            }
        }
    }

    /**
     * Reads a fixed depth of four frames into the current stack, so the reported location depends
     * on these helpers being called directly from log or logTagged; another method call in between
     * would make it report a different frame.
     */
    private static int callerLineNumber() {
        return Thread.currentThread().getStackTrace()[4].getLineNumber();
    }

    private static String callerFileName() {
        return Thread.currentThread().getStackTrace()[4].getFileName();
    }

    /**
     * Returns 1 for a leftward move of more than 120, 2 for a rightward move of more than 120, and
     * 0 for null events, vertical drift above 250 or a speed of 200 or less. The sign of velocityX
     * is ignored, so x1 400, x2 200 and velocityX -500 give 1.
     */
    public static int detectSwipeDirection(MotionEvent motionEvent1,
                                           MotionEvent motionEvent2, float velocityX) {
        int SWIPE_MIN_DISTANCE = 120;
        int SWIPE_MAX_OFF_PATH = 250;
        int SWIPE_THRESHOLD_VELOCITY = 200;

        if (motionEvent1 != null && motionEvent2 != null) {
            if (Math.abs(motionEvent1.getY() - motionEvent2.getY()) > SWIPE_MAX_OFF_PATH) {
                return 0;
            }

            float x1 = motionEvent1.getX();
            float x2 = motionEvent2.getX();
            float vel = Math.abs(velocityX);
            if (x1 - x2 > SWIPE_MIN_DISTANCE && vel > SWIPE_THRESHOLD_VELOCITY) {
                return 1;
            } else if (x2 - x1 > SWIPE_MIN_DISTANCE && vel > SWIPE_THRESHOLD_VELOCITY) {
                return 2;
            }
        }
        return 0;
    }

    public static String buildVersionTitle(Context context, boolean full) {
        String currentVersion = context.getString(StringIds.currentVersion);
        // CURVER in the title string becomes the current version, and RIGHTS is then replaced by
        // "Pro" or "Lite" depending on full.
        String title = context.getString(StringIds.versionTitle).replace("CURVER", currentVersion);
        if (full) {
            return title.replace("RIGHTS", "Pro");
        } else {
            return title.replace("RIGHTS", "Lite");
        }
    }

    public static Dialog createThemedDialog(Activity activity) {
        if (DisplayHelper.isPortrait(activity)) {
            return new Dialog(activity, DimenRes.portraitDialogTheme);
        } else {
            return new Dialog(activity, DimenRes.landscapeDialogTheme);
        }
    }

    // CHECKSTYLE:OFF

    public static final String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] hash = md.digest();

            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns a negative byte into 0 to 255 before hex conversion, and
                // the loop pads single digits, so 0x0a becomes "0a" and the 16-byte digest gives
                // 32 characters.
                int bt = hash[i] & 0xff;
                String hx = Integer.toHexString(bt);
                while (hx.length() < 2) {
                    hx = "0" + hx;
                }
                buf.append(hx);
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static JSONObject parseJsonResponse(HttpResponse httpResponse) {
        InputStream content = null;
        try {
            content = httpResponse.getEntity().getContent();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String jsonString = "";
        try {
            // The body is read line by line as ISO-8859-1, with a newline added back after each
            // line; if any step fails, the caught exception leaves jsonObject null, so callers get
            // null rather than an exception.
            BufferedReader reader = new BufferedReader(new InputStreamReader(content, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            content.close();
            jsonString = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Parse the response string into JSON
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
    
    @SuppressLint("SimpleDateFormat")
	public static Date parseDate(String date_string) { 
        Log.d("Synenex", "DateString: " + date_string); 
        // Expects text such as year-month-day followed by 24-hour time, read in the default time
        // zone; text that does not match returns null.
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        Date date = null; 
        try {
            date = simpledateformat.parse(date_string); 
            System.out.println(date); 
        } catch (ParseException e) {
            e.printStackTrace(); 
        }
        return date;
    }
    // CHECKSTYLE:ON
}
// CHECKSTYLE:ON
