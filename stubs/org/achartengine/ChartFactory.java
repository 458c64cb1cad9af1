/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Makes chart views. */
public class ChartFactory {

    /** A chart that draws each series of the dataset as a line, in its renderer's colour. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
