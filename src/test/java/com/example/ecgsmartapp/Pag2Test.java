/*
 * Robolectric tests of the recording screen Pag2, fed a synthetic 8 s recording at 600 samples a
 * second, either an ECG with baseline drift or a unit tone. Helpers write rec.txt and
 * Settings.txt, open Pag2 on rec.txt, read the plotted series, pick filter menu items and send
 * touch events to the chart to set markers, pan and pinch. The tests check titles, gain, marker
 * readouts, grid squaring and how far each filter passes or removes a tone.
 */
package com.example.ecgsmartapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class Pag2Test {

    /**
     * FS is the sample rate in Hz; 4800 samples make 8 s, ten beats of 0.8 s or 480 samples each.
     */
    static final int FS = 600, SAMPLES = 4800;

    /** 1.25 beats a second (P wave, QRS, T wave) over a 0.2 Hz baseline drift, in mV. */
    static double ecg(int i) {
        double t = (double) i / FS, beat = t % 0.8;
        return 1.5 * Math.exp(-Math.pow((beat - 0.4) / 0.012, 2)) + 0.15 * Math.exp(-Math.pow((beat - 0.24) / 0.025, 2))
                + 0.3 * Math.exp(-Math.pow((beat - 0.65) / 0.04, 2)) + 0.4 * Math.sin(2 * Math.PI * 0.2 * t);
    }

    /** Writes ECG_Files/rec.txt: the ECG above, or a unit tone where toneHz is above 0. */
    static void record(int samples, double toneHz) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ECG_Files");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "rec.txt"));
        for (int i = 0; i < samples; i++) {
            // A tone has amplitude 1 and no drift, so after a filter that passes it the plotted
            // swing is near 1 and after one that stops it near 0.
            double value = toneHz > 0 ? Math.sin(2 * Math.PI * toneHz * i / FS) : ecg(i);
            // Locale.US keeps the decimal point a dot whatever the machine's locale.
            writer.write(String.format(Locale.US, "%+.15f\n", value)); // 19 bytes a line
        }
        writer.close();
    }

    static void settings(String settings) throws Exception {
        FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Settings.txt"));
        writer.write(settings);
        writer.close();
    }

    static Pag2 open(String settings, double toneHz) throws Exception {
        record(SAMPLES, toneHz);
        // With null any Settings.txt already written in the same test stays, so later opens keep
        // the last settings given.
        if (settings != null) settings(settings);
        // visible() attaches the views so the chart has a size for pixel mapping, and idling the
        // main looper runs what Pag2 posted.
        Pag2 pag2 = Robolectric.buildActivity(Pag2.class, new Intent().putExtra("scelta", "rec.txt")).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return pag2;
    }

    static double[] plotted(Pag2 pag2) {
        double[] y = new double[pag2.xSeries.getItemCount()];
        for (int k = 0; k < y.length; k++) y[k] = pag2.xSeries.getY(k);
        return y;
    }

    /** The largest swing of the plotted trace over its second half, once the filters settle. */
    static double amplitude(Pag2 pag2) {
        double[] y = plotted(pag2);
        double max = 0;
        // Starting at half skips the first 1200 of 2400 points, 4 s of recording.
        for (int k = y.length / 2; k < y.length; k++) max = Math.max(max, Math.abs(y[k]));
        return max;
    }

    static void choose(Pag2 pag2, int itemId) {
        pag2.button_filter2.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    static void touch(Pag2 pag2, int action, float[]... fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int f = 0; f < fingers.length; f++) {
            properties[f] = new MotionEvent.PointerProperties();
            properties[f].id = f;
            coords[f] = new MotionEvent.PointerCoords();
            coords[f].x = fingers[f][0];
            coords[f].y = fingers[f][1];
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates set meta and button state to 0, both precisions to
        // 1, and device, edge flags, source and flags to 0.
        pag2.mChart.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Pag2 pag2, float[] pixel) {
        // With pan and zoom off, GraphicalView hands these events to View.onTouchEvent, the usual
        // route to a click.
        touch(pag2, MotionEvent.ACTION_DOWN, pixel);
        touch(pag2, MotionEvent.ACTION_UP, pixel);
    }

    /** Where the plotted point of an even sample index stands on the chart. */
    static float[] pointOf(Pag2 pag2, int index) {
        // The x values of the series are sample indices, so sample 600 is plotted point 300 at x
        // 600.
        return pag2.mChart.toScreenPoint(index, pag2.xSeries.getY(index / 2));
    }

    static void setMarkers(Pag2 pag2, int first, int second) {
        pag2.get_1.performClick();
        tap(pag2, pointOf(pag2, first));
        pag2.get_2.performClick();
        tap(pag2, pointOf(pag2, second));
    }

    static String readout(double dxMs, double dy) {
        // dX is printed in whole ms and dY as a magnitude to 0.1 mV; 300 samples at 600 Hz read as
        // dX=500.
        return "dX=" + String.format("%.0f", dxMs) + " [ms],    dY=" + String.format("%.1f", Math.abs(dy)) + " [mV]";
    }

    /** The spread of the plotted trace at one quiet instant of each beat (50 ms into it). */
    static double driftSpread(Pag2 pag2) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int beat = 1; beat < 9; beat++) {
            // Sample 30 + 480 beat is 50 ms into each of beats 1 to 8, where P, QRS and T are all
            // near zero, so only drift shows; the raw drift alone spans about 0.76 mV across these
            // eight instants.
            double y = pag2.xSeries.getY((30 + 480 * beat) / 2);
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        return max - min;
    }

    @Test
    public void showsTheFilteredRecording() throws Exception {
        Pag2 pag2 = open(null, 0);
        assertEquals("rec.txt;  ECG - band: 0.1-40 Hz - baseline removed", pag2.mRenderer.getChartTitle());
        assertEquals(SAMPLES / 2, pag2.xSeries.getItemCount());
        assertEquals(SAMPLES - 2, pag2.xSeries.getX(SAMPLES / 2 - 1), 0);
        assertTrue(pag2.ind_PQ > 0);
        assertTrue(driftSpread(pag2) < 0.1);

        record(30, 0); // too short for a baseline point
        pag2 = Robolectric.buildActivity(Pag2.class, new Intent().putExtra("scelta", "rec.txt")).setup().visible().get();
        // 30 samples give 15 points and no baseline, so the plotted value is the filtered one
        // scaled only by the gain: point 1 is sample 2 times 1.5.
        assertEquals(15, pag2.xSeries.getItemCount());
        pag2.button_gain_plus.performClick();
        assertEquals(1.5 * pag2.vector_low_high_pass_filtered[2], pag2.xSeries.getY(1), 1e-12);

        // The 50 Hz notch from Settings.txt comes without baseline removal, in the title and in
        // the trace, whose drift spread stays above 0.5 mV.
        pag2 = open("2 50 1 100", 0);
        assertEquals("rec.txt;  ECG - band: 0.1-40 Hz ~ 50 Hz", pag2.mRenderer.getChartTitle());
        assertEquals(SAMPLES / 2, pag2.xSeries.getItemCount());
        assertTrue(driftSpread(pag2) > 0.5);
    }

    @Test
    public void filterMenuRefiltersFromTheRawData() throws Exception {
        Pag2 pag2 = open(null, 0);
        double[] start = plotted(pag2);
        choose(pag2, R.id.filter7_2);
        assertEquals("rec.txt;  ECG - band: 0.1-25 Hz - baseline removed", pag2.mRenderer.getChartTitle());
        // Changing the band must change the trace, and going back to 40 Hz must give the first
        // trace exactly, so each choice filters the raw data afresh rather than the last result.
        assertNotEquals(start[300], plotted(pag2)[300], 1e-6);
        choose(pag2, R.id.filter9_2);
        assertEquals("rec.txt;  ECG - band: 0.1-40 Hz - baseline removed", pag2.mRenderer.getChartTitle());
        assertArrayEquals(start, plotted(pag2), 1e-12);

        choose(pag2, R.id.filter12_2);
        assertEquals("rec.txt;  ECG - band: 0.1-25 Hz - baseline removed ~ 50 Hz", pag2.mRenderer.getChartTitle());
        assertEquals(1, pag2.notch_MA);

        choose(pag2, R.id.filter1_2);
        assertEquals("rec.txt;  ECG - band: 0.1-150 Hz", pag2.mRenderer.getChartTitle());
        // The 0.1-150 Hz item plots the raw samples untouched, point k equal to vector[2k].
        for (int k = 0; k < SAMPLES / 2; k++) assertEquals(pag2.vector[2 * k], pag2.xSeries.getY(k), 1e-12);
        assertEquals(2, pag2.dataset.getSeries().length);
    }

    @Test
    public void gainScalesTheTraceFromHalfToFive() throws Exception {
        Pag2 pag2 = open(null, 0);
        double[] start = plotted(pag2);
        setMarkers(pag2, 600, 900);
        pag2.button_gain_plus.performClick();
        assertEquals("Gain: x1.5", pag2.tx_gain.getText().toString());
        assertEquals(1.5 * start[300], plotted(pag2)[300], 1e-12);
        assertEquals(0, pag2.point_12.getItemCount());
        assertEquals(View.VISIBLE, pag2.get_1.getVisibility());

        // Gain moves in steps of 0.5 between 0.5 and 5: seven more steps from 1.5 reach 5 and
        // disable plus, nine steps down reach 0.5 and disable minus.
        for (int i = 0; i < 7; i++) pag2.button_gain_plus.performClick();
        assertEquals(5, pag2.gain_x, 0);
        assertFalse(pag2.button_gain_plus.isEnabled());
        for (int i = 0; i < 9; i++) pag2.button_gain_minus.performClick();
        assertEquals(0.5, pag2.gain_x, 0);
        assertFalse(pag2.button_gain_minus.isEnabled());
        assertTrue(pag2.button_gain_plus.isEnabled());
        assertEquals(0.5 * start[300], plotted(pag2)[300], 1e-12);
    }

    @Test
    public void markersReadTimeAndAmplitude() throws Exception {
        Pag2 pag2 = open(null, 0);
        pag2.get_1.performClick();
        // Arming a marker turns pan and X zoom off, so the next tap is a click that picks a point,
        // and picking turns pan back on.
        assertFalse(pag2.mRenderer.isPanEnabled());
        assertFalse(pag2.mRenderer.isZoomXEnabled());
        tap(pag2, pointOf(pag2, 600));
        assertEquals(600, pag2.x_1, 0);
        assertTrue(pag2.mRenderer.isPanEnabled());
        assertEquals(View.GONE, pag2.get_1.getVisibility());

        pag2.get_2.performClick();
        tap(pag2, pointOf(pag2, 900));
        // Samples 600 and 900 are 300 apart, 500 ms at 600 Hz, and dY uses plotted points 300 and
        // 450.
        assertEquals(readout(500, pag2.xSeries.getY(450) - pag2.xSeries.getY(300)), pag2.edit_1.getText().toString());
        // Two markers give four items in point_12; after the failed pick at pixel (0, 0) below
        // only two remain, with marker 2 undone.
        assertEquals(4, pag2.point_12.getItemCount());

        pag2.get_2.performClick();
        tap(pag2, new float[] {0, 0});
        assertEquals("no point selected", pag2.edit_1.getText().toString());
        assertEquals(0, pag2.done_2);
        assertEquals(2, pag2.point_12.getItemCount());
    }

    @Test
    public void markersStepThreeSamplesWithinTheTrace() throws Exception {
        Pag2 pag2 = open(null, 0);
        setMarkers(pag2, 600, 900);
        pag2.p1right.performClick();
        pag2.p2left.performClick();
        // Each step moves a marker by 3 samples, here 600 to 603 and 900 to 897, so dX is 294
        // samples, 490 ms.
        assertEquals(603, pag2.x_1, 0);
        assertEquals(897, pag2.x_2, 0);
        // 603 is odd and not plotted, so y_1 comes from the full-rate filtered data minus
        // PQ_interp at that sample.
        double y603 = pag2.vector_low_high_pass_filtered[603] - pag2.PQ_interp[603];
        assertEquals(y603, pag2.y_1, 1e-12);
        assertEquals(readout(490, pag2.y_2 - y603), pag2.edit_1.getText().toString());

        setMarkers(pag2, 2, SAMPLES - 2);
        // A step past either end is not taken: 2 - 3 and 4798 + 3 fall outside samples 0 to 4799,
        // so both markers stay.
        pag2.p1left.performClick();
        pag2.p2right.performClick();
        assertEquals(2, pag2.x_1, 0);
        assertEquals(SAMPLES - 2, pag2.x_2, 0);
        pag2.p1right.performClick();
        pag2.p2left.performClick();
        assertEquals(5, pag2.x_1, 0);
        assertEquals(SAMPLES - 5, pag2.x_2, 0);
    }

    @Test
    public void clearDropsBothMarkers() throws Exception {
        Pag2 pag2 = open(null, 0);
        setMarkers(pag2, 600, 900);
        pag2.clear1.performClick();
        assertEquals(0, pag2.point_12.getItemCount());
        assertEquals(0, pag2.done_1 + pag2.done_2);
        assertEquals("", pag2.edit_1.getText().toString());
        assertEquals(View.VISIBLE, pag2.get_1.getVisibility());
        assertEquals(View.VISIBLE, pag2.get_2.getVisibility());
        assertEquals(View.GONE, pag2.p1left.getVisibility());
        assertEquals(View.GONE, pag2.p2right.getVisibility());
    }

    /** Big cells (0.2 s by 0.5 mV) are square on screen; labels are there only under 5 s. */
    static void assertSquareGrid(Pag2 pag2) {
        // A big cell is 120 samples wide (0.2 s at 600 Hz) and 0.5 mV high; cells are square when
        // height/width equals cellsY/cellsX, since each cell is then width/cellsX pixels both
        // ways.
        double cellsX = (pag2.mRenderer.getXAxisMax() - pag2.mRenderer.getXAxisMin()) / (FS * 0.2);
        double cellsY = (pag2.mRenderer.getYAxisMax() - pag2.mRenderer.getYAxisMin()) / 0.5;
        double width = pag2.layout_graph.getWidth(), height = pag2.layout_graph.getHeight();
        assertEquals(height / width, cellsY / cellsX, 1e-9);
    }

    @Test
    public void panAndZoomResquareTheGrid() throws Exception {
        Pag2 pag2 = open(null, 0);
        touch(pag2, MotionEvent.ACTION_DOWN, new float[] {200, 100});
        // A one-finger drag of 50 px to the left pans the view, and Pag2 must resquare the grid
        // after it.
        touch(pag2, MotionEvent.ACTION_MOVE, new float[] {150, 110});
        touch(pag2, MotionEvent.ACTION_UP, new float[] {150, 110});
        assertSquareGrid(pag2);
        assertTrue(pag2.mRenderer.getXTextLabels().isEmpty()); // 8 s were in view

        float[] a = {100, 100}, b = {200, 100}, far = {300, 100};
        touch(pag2, MotionEvent.ACTION_DOWN, a);
        // The second finger's down carries pointer index 1 in the action; the spacing then doubles
        // from 100 to 200 px, so GraphicalView scales each zoomable range by 0.5 about its centre.
        touch(pag2, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b);
        touch(pag2, MotionEvent.ACTION_MOVE, a, far);
        touch(pag2, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, far);
        touch(pag2, MotionEvent.ACTION_UP, a);
        assertSquareGrid(pag2);
        assertTrue(pag2.mRenderer.isShowCustomTextGrid());
        assertFalse(pag2.mRenderer.getXTextLabels().isEmpty()); // under 5 s were in view
        assertTrue(pag2.mRenderer.getYTextLabels().containsValue(String.format("%.1f", 0.5)));
    }

    @Test
    public void notchesAndMovingAveragesRemoveTheMainsTone() throws Exception {
        Pag2 pag2 = open("2 50 1 100", 50);
        // The settings' 50 Hz notch takes the tone below 0.001, while filter16_2 lets most of it
        // through.
        choose(pag2, R.id.filter10_2); // low-pass 100 Hz, which keeps 50 Hz
        assertTrue(amplitude(pag2) < 0.001);
        choose(pag2, R.id.filter16_2);
        assertTrue(amplitude(pag2) > 0.8);

        pag2 = open("2 60 1 100", 60);
        choose(pag2, R.id.filter10_2);
        assertTrue(amplitude(pag2) < 0.001);

        pag2 = open("2 00 1 100", 100); // the moving averages null the harmonics too
        choose(pag2, R.id.filter11_2);
        choose(pag2, R.id.filter12_2);
        // A bound of 1e-9 asks for an exact null, as a moving average over whole mains periods
        // would give: 12 samples at 600 Hz span one 50 Hz period and two of a 100 Hz tone, and 10
        // samples span one 60 Hz period and two at 120 Hz.
        assertTrue(amplitude(pag2) < 1e-9);
        pag2 = open("2 00 1 100", 120);
        choose(pag2, R.id.filter11_2);
        choose(pag2, R.id.filter13_2);
        assertTrue(amplitude(pag2) < 1e-9);
    }

    @Test
    public void lowAndHighPassesKeepTheirBandsAtUnitGain() throws Exception {
        Pag2 pag2 = open("2 00 1 100", 5);
        for (int item : new int[] {R.id.filter7_2, R.id.filter8_2, R.id.filter9_2, R.id.filter10_2, R.id.filter11_2, R.id.filter6_2}) {
            choose(pag2, item);
            assertEquals(1, amplitude(pag2), 0.02);
        }
        pag2 = open("2 00 1 100", 120);
        assertTrue(amplitude(pag2) < 0.01); // the 40 Hz low-pass at start
        pag2 = open("2 00 1 100", 0.2);
        choose(pag2, R.id.filter6_2);
        // filter6_2 keeps the 5 Hz tone yet cuts 0.2 Hz below 0.01, so its lower edge lies between
        // the two.
        assertTrue(amplitude(pag2) < 0.01);
    }
}
