// Stand-in for MPAndroidChart (chart renderer): a line chart view that keeps its LineData and draws it with its axes.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Every data set is scaled by the left axis here, so the right axis only draws labels; the library
 * instead places each set on the axis its dependency names, which is left by default.
 */
public class LineChart extends Chart implements LineDataProvider {
    private static final int FILL_ALPHA = 64;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private LineData data;
    private boolean drawGridBackground;
    private boolean dragEnabled = true;
    private boolean tracking;
    private final RectF content = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    /** Recomputes the axes from the data after it changed. */
    public void notifyDataSetChanged() {
        if (hasEntries()) {
            xAxis.calculate(data.getXMin(), data.getXMax());
            axisLeft.calculate(data.getYMin(), data.getYMax());
            axisRight.calculate(data.getYMin(), data.getYMax());
        }
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    /** With drag enabled, moving a finger over the chart keeps selecting the value under it. */
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }

    // This chart always shows the whole data range: it has no zoom to switch.
    public void setScaleEnabled(boolean enabled) { }

    public void setScaleXEnabled(boolean enabled) { }

    public void setScaleYEnabled(boolean enabled) { }

    public void setPinchZoom(boolean enabled) { }

    /** Selects the entry of data set dataSetIndex nearest to x and tells the listener. */
    public void highlightValue(float x, int dataSetIndex) {
        highlightValue(x, dataSetIndex, true);
    }

