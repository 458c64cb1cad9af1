/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * How a whole chart is drawn: colours, titles, text sizes, the visible axis ranges, the custom
 * grid labels, and which touch gestures (pan, zoom) act on it.
 */
public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
    private int marginsColor = Color.BLACK, xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY, gridColor = Color.GRAY;
    private String chartTitle = "", xTitle = "", yTitle = "";
    private boolean zoomButtonsVisible, panEnabled = true, zoomXEnabled = true, zoomYEnabled = true;
    private boolean clickEnabled, showLegend = true, showCustomTextGrid;
    private int xLabels = 5, yLabels = 5;
    private float yLabelsAngle, labelsTextSize = 10, axisTitleTextSize = 12, chartTitleTextSize = 15;
    /**
     * Each limit starts at 0 in this stub, unlike AChartEngine, where an unset limit holds a
     * marker value and the chart fits that limit to the data.
     */
    private double xAxisMin, xAxisMax, yAxisMin, yAxisMax;
    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final Map<Double, String> yTextLabels = new TreeMap<Double, String>();

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
        seriesRenderers.add(index, renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    /** Only scale 0 is drawn. */
    public void setYLabelsColor(int scale, int color) {
        // Any scale other than 0 is silently dropped in this stub, unlike AChartEngine, which
        // keeps a separate Y label colour for each scale the renderer was built with.
        if (scale == 0) yLabelsColor = color;
    }

    public int getYLabelsColor() {
        return yLabelsColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setYTitle(String title) {
        yTitle = title;
    }

    public String getYTitle() {
        return yTitle;
    }

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    public void setXLabels(int count) {
        xLabels = count;
    }

    public void setYLabels(int count) {
        yLabels = count;
    }

    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public boolean isPanEnabled() {
        return panEnabled;
    }

    public void setZoomEnabled(boolean x, boolean y) {
        zoomXEnabled = x;
        zoomYEnabled = y;
    }

    public boolean isZoomXEnabled() {
        return zoomXEnabled;
    }

    public boolean isZoomYEnabled() {
        return zoomYEnabled;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setYLabelsAngle(float angle) {
        yLabelsAngle = angle;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    /** A custom x label: with the custom text grid shown, each one also draws a grid line. */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public void clearXTextLabels() {
        xTextLabels.clear();
    }

    public Map<Double, String> getXTextLabels() {
        return xTextLabels;
    }

    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public void clearYTextLabels() {
        yTextLabels.clear();
    }

    public Map<Double, String> getYTextLabels() {
        return yTextLabels;
    }

    public void setShowCustomTextGrid(boolean show) {
        showCustomTextGrid = show;
    }

    public boolean isShowCustomTextGrid() {
        return showCustomTextGrid;
    }
}
