// Stand-in for MPAndroidChart (chart renderer): an axis with its range, label values and style.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    /** The axis range, set by the caller or computed from the data. */
    public float mAxisMinimum, mAxisMaximum;
    /** The values that get a label. */
    public float[] mEntries = new float[0];

    private boolean customMinimum, customMaximum;
    private int labelCount = 6;
    private boolean forceLabels;
    private ValueFormatter valueFormatter = new ValueFormatter();
    private int axisLineColor = Color.GRAY;
    private boolean drawGridLines = true;

    public void setAxisMinimum(float min) { customMinimum = true; mAxisMinimum = min; }
    public void setAxisMaximum(float max) { customMaximum = true; mAxisMaximum = max; }
    public float getAxisMinimum() { return mAxisMinimum; }

    /** count labels; with force they are spread evenly from minimum to maximum, else on round steps. */
    public void setLabelCount(int count, boolean force) { labelCount = count; forceLabels = force; }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setAxisLineColor(int color) { axisLineColor = color; }
    public int getAxisLineColor() { return axisLineColor; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    /** Sets the range from the data where the caller set none, then the label values. */
    public void calculate(float dataMin, float dataMax) {
        if (!customMinimum) mAxisMinimum = dataMin;
        if (!customMaximum) mAxisMaximum = dataMax;
        if (mAxisMaximum == mAxisMinimum) {
            mAxisMaximum += 1f;
            mAxisMinimum -= 1f;
        }
        float range = mAxisMaximum - mAxisMinimum;
        int n = Math.max(labelCount, 2);
        if (forceLabels) {
            mEntries = new float[n];
            for (int i = 0; i < n; i++) mEntries[i] = mAxisMinimum + range * i / (n - 1);
        } else {
            double raw = range / (n - 1);
            double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
            double r = raw / magnitude;
            double step = (r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10) * magnitude;
            double first = Math.ceil(mAxisMinimum / step) * step;
            int count = (int) Math.floor((mAxisMaximum - first) / step + 1e-6) + 1;
            mEntries = new float[Math.max(count, 0)];
            for (int i = 0; i < mEntries.length; i++) mEntries[i] = (float) (first + i * step);
        }
    }

    public float getRange() { return mAxisMaximum - mAxisMinimum; }
}