    /** Selects the entry of data set dataSetIndex nearest to x; tells the listener when callListener. */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        Entry e = null;
        if (data != null && dataSetIndex >= 0 && dataSetIndex < data.getDataSetCount()) {
            e = nearest(data.getDataSetByIndex(dataSetIndex), x);
        }
        highlight = e == null ? null : new Highlight(e.getX(), dataSetIndex);
        invalidate();
        if (callListener && selectionListener != null) {
            if (e == null) selectionListener.onNothingSelected();
            else selectionListener.onValueSelected(e, highlight);
        }
    }

    /** Ends the touch being followed: further moves select nothing until the next touch. */
    public void resetTracking() {
        tracking = false;
    }

    private boolean hasEntries() {
        return data != null && data.getXMin() <= data.getXMax();
    }

    private static Entry nearest(ILineDataSet set, float x) {
        Entry best = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) best = e;
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !hasEntries()) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                highlightTouch(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && dragEnabled) highlightTouch(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return true;
    }

    // Selects, over all data sets, the entry whose x lies nearest to the touched pixel column.
    private void highlightTouch(float pixelX) {
        float x = xAxis.mAxisMinimum + (pixelX - content.left) / content.width() * xAxis.getRange();
        int bestSet = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            Entry e = nearest(data.getDataSetByIndex(i), x);
            if (e != null && Math.abs(e.getX() - x) < bestDistance) {
                bestDistance = Math.abs(e.getX() - x);
                bestSet = i;
            }
        }
        highlightValue(x, bestSet, true);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float px(float x) {
        return content.left + (x - xAxis.mAxisMinimum) / xAxis.getRange() * content.width();
    }

    private float py(float y, AxisBase axis) {
        return content.bottom - (y - axis.mAxisMinimum) / axis.getRange() * content.height();
    }

    private void textStyle(ComponentBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setTypeface(component.getTypeface());
        paint.setTextSize(dp(component.getTextSize()));
        paint.setColor(component.getTextColor());
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled()) return 0;
        textStyle(axis);
        float width = 0;
        for (float v : axis.mEntries) width = Math.max(width, paint.measureText(axis.getValueFormatter().getAxisLabel(v, axis)));
        return width + dp(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(null);
            paint.setTextSize(dp(12));
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        textStyle(xAxis);
        float xLabelHeight = xAxis.isEnabled() ? paint.getFontSpacing() + dp(4) : 0;
        float legendHeight = legend.isEnabled() ? dp(24) : 0;
        content.set(extraOffsets.left + labelWidth(axisLeft), extraOffsets.top + dp(6),
                getWidth() - extraOffsets.right - labelWidth(axisRight),
                getHeight() - extraOffsets.bottom - xLabelHeight - legendHeight);

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawXAxis(canvas);
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);

        int save = canvas.save();
        canvas.clipRect(content);
        for (int i = 0; i < data.getDataSetCount(); i++) drawDataSet(canvas, (LineDataSet) data.getDataSetByIndex(i));
        canvas.restoreToCount(save);

        if (highlight != null && highlight.getDataSetIndex() < data.getDataSetCount()) {
            LineDataSet set = (LineDataSet) data.getDataSetByIndex(highlight.getDataSetIndex());
            Entry e = nearest(set, highlight.getX());
            if (e != null) {
                float x = px(e.getX());
                float y = py(axisLeft.mAxisMinimum + (e.getY() - axisLeft.mAxisMinimum) * phaseY, axisLeft);
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(null);
                paint.setStrokeWidth(dp(1));
                paint.setColor(set.getHighLightColor());
                // Only the vertical highlight line is drawn here, while the library by default
                // also draws a horizontal one through the selected value.
                canvas.drawLine(x, content.top, x, content.bottom, paint);
                if (marker != null) {
                    marker.refreshContent(e, highlight);
                    marker.draw(canvas, x, y);
                }
            }
        }
        if (legend.isEnabled()) drawLegend(canvas);
    }

    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled()) return;
        for (float v : xAxis.mEntries) {
            float x = px(v);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(0.5f));
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            textStyle(xAxis);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(xAxis.getValueFormatter().getAxisLabel(v, xAxis), x, content.bottom + dp(4) + paint.getTextSize(), paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(xAxis.getAxisLineColor());
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) return;
        float edge = left ? content.left : content.right;
        for (float v : axis.mEntries) {
            float y = py(v, axis);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(0.5f));
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            textStyle(axis);
            paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            canvas.drawText(axis.getValueFormatter().getAxisLabel(v, axis), left ? edge - dp(4) : edge + dp(4),
                    y + paint.getTextSize() / 3, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(axis.getAxisLineColor());
        canvas.drawLine(edge, content.top, edge, content.bottom, paint);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        int count = set.getEntryCount();
        if (count == 0) return;
        int last = (int) Math.ceil((count - 1) * phaseX);
        float[] xs = new float[last + 1];
        float[] ys = new float[last + 1];
        for (int i = 0; i <= last; i++) {
            Entry e = set.getEntryForIndex(i);
            xs[i] = px(e.getX());
            ys[i] = py(axisLeft.mAxisMinimum + (e.getY() - axisLeft.mAxisMinimum) * phaseY, axisLeft);
        }
        path.reset();
        path.moveTo(xs[0], ys[0]);
        float k = set.getCubicIntensity();
        for (int i = 1; i <= last; i++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                // Control points follow the slope through the neighbours of each segment's ends.
                int before = Math.max(i - 2, 0);
                int after = Math.min(i + 1, last);
                path.cubicTo(xs[i - 1] + (xs[i] - xs[before]) * k, ys[i - 1] + (ys[i] - ys[before]) * k,
                        xs[i] - (xs[after] - xs[i - 1]) * k, ys[i] - (ys[after] - ys[i - 1]) * k, xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        paint.setPathEffect(null);
        if (set.isDrawFilledEnabled()) {
            float fillY = set.getFillFormatter() != null
                    ? set.getFillFormatter().getFillLinePosition(set, this) : axisLeft.mAxisMinimum;
            Path fill = new Path(path);
            fill.lineTo(xs[last], py(fillY, axisLeft));
            fill.lineTo(xs[0], py(fillY, axisLeft));
            fill.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getFillColor());
            // The fill alpha is fixed here, whereas the library lets each data set choose it with
            // setFillAlpha.
            paint.setAlpha(FILL_ALPHA);
            canvas.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(set.getLineWidth()));
        paint.setColor(set.getColor());
        canvas.drawPath(path, paint);

        if (set.getCircleRadius() > 0) {
            // With the hole on, this stub strokes a ring whose middle shows the chart behind it,
            // while the library fills the circle and paints a separate hole colour, white by
            // default, inside it.
            paint.setStyle(set.isDrawCircleHoleEnabled() ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(dp(1));
            paint.setColor(set.getCircleColor());
            for (int i = 0; i <= last; i++) canvas.drawCircle(xs[i], ys[i], dp(set.getCircleRadius()), paint);
        }
        if (set.isDrawValuesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(null);
            paint.setTextSize(dp(set.getValueTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(set.getColor());
            for (int i = 0; i <= last; i++) {
                float y = set.getEntryForIndex(i).getY();
                // Values are formatted with the left axis formatter here, whereas the library uses
                // each data set's own value formatter.
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(y, axisLeft), xs[i], ys[i] - dp(5), paint);
            }
        }
    }

    // One line per data set at the bottom: its form (a short line) and its label.
    private void drawLegend(Canvas canvas) {
        float x = extraOffsets.left;
        float y = getHeight() - extraOffsets.bottom - dp(12);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = (LineDataSet) data.getDataSetByIndex(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getFormLineWidth()));
            paint.setPathEffect(set.getFormLineDashEffect());
            paint.setColor(set.getColor());
            canvas.drawLine(x, y, x + dp(set.getFormSize()), y, paint);
            x += dp(set.getFormSize()) + dp(4);
            textStyle(legend);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(set.getLabel(), x, y + paint.getTextSize() / 3, paint);
            x += paint.measureText(set.getLabel()) + dp(12);
        }
        paint.setPathEffect(null);
    }
}
