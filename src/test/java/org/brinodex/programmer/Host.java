package org.brinodex.programmer;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.brinodex.programmer.activities.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric as a user does: fresh model store, permissions granted, Bluetooth on. */
public final class Host {
    /**
     * The literal path the app uses for its model store.
     */
    public static final File STORE = new File("/sdcard/AS3XProgrammer");

    private Host() {
    }

    /** The phone's external storage and the code's literal /sdcard are one folder; the store starts empty. */
    public static void freshStore() {
        // Deleted before external storage is pointed at /sdcard, so nothing from an earlier test
        // survives.
        delete(STORE);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
    }

    /** Boots the launcher with the user's answers at the prompts: permissions granted, Bluetooth turned on. */
    public static ActivityController<MainActivity> startMain() {
        freshStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Turned on directly, as though the user accepted the enable prompt.
        BluetoothAdapter.getDefaultAdapter().enable();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return main;
    }

    /** Opens the current tab's activity inside the tab content, as TabActivity's LocalActivityManager does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> openTab(MainActivity main) throws ClassNotFoundException {
        Intent intent = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        Class<T> tab = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Lifecycle stepped by hand instead of setup(), which would also make the activity visible
        // in a window of its own; null means no saved state.
        ActivityController<T> controller = Robolectric.buildActivity(tab, intent).create().start().postCreate(null).resume();
        T activity = controller.get();
        ViewGroup content = main.findViewById(android.R.id.tabcontent);
        content.removeAllViews();
        // The tab's decor view goes into the launcher's tab content, so lookups on the launcher
        // reach it.
        content.addView(activity.getWindow().getDecorView(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        idle();
        return controller;
    }

    /** Runs the main looper until done holds, for at most 15 s. */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        // Idles the main looper on each pass, so callbacks posted there by background threads run;
        // polls every 5 ms.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Taps the view whose text is exactly text, as a user taps a labelled button. */
    public static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // This finds views whose text contains the given text, ignoring case, so the exact match
        // below picks the one labelled text.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (((TextView) v).getText().toString().equals(text)) {
                v.performClick();
                idle();
                return;
            }
        fail("no visible " + text);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void delete(File f) {
        // listFiles is null for a plain file or a missing path, which is then just deleted.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
