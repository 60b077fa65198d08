/*
 * Holds a ride filter (all, last week, last month or a custom range) and derives a display label
 * and ride statistics from it. The first statistic call loads the matching rides from the
 * session's database for the selected device and current user, then caches them. Changing the
 * start or end time clears the cache, so the next call reloads. Totals are returned as text, with
 * distance in km or miles according to the user's unit setting.
 */
package tools;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import entities.Ride;
import entities.User;

import it.syneno.MyApplication;
import it.syneno.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import tools.manager.SessionManager;

public class FilterRide implements Serializable {
    public enum Type {
        all,
        lastWeek,
        lastMonth,
        range
    }
    Type type = Type.all;
    ArrayList<Ride> rides;
    /**
     * Used only by range, as millisecond bounds that may arrive in either order.
     */
    long startTime;
    long endTime;

    public FilterRide(Type type) {
        this.type = type;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // Clearing the cache forces the next getter to query again with the new bound.
        rides = null;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        rides = null;
    }
    public String getLabelTime(){
        String m_filtro="";
        switch (type) {
            case all:
                m_filtro = MyApplication.getContext().getResources().getString(R.string.All);
                break;
            case lastWeek:
                m_filtro = MyApplication.getContext().getResources().getString(R.string.Last_week);
                break;
            case lastMonth:
                m_filtro = MyApplication.getContext().getResources().getString(R.string.Last_month);
                break;
            case range:
                // Range labels read the picker's days in UTC, as dd/MM/yyyy.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(startTime);
                String date1 = DateFormat.format("dd/MM/yyyy", cal).toString();
                cal.setTimeInMillis(endTime);
                String date2 = DateFormat.format("dd/MM/yyyy", cal).toString();
                m_filtro = MyApplication.getContext().getResources().getString(R.string.Stats_range_time, date1, date2);
                break;
        }
        return m_filtro;
    }
    private void loadRides(){
        // Builds the time window from the type, relative to now, then fills a fresh list with the
        // query result.
        rides = new ArrayList<>();
        long g_startTime=0, g_endTime=0;
        Calendar cal = Calendar.getInstance();
        switch (type) {
            case all:
                // Sets the year field itself to -20, placing the start far before the present.
                cal.set(Calendar.YEAR, -20);
                g_startTime = cal.getTimeInMillis();
                g_endTime = System.currentTimeMillis();
                break;
            case lastWeek:
                cal.add(Calendar.DAY_OF_YEAR, -7);
                g_startTime = cal.getTimeInMillis();
                g_endTime = System.currentTimeMillis();
                break;
            case lastMonth:
                cal.add(Calendar.MONTH, -1);
                g_startTime = cal.getTimeInMillis();
                g_endTime = System.currentTimeMillis();
                break;
            case range:
                // Min and max accept the bounds in either order. If the later bound falls today,
                // its hour becomes 23 while minutes and seconds are kept, so rides later today are
                // included.
                g_startTime = Math.min(startTime, endTime);
                g_endTime = Math.max(startTime, endTime);
                if (DateUtils.isToday(g_endTime)){
                    cal.setTimeInMillis(g_endTime);
                    cal.set(Calendar.HOUR_OF_DAY,23);
                    g_endTime = cal.getTimeInMillis();
                }
                break;
        }
        SessionManager session = SessionManager.getInstance(MyApplication.getContext());
        // Needs a selected device and a current user in the session. The DAO call applies the two
        // times to the query.
        rides.addAll(session.db.rideDao().getFilterRide(session.selectedTechAir.getSerialNumber(), session.currentUser.getUid(), g_startTime, g_endTime));
    }
    public ArrayList<Ride> getFilteredRide(){
        if (rides == null) loadRides();
        return rides;
    }
    public String getTotalDistance() {
        if (rides == null) loadRides();
        double lunghezza = 0;
        for (Ride ride : rides) {
            lunghezza += ride.getLenght();
        }

        String title = (int)lunghezza+" km";
        // Used for km users and when no user is set: two decimals, with the point turned into a
        // comma, so 12.345 gives "12,35km". Other units divide by 1.609 and show one decimal, so
        // 16.09 gives "10.0 mi".
        String title_miles = String.format("%.2fkm", lunghezza).replace(".", ",");
        User currentUser = SessionManager.getInstance(MyApplication.getContext()).currentUser;
        if(currentUser==null)return title_miles;

        if (currentUser.getUnitOfMeasurement() == User.UnitOfMeasurement.km) {
            return title_miles;
        } else {
            return String.format("%.1f mi", lunghezza / 1.609);
        }
    }
    public String getTotalTime() {
        if (rides == null) loadRides();
        long tempo = 0;
        for (Ride ride : rides) {
            // Wall-clock span of each ride, from its start to its last timestamp.
            tempo += ride.getTimeLast() - ride.getTimeStart();
        }
        // Splits the total into hours, leftover minutes and leftover seconds. Zero parts are
        // omitted and each number is space-padded to two places, so 3,723,000 ms gives " 1h  2m
        // 3s". No rides, or a total under one second, gives an empty string.
        long HH = TimeUnit.MILLISECONDS.toHours(tempo);
        long mm = TimeUnit.MILLISECONDS.toMinutes(tempo) % TimeUnit.HOURS.toMinutes(1);
        long ss = TimeUnit.MILLISECONDS.toSeconds(tempo) % TimeUnit.MINUTES.toSeconds(1);
        String title = "";
        if (HH > 0) {
            title += String.format("%2dh ", HH);
        }
        if (mm > 0) {
            title += String.format("%2dm ", mm);
        }
        if (ss > 0) {
            title += String.format("%2ds", ss);
        }
        return title;
    }

    public String getTotalActualTime() {
        if (rides == null) loadRides();
        long actualRidingTimeInterval = 0;
        for (Ride ride : rides) {
            // The cast truncates each running sum to a long, so any fraction in the riding-time
            // value is dropped step by step.
            actualRidingTimeInterval = (long) (actualRidingTimeInterval + ride.getActualRidingTimeValue());
        }
        // Formatted the same way as getTotalTime.
        long HH = TimeUnit.MILLISECONDS.toHours(actualRidingTimeInterval);
        long mm = TimeUnit.MILLISECONDS.toMinutes(actualRidingTimeInterval) % TimeUnit.HOURS.toMinutes(1);
        long ss = TimeUnit.MILLISECONDS.toSeconds(actualRidingTimeInterval) % TimeUnit.MINUTES.toSeconds(1);
        String title = "";
        if (HH > 0) {
            title += String.format("%2dh ", HH);
        }
        if (mm > 0) {
            title += String.format("%2dm ", mm);
        }
        if (ss > 0) {
            title += String.format("%2ds", ss);
        }
        return title;
    }
    public Ride getLongestRide() {
        if (rides == null) loadRides();
        // Starts from a fresh Ride, which is what is returned when there are no rides. The >= test
        // lets a later ride replace an earlier one of equal length.
        Ride ride = new Ride();
        for (Ride longestRide : rides) {
            if (longestRide.getLenght() >= ride.getLenght()) {
                ride = longestRide;
            }
        }
        return ride;
    }
}
