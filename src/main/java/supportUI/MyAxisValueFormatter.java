/*
 * Formats chart axis values as whole meters, and for the axis labels switches to feet when the
 * session user does not use km.
 */
package supportUI;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import entities.User;

import it.syneno.MyApplication;

import java.text.DecimalFormat;

import tools.manager.SessionManager;

//Value Formatter to format the yValue on Chart
public class MyAxisValueFormatter extends ValueFormatter {
    /**
     * Shows no decimals, with grouping every three digits.
     */
    private final DecimalFormat mFormat = new DecimalFormat("###,###,###,##0");

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return mFormat.format(value) + "m";
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        User currentUser = SessionManager.getInstance(MyApplication.getContext()).currentUser;
        // With no logged-in user the label is left blank.
        if (currentUser == null) {
            return "";
        }
        if (currentUser.getUnitOfMeasurement() == User.UnitOfMeasurement.km)
            return mFormat.format(value) + "m";
        else {
            // 100 m × 3.281 gives 328.1, which prints as "328ft".
            double feet = value * 3.281;
            return mFormat.format(feet) + "ft";
        }
    }
}
