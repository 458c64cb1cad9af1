/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine.tools;

/** Told after a pinch has scaled the chart's axis ranges. */
public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
