/*
 * Robolectric tests of the first screen: they start whatever activity the manifest names as
 * launcher, with a recording and an optional Settings.txt written through Pag2Test's helpers, then
 * check the list and the parsed settings, the hand-off of a chosen recording to Pag2, and the
 * round trip of settings through Pag1 on Save and on Back.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the launcher starts, with a recording and the settings given. */
    static MainActivity launch(String settings) throws Exception {
        Pag2Test.record(1200, 0);
        // With null the activity keeps its defaults, lead 1 and gain 1, as long as no Settings.txt
        // exists yet.
        if (settings != null) Pag2Test.settings(settings);
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the launcher from the launch intent means the cast below fails if the manifest
        // launches anything but MainActivity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void launchListsRecordingsAndTakesSettings() throws Exception {
        // Notch "00" parses to 0, so the checks below expect 2, 0, 1 and 100 in file order.
        MainActivity main = launch("2 00 1 100");
        assertEquals("Settings", main.button_settings.getText().toString());
        assertEquals(1, main.list_files.getAdapter().getCount());
        assertEquals("rec.txt", main.list_files.getAdapter().getItem(0));
        assertEquals(2, main.lead);
        assertEquals(0, main.notch50or60);
        assertEquals(1, main.saveDataFiltered);
        assertEquals(100, main.gain_coeff);
    }

    @Test
    public void choosingARecordingOpensIt() throws Exception {
        MainActivity main = launch(null);
        main.list_files.performItemClick(null, 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Pag2.class.getName(), started.getComponent().getClassName());
        assertEquals("rec.txt", started.getStringExtra("scelta"));
        Pag2 pag2 = Robolectric.buildActivity(Pag2.class, started).setup().get();
        // The 1200 samples written by launch show as 600 chart points, as Pag2 plots every second
        // sample.
        assertEquals(600, pag2.xSeries.getItemCount());
    }

    @Test
    public void settingsSavedComeBackAndBackKeepsThem() throws Exception {
        MainActivity main = launch(null);
        main.button_settings.performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        Pag1 pag1 = Robolectric.buildActivity(Pag1.class, request).setup().get();
        assertEquals(String.valueOf(main.gain_coeff), pag1.edit_gain_coeff.getText().toString());
        pag1.edit_gain_coeff.setText("250");
        pag1.button_save.performClick();
        // The two activities are built separately, so Pag1's result is handed to MainActivity's
        // onActivityResult by hand.
        shadowOf(main).receiveResult(request, shadowOf(pag1).getResultCode(), shadowOf(pag1).getResultIntent());
        assertEquals(250, main.gain_coeff);

        main.button_settings.performClick();
        request = shadowOf(main).getNextStartedActivity();
        assertEquals(250, request.getIntExtra("gain_coeff", 0));
        pag1 = Robolectric.buildActivity(Pag1.class, request).setup().get();
        pag1.edit_gain_coeff.setText("7");
        // Back after typing 7 must leave gain at 250, and lead stays at its default 1 from
        // launch(null).
        pag1.onBackPressed();
        assertFalse(shadowOf(pag1).getResultIntent().hasExtra("gain_coeff"));
        shadowOf(main).receiveResult(request, shadowOf(pag1).getResultCode(), shadowOf(pag1).getResultIntent());
        assertEquals(250, main.gain_coeff);
        assertEquals(1, main.lead);
    }
}
