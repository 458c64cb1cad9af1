/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine.model;

/** The data point that a touch picked. */
public class SeriesSelection {
    private final double xValue, value;

    public SeriesSelection(double xValue, double value) {
        this.xValue = xValue;
        this.value = value;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
