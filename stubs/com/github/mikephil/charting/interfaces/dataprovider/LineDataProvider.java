// Stand-in for MPAndroidChart (chart renderer): the line chart as handed to a fill formatter.
package com.github.mikephil.charting.interfaces.dataprovider;

public interface LineDataProvider {
}
