// Stand-in for MPAndroidChart (chart renderer): the chart's description (no text is ever set, so nothing is drawn).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
