// Stand-in for MPAndroidChart (chart renderer): a vertical axis (left or right), labelled outside the plot.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    private float spaceTop = 10f;

    public void setPosition(YAxisLabelPosition position) { this.position = position; }

    /** Room above the largest value, in percent of the data range, when no maximum is set. */
    public void setSpaceTop(float percent) { spaceTop = percent; }

    @Override
    public void calculate(float dataMin, float dataMax) {
        super.calculate(dataMin, dataMax + (dataMax - dataMin) * spaceTop / 100f);
    }
}
