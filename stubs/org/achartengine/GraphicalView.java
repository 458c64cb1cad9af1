/*
 * Stand-in for AChartEngine (org.achartengine), which the registries here do not serve: only the
 * members that Pag2 calls, written from those calls.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * A line chart: the renderer's axis ranges are mapped onto the plot area. A one-finger drag pans
 * and a two-finger pinch zooms, where the renderer allows it; with both off, a tap is a click.
 */
public class GraphicalView extends View {
    /** How near to a point, in pixels, a touch must land to pick it. */
    private static final double PICK_RADIUS = 30;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final List<PanListener> panListeners = new ArrayList<PanListener>();
    private final List<ZoomListener> zoomListeners = new ArrayList<ZoomListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX, touchY, oldX, oldY, oldDistance;
    private boolean anchored;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    /** The stand-in has no zoom buttons: the listener is told of pinch zooms. */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        // Both flags are ignored here, so the listener is added even when onPinch is false, unlike
        // AChartEngine, which adds it to pinch handling only when onPinch is true and to the zoom
        // buttons only when onButtons is.
        zoomListeners.add(listener);
    }

    /** The point of any series nearest to the last touch, or null where none is that near. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        SeriesSelection nearest = null;
        double best = PICK_RADIUS;
        RectF area = plotArea();
        for (XYSeries series : dataset.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                float[] point = toScreenPoint(area, series.getX(i), series.getY(i));
                double distance = Math.hypot(point[0] - touchX, point[1] - touchY);
                if (distance <= best) {
                    best = distance;
                    nearest = new SeriesSelection(series.getX(i), series.getY(i));
                }
            }
        }
        return nearest;
    }

    /** Where the data point (x, y) falls on the view, in pixels. */
    public float[] toScreenPoint(double x, double y) {
        return toScreenPoint(plotArea(), x, y);
    }

    private float[] toScreenPoint(RectF area, double x, double y) {
        return new float[] {
            (float) (area.left + (x - renderer.getXAxisMin()) * area.width() / (renderer.getXAxisMax() - renderer.getXAxisMin())),
            (float) (area.bottom - (y - renderer.getYAxisMin()) * area.height() / (renderer.getYAxisMax() - renderer.getYAxisMin()))};
    }

    private RectF plotArea() {
        float labels = renderer.getLabelsTextSize(), title = renderer.getAxisTitleTextSize();
        return new RectF(2 * labels + title, 2 * renderer.getChartTitleTextSize(), getWidth() - labels,
                getHeight() - 2 * labels - title);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF area = plotArea();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(renderer.getMarginsColor());
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(renderer.getChartTitleTextSize());
        canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, renderer.getChartTitleTextSize(), paint);
        paint.setTextSize(renderer.getAxisTitleTextSize());
        canvas.drawText(renderer.getXTitle(), area.centerX(), getHeight() - paint.descent(), paint);
        canvas.save();
        canvas.rotate(-90, renderer.getAxisTitleTextSize(), area.centerY());
        canvas.drawText(renderer.getYTitle(), renderer.getAxisTitleTextSize(), area.centerY(), paint);
        canvas.restore();

        if (renderer.isShowCustomTextGrid()) {
            paint.setTextSize(renderer.getLabelsTextSize());
            paint.setStrokeWidth(1);
            for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
                float x = toScreenPoint(area, label.getKey(), 0)[0];
                if (x < area.left || x > area.right) continue;
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(x, area.top, x, area.bottom, paint);
                paint.setColor(renderer.getXLabelsColor());
                canvas.drawText(label.getValue(), x, area.bottom + 1.5f * renderer.getLabelsTextSize(), paint);
            }
            paint.setTextAlign(Paint.Align.RIGHT);
            for (Map.Entry<Double, String> label : renderer.getYTextLabels().entrySet()) {
                float y = toScreenPoint(area, 0, label.getKey())[1];
                if (y < area.top || y > area.bottom) continue;
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(area.left, y, area.right, y, paint);
                paint.setColor(renderer.getYLabelsColor());
                canvas.drawText(label.getValue(), area.left - 2, y, paint);
            }
        }

        canvas.save();
        canvas.clipRect(area);
        XYSeries[] series = dataset.getSeries();
        for (int s = 0; s < series.length; s++) {
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            paint.setColor(seriesRenderer.getColor());
            paint.setStrokeWidth(seriesRenderer.getLineWidth());
            paint.setStyle(seriesRenderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            float[] last = null;
            for (int i = 0; i < series[s].getItemCount(); i++) {
                float[] point = toScreenPoint(area, series[s].getX(i), series[s].getY(i));
                if (last != null) canvas.drawLine(last[0], last[1], point[0], point[1], paint);
                if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
                    canvas.drawCircle(point[0], point[1], seriesRenderer.getLineWidth(), paint);
                }
                last = point;
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        boolean zoom = renderer.isZoomXEnabled() || renderer.isZoomYEnabled();
        if (!renderer.isPanEnabled() && !zoom) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && anchored) {
            if (event.getPointerCount() == 1 && renderer.isPanEnabled()) {
                RectF area = plotArea();
                double dx = (oldX - event.getX()) * (renderer.getXAxisMax() - renderer.getXAxisMin()) / area.width();
                double dy = (event.getY() - oldY) * (renderer.getYAxisMax() - renderer.getYAxisMin()) / area.height();
                renderer.setXAxisMin(renderer.getXAxisMin() + dx);
                renderer.setXAxisMax(renderer.getXAxisMax() + dx);
                renderer.setYAxisMin(renderer.getYAxisMin() + dy);
                renderer.setYAxisMax(renderer.getYAxisMax() + dy);
                for (PanListener listener : panListeners) listener.panApplied();
            } else if (event.getPointerCount() == 2 && zoom && spacing(event) > 0) {
                // Fingers moving apart shrink the ranges about their centre: the chart zooms in.
                double scale = oldDistance / spacing(event);
                if (renderer.isZoomXEnabled()) {
                    double centre = (renderer.getXAxisMin() + renderer.getXAxisMax()) / 2;
                    double half = (renderer.getXAxisMax() - renderer.getXAxisMin()) / 2 * scale;
                    renderer.setXAxisMin(centre - half);
                    renderer.setXAxisMax(centre + half);
                }
                if (renderer.isZoomYEnabled()) {
                    double centre = (renderer.getYAxisMin() + renderer.getYAxisMax()) / 2;
                    double half = (renderer.getYAxisMax() - renderer.getYAxisMin()) / 2 * scale;
                    renderer.setYAxisMin(centre - half);
                    renderer.setYAxisMax(centre + half);
                }
                for (ZoomListener listener : zoomListeners) listener.zoomApplied(new ZoomEvent());
            }
            invalidate();
        }
        anchored = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_POINTER_DOWN;
        oldX = event.getX();
        oldY = event.getY();
        oldDistance = spacing(event);
        return true;
    }

    private static float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0;
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
