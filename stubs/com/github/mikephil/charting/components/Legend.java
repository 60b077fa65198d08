// Stand-in for MPAndroidChart (chart renderer): the legend; when enabled the chart draws each data set's form and label.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
