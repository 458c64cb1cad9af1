/*
 * Runs the launcher activity under Robolectric and prints its window's view tree depth-first: each
 * visible text view's text in brackets and each list's rows from its adapter, after copying into
 * ECG_Files any file named by the recording property.
 */
package com.example.ecgsmartapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here as Android's launcher would, and prints what its first screen shows:
 * mvn test -Dtest=StartApp [-Drecording=FILE], where FILE is first copied into ECG_Files.
 * Not a test: the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without the property nothing is copied; a missing source file makes Files.copy throw and
        // the run fail.
        String recording = System.getProperty("recording");
        if (recording != null) {
            File folder = new File(app.getExternalFilesDir(null), "ECG_Files");
            folder.mkdirs();
            File source = new File(recording);
            // The copy keeps only the file's name and replaces a file of that name already in
            // ECG_Files.
            Files.copy(source.toPath(), new File(folder, source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
        System.out.println("Screen of " + activity.getTitle() + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, since its children are never visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are text views too, so their labels print, such as [Settings].
        if (view instanceof TextView) System.out.println("  [" + ((TextView) view).getText() + "]");
        // A list's rows come from its adapter, so all rows print whether laid out or not, and the
        // else keeps its child views from being walked as well.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println("  list of " + list.getAdapter().getCount() + " recordings:");
            for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("    " + list.getAdapter().getItem(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
