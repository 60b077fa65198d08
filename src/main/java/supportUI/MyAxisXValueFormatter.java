/*
 * Labels chart x-axis positions as distance along a ride, in km or, for users not on km, in miles,
 * with a comma as the decimal mark.
 */
package supportUI;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

import entities.Ride;
import entities.User;

import it.syneno.MyApplication;

import java.text.DecimalFormat;

import tools.manager.SessionManager;

//Value Formatter to format the xValue on Chart
public class MyAxisXValueFormatter extends ValueFormatter {
    private final DecimalFormat mFormat = new DecimalFormat("###,###,###,##0");
    private Ride ride;

    public MyAxisXValueFormatter(Ride ride) {
        this.ride = ride;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axisBase) {
        // The label at the axis minimum is left empty.
        if (value == axisBase.mAxisMinimum)
            return "";
        // For example, a 20 km ride on an axis with maximum 100 puts value 50 at 10 km, so the
        // label reads "10,0km".
        double km = determineKm(value, axisBase);
        String s = String.format("%.1fkm", km).replace(".", ",");
        User currentUser = SessionManager.getInstance(MyApplication.getContext()).currentUser;
        if (currentUser == null) {
            return s;
        }
        if (currentUser.getUnitOfMeasurement() == User.UnitOfMeasurement.km)
            return s;
        else {
            // 10 km / 1.609 is about 6.2, shown as "6,2mi".
            double miles = km / 1.609;
            return String.format("%.1fmi", miles).replace(".", ",");
        }
    }

    private double determineKm(float valueOfX, AxisBase axisBase) {
        ride.getLenght();
        int numberOfXValues = axisBase.mEntries.length;
        float[] mEntries = axisBase.mEntries;
        int i = 0;
        for (float f : mEntries) {
            if (valueOfX == f)
                break;
            i++;
        }
        // Scales linearly, treating the axis maximum as the full ride length.
        return (valueOfX * ride.getLenght() / axisBase.mAxisMaximum);
    }
}
