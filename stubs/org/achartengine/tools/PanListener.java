/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine.tools;

/** Told after a drag has moved the chart's axis ranges. */
public interface PanListener {
    void panApplied();
}
