/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series of a chart, in drawing order; series i is drawn with series renderer i. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public synchronized void addSeries(int index, XYSeries xySeries) {
        series.add(index, xySeries);
    }

    public synchronized void clear() {
        series.clear();
    }

    public synchronized XYSeries[] getSeries() {
        return series.toArray(new XYSeries[0]);
    }
}
