// Stand-in for MPAndroidChart (chart renderer): the shared part of the chart's components (on/off, text style).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {
    private boolean enabled = true;
    private Typeface typeface;
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    public void setTypeface(Typeface typeface) { this.typeface = typeface; }
    public Typeface getTypeface() { return typeface; }

    /** Text size in dp. */
    public void setTextSize(float size) { this.textSize = size; }
    public float getTextSize() { return textSize; }

    public void setTextColor(int color) { this.textColor = color; }
    public int getTextColor() { return textColor; }
}
