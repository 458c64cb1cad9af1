/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine.chart;

/** How the points of a series are marked. */
public enum PointStyle {
    CIRCLE
}
