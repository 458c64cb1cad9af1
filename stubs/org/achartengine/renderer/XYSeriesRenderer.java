/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/** How one series is drawn. */
public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private boolean displayChartValues;
    private float lineWidth = 1;
    private PointStyle pointStyle;
    private boolean fillPoints;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }
}
