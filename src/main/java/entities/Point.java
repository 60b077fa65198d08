/*
 * Stores one sample of a recorded ride: position, timestamp, speed, roll, altitude, elevation,
 * accelerometer and gyroscope axes and tilt, mapped to and from JSON by Jackson. Speed is treated
 * as km/h and altitude and elevation as metres, and the getters convert to mph or feet when the
 * unit is not km. Serializing needs a filter provider that knows the "pointFilter" id, and the
 * index and distance from start are kept out of JSON. Through PointHolder it supplies roll, speed,
 * position and timestamp to the polyline support code.
 */
package entities;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import it.syneno.MyApplication;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import supportUI.PolylineSupport;

import tools.manager.SessionManager;

@JsonFilter("pointFilter")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Point implements PolylineSupport.PointHolder, Serializable {
    /**
     * Kept out of JSON; only set and read through its accessors.
     */
    @JsonIgnore
    private int index;
    @JsonProperty("latitude")
    private double latitude;
    @JsonProperty("longitude")
    private double longitude;
    /**
     * Boxed, but getTimestamp unboxes it, so a point with no timestamp throws NullPointerException
     * there.
     */
    @JsonProperty("timestamp")
    private Long timestamp;
    @JsonProperty("speed")
    private int speed;
    @JsonProperty("roll")
    private int roll;
    /**
     * Double.MIN_VALUE, the smallest positive double, marks "no reading"; the string getters show
     * "--" for it.
     */
    @JsonProperty("altitude")
    private double altitude = Double.MIN_VALUE;

    @JsonProperty("elevation")
    private double elevation = Double.MIN_VALUE;

    /**
     * Sensor axes stay 0 when the JSON lacks them.
     */
    @JsonProperty("axl_x")
    private float axl_x = 0;
    @JsonProperty("axl_y")
    private float axl_y = 0;
    @JsonProperty("axl_z")
    private float axl_z = 0;
    @JsonProperty("gyro_x")
    private float gyro_x = 0;
    @JsonProperty("gyro_y")
    private float gyro_y = 0;
    @JsonProperty("gyro_z")
    private float gyro_z = 0;
    @JsonProperty("tilting")
    private int tilting = 0;

    /**
     * Kept out of JSON, like index; filled only through setDistanceFromStart.
     */
    @JsonIgnore
    private double distanceFromStart;

    public Point()  {
    }

    @Override
    public int getRoll() {
        return roll;
    }

    @Override
    public int getSpeed() {
        return speed;
    }
    /**
     * Sorts the speed into bucket 0 to 3 against the upper limits for the chosen unit, with each
     * limit inclusive. A speed equal to the urban limit is 0, just above it is 1, and anything
     * above the main limit is 3. In miles mode the speed is converted to mph before comparing.
     */
    public int getSpeedRange(int unitOfMeasurement)
    {
        int highRangeUrban = Ride.RangeKm.urban;
        int highRangeSecondary = Ride.RangeKm.secondary;
        int highRangeMain = Ride.RangeKm.main;

        if(unitOfMeasurement == User.UnitOfMeasurement.miles)
        {
            highRangeUrban = Ride.RangeMiles.urban;
            highRangeSecondary = Ride.RangeMiles.secondary;
            highRangeMain = Ride.RangeMiles.main;
        }

        double speedMeasured = getSpeed(unitOfMeasurement);
        int speedType = 0;
        if(speedMeasured<=highRangeUrban)
        {
            speedType = 0;
        }
        else if(speedMeasured<=highRangeSecondary)
        {
            speedType = 1;
        }
        else if(speedMeasured<=highRangeMain)
        {
            speedType = 2;
        }
        else
        {
            speedType = 3;
        }
        return speedType;
    }
    /**
     * Km mode prints the stored integer. Otherwise it divides by 1.609 and rounds to one decimal,
     * so 100 becomes "62.2 mph". String.format uses the default locale, so the decimal separator
     * may be a comma.
     */
    public String getSpeedWithUnitOfMeasurement(int unitOfMeasurement)
    {
        if(unitOfMeasurement == User.UnitOfMeasurement.km)
        {
            return  this.speed+" km/h";
        }
        return String.format("%.1f mph",this.speed/1.609);
    }

    /**
     * Any unit other than km is treated as miles.
     */
    public double getSpeed(int unitOfMeasurement)
    {
        if(unitOfMeasurement == User.UnitOfMeasurement.km)
        {
            return this.speed;
        }
        return this.speed/1.609;
    }
    public double getAltitude()
    {
        return this.altitude;
    }

    /**
     * Measures from lastPoint's timestamp when isFirst, otherwise from initialTime, and ends at
     * this point's timestamp, or at finalTime when isLast. lastPoint and its timestamp must be
     * present even when isFirst is false, since they are read first. Example: 3,725,000 ms gives "
     * 1h  2m  5s". Zero parts are left out, and a gap under one second or a negative gap gives
     * "0s".
     */
    public String getTimeFromOtherPoint(Point lastPoint, long initialTime,long finalTime, boolean isFirst,boolean isLast)
    {
        long tStart = lastPoint.getTimestamp();
        long tEnd = getTimestamp();
        if(!isLast)
        {
            tEnd = getTimestamp();
        }
        else
        {
            tEnd = finalTime;
        }
        if(isFirst)
        {
            tStart = lastPoint.getTimestamp();
        }
        else
        {
            tStart = initialTime;
        }
        String timesString = "";
        long diffDouble = tEnd - tStart;
        long hh =  TimeUnit.MILLISECONDS.toHours(diffDouble);
        // Minutes and seconds are taken modulo 60, so each part holds only what the larger parts
        // leave over; hours are not capped.
        long mm =  TimeUnit.MILLISECONDS.toMinutes(diffDouble) % TimeUnit.HOURS.toMinutes(1);
        long ss = TimeUnit.MILLISECONDS.toSeconds(diffDouble) % TimeUnit.MINUTES.toSeconds(1);

        if(hh>0)
            timesString+= String.format("%2dh ",hh);
        if(mm>0)
            timesString+=String.format("%2dm ",mm);
        if(ss>0)
            timesString+=String.format("%2ds",ss);
        if((timesString.isEmpty())) timesString = "0s";
        return timesString;

    }
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
    @Override
    @JsonIgnore
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
    public void setAltitude(double altitudine) {
        this.altitude = altitudine;
    }

    public void setAxl_x(float axl_x) {
        this.axl_x = axl_x;
    }

    public void setAxl_y(float axl_y) {
        this.axl_y = axl_y;
    }

    public void setAxl_z(float axl_z) {
        this.axl_z = axl_z;
    }

    public void setGyro_x(float gyro_x) {
        this.gyro_x = gyro_x;
    }

    public void setGyro_y(float gyro_y) {
        this.gyro_y = gyro_y;
    }

    public void setGyro_z(float gyro_z) {
        this.gyro_z = gyro_z;
    }

    public float getAxl_x() {
        return axl_x;
    }

    public float getAxl_y() {
        return axl_y;
    }

    public float getAxl_z() {
        return axl_z;
    }

    public float getGyro_x() {
        return gyro_x;
    }

    public float getGyro_y() {
        return gyro_y;
    }

    public float getGyro_z() {
        return gyro_z;
    }

    public void setLatitude(double latudine) {
        this.latitude = latudine;
    }

    public void setLongitude(double longitudine) {
        this.longitude = longitudine;
    }

    public void setRoll(int roll) {
        this.roll = roll;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setTilting(int tilting) {
        this.tilting = tilting;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public int getTilting() {
        return tilting;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public double getElevation() {
        return this.elevation;
    }

    /**
     * Needs a current user in SessionManager. Km users get whole metres, truncated; others get
     * feet at 3.281 per metre, so 100.0 shows "328.10 ft".
     */
    @JsonIgnore
    public String getElevationString()
    {
        if(this.elevation == Double.MIN_VALUE) return "--";
        User currentUser = SessionManager.getInstance(MyApplication.getContext()).currentUser;
        if(currentUser.getUnitOfMeasurement() == User.UnitOfMeasurement.km) return ((int)this.elevation)+" m";
        return String.format("%.2f ft",this.elevation*3.281);
    }

    /**
     * Same rules as getElevationString, applied to altitude.
     */
    @JsonIgnore
    public String getAltitudeString()
    {
        if(this.altitude == Double.MIN_VALUE) return "--";
        User currentUser = SessionManager.getInstance(MyApplication.getContext()).currentUser;
        if(currentUser.getUnitOfMeasurement() == User.UnitOfMeasurement.km) return ((int)this.altitude)+" m";
        return String.format("%.2f ft",this.altitude*3.281);
    }

    public void setDistanceFromStart(double disanceFromStart) {
        this.distanceFromStart = disanceFromStart;
    }
    public double getDistanceFromStart()
    {
        return this.distanceFromStart;
    }
}
