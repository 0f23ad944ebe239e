/*
 * Plays the system's part for Robolectric runs. prepare turns off the SDK sandbox flag and runs
 * AsyncTask work in line. launcherIntent picks the app's launcher entry. follow starts every
 * activity the app asks for, in order, and idles the main looper between rounds. launch combines
 * these steps, and storageCalibration writes a calibration file to Robolectric's external storage.
 */
package com.synenex.easyfit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.synenex.easyfit.lib.activity.TabActivity;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part under Robolectric: it starts each activity the app asks for, as the system
 * would, and runs the main looper.
 */
public final class Host {

    private Host() {
    }

    /**
     * TabActivity embeds its screens through LocalActivityManager, which asks the package manager
     * about the SDK sandbox unless that platform feature is off; Robolectric cannot answer, so the
     * host runs with it off. Background tasks run in line, so each step finishes before the next.
     */
    public static void prepare() throws Exception {
        // Calling this twice, as AppHost.start and then follow do, just sets the same flag and
        // executor again.
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        // Replacing the static field in place affects every later flag check in this JVM, not only
        // this run.
        Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        field.set(null, flags);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The launcher lists the app and its calibration screen; the app's entry bears its name. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : pm.queryIntentActivities(intent, 0)) {
            // Only the entry whose label equals the application's label is used. If several match,
            // the last one wins. If none matches, the intent has no component.
            if (entry.loadLabel(pm).equals(app.getApplicationInfo().loadLabel(pm))) {
                intent.setClassName(app, entry.activityInfo.name);
            }
        }
        return intent;
    }

    /** Starts the activity an intent names and brings it to the front. */
    public static Activity start(Intent intent) throws Exception {
        // The class is loaded from the name in the component, so the intent must name an explicit
        // activity class.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible, so the returned activity is
        // already showing.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts what the app asks for, beginning with the given intent, in the order it asks, and runs
     * the main looper once all asked-for screens show, until nothing more is asked for. Returns the
     * last activity of the given type that showed, or null.
     */
    public static <T extends Activity> T follow(Intent intent, Class<T> until) throws Exception {
        // prepare runs again here so that follow also works without an earlier call.
        prepare();
        T found = null;
        Deque<Intent> asked = new ArrayDeque<Intent>();
        if (intent != null) {
            asked.add(intent);
        }
        // Idling can run posted work that asks for more screens, for example release finishing the
        // splash and opening the tab screen. The queue is then refilled, and the rounds continue
        // until an idle asks for nothing.
        while (!asked.isEmpty()) {
            while (!asked.isEmpty()) {
                Activity shown = start(asked.poll());
                // A later match replaces an earlier one, so the newest instance of the type is
                // returned.
                if (until.isInstance(shown)) {
                    found = until.cast(shown);
                }
                // Screens asked for while one activity starts join the queue behind those already
                // waiting, which keeps the order the app asked in.
                collect(asked);
            }
            idle();
            collect(asked);
        }
        return found;
    }

    /** Robolectric hands back the asked-for activities newest first. */
    private static void collect(Deque<Intent> asked) {
        // Example: if the app asked for A and then B, the shadow returns B and then A. Inserting
        // each at the front restores A, B before they join the queue.
        List<Intent> newestFirst = new ArrayList<Intent>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            newestFirst.add(0, next);
        }
        asked.addAll(newestFirst);
    }

    /** Starts the app from the launcher and returns the tab screen it ends on. */
    public static TabActivity launch() throws Exception {
        return follow(launcherIntent(), TabActivity.class);
    }

    /** Puts a calibration file on the phone's storage card. */
    public static void storageCalibration(String lines) throws Exception {
        // Storage is marked as mounted first, since the file goes under the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "Synenex");
        folder.mkdirs();
        // try-with-resources closes the writer, so the text is flushed to the file before the app
        // reads it.
        try (FileWriter writer = new FileWriter(new File(folder, "calib.txt"))) {
            writer.write(lines);
        }
    }

    public static void idle() {
        // Runs every task on the main looper that is due now, including ones those tasks post.
        // Delayed posts, such as those from ExportTask.schedule, wait for the clock to advance.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
