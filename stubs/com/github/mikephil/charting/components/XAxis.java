// Stand-in for MPAndroidChart (chart renderer): the horizontal axis, labelled below the plot.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private float spaceMin;

    /** Room left below the smallest x value, in axis units, when no minimum is set. */
    public void setSpaceMin(float space) { spaceMin = space; }

    @Override
    public void calculate(float dataMin, float dataMax) {
        super.calculate(dataMin - spaceMin, dataMax);
    }
}
