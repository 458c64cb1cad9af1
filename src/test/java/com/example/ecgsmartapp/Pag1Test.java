/*
 * Robolectric tests of the settings screen, started with the four extras MainActivity sends. They
 * check the label each value shows, the popup menus that change lead, notch and saved data, Save
 * writing Settings.txt and returning the values with code 101, the refusal of a bad gain, the help
 * button's PDF viewer, and Back returning 101 with no values.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Pag1Test {

    private Pag1 start(int lead, int gain, int notch, int filtered) {
        // These are the extras MainActivity puts on its request, under the same keys.
        Intent intent = new Intent().putExtra("lead", lead).putExtra("gain_coeff", gain)
                .putExtra("notch50or60", notch).putExtra("saveDataFiltered", filtered);
        return Robolectric.buildActivity(Pag1.class, intent).setup().get();
    }

    private void choose(android.widget.Button button, int itemId) {
        button.performClick();
        // The menu is not tapped: the latest popup is fetched and its item listener is called
        // directly with the chosen item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    @Test
    public void showsThePassedValues() {
        Pag1 pag1 = start(2, 100, 0, 1);
        assertEquals("LEAD II (LII) : Yellow on Left Leg - Red on Right Arm", pag1.text_lead.getText().toString());
        // Notch 0 shows as no filter and saved-data flag 1 as filtered; the leading spaces are
        // part of the text.
        assertEquals("  No Filter", pag1.text_notch50or60.getText().toString());
        assertEquals("  Filtered", pag1.text_saveDataFiltered.getText().toString());
        // The folder field shows the same ECG_Files folder that MainActivity lists.
        assertEquals(pag1.getExternalFilesDir(null).getAbsolutePath() + "/ECG_Files",
                pag1.edit_files_folder.getText().toString());
        assertEquals("100", pag1.edit_gain_coeff.getText().toString());

        // Notch 50 shows as a frequency, and flag 0 as unfiltered.
        pag1 = start(3, 7, 50, 0);
        assertEquals("   50  Hz", pag1.text_notch50or60.getText().toString());
        assertEquals("  UnFiltered", pag1.text_saveDataFiltered.getText().toString());
    }

    @Test
    public void menusSetLeadNotchAndSavedData() {
        Pag1 pag1 = start(1, 100, 0, 0);
        // Each menu choice must change both the field and its label.
        choose(pag1.button_lead, R.id.LIII);
        assertEquals(3, pag1.lead);
        assertEquals("LEAD III (LIII) : Yellow on Left Leg - Red on Left Arm", pag1.text_lead.getText().toString());

        choose(pag1.button_notch50or60, R.id.notch60);
        assertEquals(60, pag1.notch50or60);
        assertEquals("   60  Hz", pag1.text_notch50or60.getText().toString());
        // No notch brings the value back to 0, the same value that "00" gives MainActivity.
        choose(pag1.button_notch50or60, R.id.no_notch);
        assertEquals(0, pag1.notch50or60);
        assertEquals("  No Filter", pag1.text_notch50or60.getText().toString());

        choose(pag1.button_saveDataFiltered, R.id.savefilteredYes);
        assertEquals(1, pag1.saveDataFiltered);
        assertEquals("  Filtered", pag1.text_saveDataFiltered.getText().toString());
    }

    @Test
    public void saveWritesSettingsAndReturnsThem() throws Exception {
        Pag1 pag1 = start(2, 100, 0, 1);
        choose(pag1.button_notch50or60, R.id.notch50);
        pag1.edit_gain_coeff.setText("250");
        pag1.button_save.performClick();

        // The file is one line in the order lead, notch, saved data, gain, with no newline, which
        // MainActivity's trim and split read back as 2, 50, 1 and 250.
        assertEquals("2 50 1 250", new String(Files.readAllBytes(new File(pag1.getFilesDir(), "Settings.txt").toPath())));
        assertEquals("Settings saved!", ShadowToast.getTextOfLatestToast());
        // Save closes the screen after writing.
        assertTrue(pag1.isFinishing());
        assertEquals(101, shadowOf(pag1).getResultCode());
        Intent result = shadowOf(pag1).getResultIntent();
        assertEquals(2, result.getIntExtra("lead", 0));
        assertEquals(250, result.getIntExtra("gain_coeff", 0));
        assertEquals(50, result.getIntExtra("notch50or60", 0));
        assertEquals(1, result.getIntExtra("saveDataFiltered", 0));
    }

    @Test
    public void saveRefusesAnEmptyOrNonIntegerGain() {
        Pag1 pag1 = start(2, 100, 0, 1);
        pag1.edit_gain_coeff.setText("");
        // An empty gain and a non-integer one get different messages.
        pag1.button_save.performClick();
        assertEquals(" Please insert a GAIN value (an integer > 0) ", ShadowToast.getTextOfLatestToast());
        pag1.edit_gain_coeff.setText("1.5");
        pag1.button_save.performClick();
        assertEquals(" GAIN must be an integer > 0 ", ShadowToast.getTextOfLatestToast());

        // After both refusals the screen stays open and nothing is written, so neither refused
        // gain reaches Settings.txt.
        assertFalse(pag1.isFinishing());
        assertFalse(new File(pag1.getFilesDir(), "Settings.txt").exists());
    }

    @Test
    public void helpOpensThePdfOrSaysItIsMissing() throws Exception {
        Pag1 pag1 = start(2, 100, 0, 1);
        pag1.button_help.performClick();
        // The help PDF is looked for in ECG_Files; without it a toast is shown and no viewer is
        // started.
        assertEquals("The file not exists! ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pag1).getNextStartedActivity());

        File pdf = new File(pag1.getExternalFilesDir(null), "ECG_Files/help.pdf");
        pdf.getParentFile().mkdirs();
        // A short file serves here: the test only needs the viewer to be started.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        pag1.button_help.performClick();
        Intent viewer = shadowOf(pag1).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets the file's absolute path as its data, typed as a PDF.
        assertEquals(pdf.getAbsolutePath(), viewer.getData().getPath());
    }

    @Test
    public void backReturns101WithoutValues() {
        Pag1 pag1 = start(2, 100, 0, 1);
        pag1.onBackPressed();
        assertTrue(pag1.isFinishing());
        assertEquals(101, shadowOf(pag1).getResultCode());
        // Back gives the same code as Save but no extras, which is how MainActivity tells them
        // apart.
        assertFalse(shadowOf(pag1).getResultIntent().hasExtra("lead"));
    }
}
