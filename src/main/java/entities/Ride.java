/*
 * Builds a GPS track of a ride from location fixes and optional sensor readings, stores it as
 * JSON, and rebuilds it later with summary statistics. While recording, addPoints turns each
 * accepted Location into a Point, grows the length and maxSpeed, and opens a log stream on first
 * use; writeLogOnFile appends raw byte data to that stream. savePointsInJsonFormat names the ride
 * from the geocoded start and end localities, writes the points through a Jackson filter, sets
 * averageSpeed, saves the JSON through StoreLocalManager and closes the log. loadPointsFromFile
 * runs from setId and from reloadPointsFromFile; it parses that JSON back into thinned points and
 * recomputes averages, extremes and length for the string getters.
 */
package entities;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import it.syneno.MyApplication;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.ByteUtils;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

public class Ride implements Serializable, Cloneable {

    /**
     * Path of the ride's data on the server, only stored and returned here.
     */
    String serverDataPath = "";
    private String id;
    private String name;
    private String uid = "";
    String description;
    String image;
    String motorcycleModel;

    private String serialNumber;

    /**
     * Start and end of the ride in epoch milliseconds; getDurationString and getCreateTime read
     * them.
     */
    long timeStart = 0;
    long timeLast = 0;
    /**
     * Total distance in kilometres. addPoints adds distance/1000 for each accepted fix, and
     * loadPointsFromFile overwrites it with the sum over kept points only.
     */
    double lenght = 0;
    double averageSpeed = 0;
    double maxSpeed = 0;
    double averageRoll = 0;
    double maxRoll = 0;
    /**
     * Elevation and altitude extremes in metres, truncated to int by loadPointsFromFile; the
     * string getters convert them to feet when unitOfMeasurement is not km.
     */
    int maxEelvation;
    int minElevation;
    int maxAltitude;
    int minAltitude;
    /**
     * Unit chosen for elevation and altitude strings, taken from the session user in the
     * constructor and compared against User.UnitOfMeasurement.km.
     */
    int unitOfMeasurement;
    public static int STATE_RIDE_DRAFT = 1;
    public static int STATE_RIDE_SYNCHED = 2;
    /**
     * New rides start as draft; setSyncState switches them to synched.
     */
    int syncState = SyncState.draft;
    /**
     * Source of the sensor readings; its BLE version decides which fields savePointsInJsonFormat
     * writes.
     */
    TechAir techAir;

    public static class SyncState {
        /**
         * Aliases of STATE_RIDE_DRAFT and STATE_RIDE_SYNCHED, copied when the class initialises,
         * so they keep the original values even if those public statics are reassigned later.
         */
        public static int draft = STATE_RIDE_DRAFT;
        public static int synched = STATE_RIDE_SYNCHED;
    }

    public static class RangeKm {
        public static int urban = 50;
        public static int secondary = 90;
        public static int main = 110;
    }

    public static class RangeMiles {
        public static int urban = 30;
        public static int secondary = 55;
        public static int main = 68;
    }


    /**
     * Cached JSON array of points. It is filled by savePointsInJsonFormat or by the first load,
     * and loadPointsFromFile reads storage only while it is empty.
     */
    String jsonPoints = "";

    /**
     * Raw path length in metres, summed in addPoints only and never reset by loading.
     */
    float sizePath = 0;
    ArrayList<Point> points = new ArrayList<>();


    /**
     * Dereferences SessionManager's currentUser with no null check, so a session user must exist
     * before any Ride is constructed.
     */
    public Ride() {
        setUnitOfMeasurement(SessionManager.getInstance(MyApplication.getContext()).currentUser.getUnitOfMeasurement());
    }

    /**
     * Records one fix and its speed; the caller must pass fixes in time order, because distance
     * and speed come from the previous point in the list.
     */
    public void addPoints(Location location, TechAir techAir) {
        // Fixes with no accuracy or an accuracy radius over 200 m are only logged and never become
        // points.
        if (location.getAccuracy() > 200 || !location.hasAccuracy())
            Log.i("onLocationChange", "accuracy problem: " + location.getAccuracy());

        else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !(location.getVerticalAccuracyMeters() > 10)) {
                location.hasVerticalAccuracy();
            }

            // Opens the ride's log file on the first accepted fix. A failed open leaves stream
            // null, which silently turns writeLogOnFile into a no-op.
            if (stream == null) {
                try {
                    stream = new FileOutputStream(StoreLocalManager.gatFileLogRide(this));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            long pointTimestamp = location.getTime();
            double speed = 0;
            // The first point has no predecessor, so it adds no distance and keeps speed 0.
            if (points.size() > 0) {
                Point lastPoint = points.get(points.size() - 1);

                Location lastLocation = new Location("point A");
                lastLocation.setLatitude(lastPoint.getLatitude());
                lastLocation.setLongitude(lastPoint.getLongitude());

                sizePath += lastLocation.distanceTo(location);

                // Whole seconds since the previous point; gaps under one second truncate to 0.
                long timeStemp = TimeUnit.MILLISECONDS.toSeconds(pointTimestamp - lastPoint.getTimestamp());
                float distance = lastLocation.distanceTo(location); // in meters

                lenght += distance / 1000.0;
                // Uses the device-reported speed when positive, e.g. 12.5 m/s * 3600 / 1000 = 45
                // km/h. Otherwise it derives speed from distance over time, e.g. 100 m in 8 s
                // gives 45 km/h, and with a zero gap it falls back to the reported speed, which is
                // then 0.
                if (location.getSpeed() > 0) {
                    speed = (int) ((location.getSpeed() * 3600) / 1000);
                } else {
                    if (timeStemp > 0)
                        speed = (int) ((distance / ((double) timeStemp) * 3600) / 1000); // km/h
                    else
                        speed = (int) ((location.getSpeed() * 3600) / 1000);
                }

            }

            Point point = new Point();
            point.setLatitude(location.getLatitude());
            point.setLongitude(location.getLongitude());
            point.setAltitude(location.getAltitude());
            point.setTimestamp(pointTimestamp);
            point.setSpeed((int) speed);

            // Roll is always 0 for recorded points; only loaded points can carry a roll.
            point.setRoll(0);
            if (techAir != null) {
                // Accelerometer and gyroscope values are copied only for sensors that are not
                // BLE4_1, while tilting is copied for every sensor.
                if (techAir.getBleVersion() != TechAir.BleVersion.BLE4_1) {
                    point.setAxl_x(techAir.getAxl_x());
                    point.setAxl_y(techAir.getAxl_y());
                    point.setAxl_z(techAir.getAxl_z());

                    point.setGyro_x(techAir.getGyro_x());
                    point.setGyro_y(techAir.getGyro_y());
                    point.setGyro_z(techAir.getGyro_z());
                }
                point.setTilting(techAir.getTilting());
            }


            // maxSpeed is kept up to date while recording, but averageSpeed is only set when
            // saving or loading.
            if (point.getSpeed() > maxSpeed)
                maxSpeed = point.getSpeed();

            Log.i("onLocationChange", "" + point.getSpeed() + " " + point.getAltitude() + " " + location.getProvider() + " " + location.getAccuracy());
            points.add(point);
        }
    }


    /**
     * Returns the live list, not a copy, so changes by callers affect saving and the statistics.
     */
    public ArrayList<Point> getPoints() {
        return points;
    }

    public float getSizePath() {
        return sizePath;
    }

    public void setTimeStart(long timeStart) {
        this.timeStart = timeStart;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public void setTimeLast(long timeLast) {
        this.timeLast = timeLast;
    }

    public long getTimeLast() {
        return timeLast;
    }

    public void setServerDataPath(String serverDataPath) {
        this.serverDataPath = serverDataPath;
    }

    public String getServerDataPath() {
        return serverDataPath;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public int getSyncState() {
        return syncState;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Setting the id also loads the stored points. The load does nothing while points already
     * holds entries, so a ride being recorded keeps its in-memory track.
     */
    public void setId(String id) {
        this.id = id;
        loadPointsFromFile();

    }

    public String getId() {
        return id;
    }

    public void setLenght(double lenght) {
        this.lenght = lenght;
    }

    public double getLenght() {
        return lenght;
    }

    /**
     * Formats timeLast - timeStart and leaves out zero parts, e.g. 3,725,000 ms gives " 1h  2m
     * 5s" (%2d pads each number), and anything under one second gives "".
     */
    public String getDurationString() {
        long hours = TimeUnit.MILLISECONDS.toHours(timeLast - timeStart);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeLast - timeStart) % TimeUnit.HOURS.toMinutes(1);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeLast - timeStart) % TimeUnit.MINUTES.toSeconds(1);

        String value = (hours > 0) ? String.format("%2dh ", hours) : "";
        value += (minutes > 0) ? String.format("%2dm ", minutes) : "";
        value += (seconds > 0) ? String.format("%2ds", seconds) : "";

        return value;
    }

    /**
     * Decides km or miles from the session user, not from this ride's unitOfMeasurement. With km,
     * 12.345 prints as "12,35 km" after the dot becomes a comma; otherwise it prints 12.345 /
     * 1.609 as "7.7 mi" with no comma swap. With no session user, it returns the km text.
     */
    public String getLenghtString() {
        String value = ((int) lenght) + " km";
        value = String.format("%.2f km", lenght);
        value = value.replace(".", ",");

        if (SessionManager.getInstance(MyApplication.getContext()).currentUser == null)
            return value;

        if (SessionManager.getInstance(MyApplication.getContext()).currentUser.getUnitOfMeasurement() == User.UnitOfMeasurement.km) {

        } else {
            value = String.format("%.1f mi", (lenght / 1.609));
        }

        return value;
    }

    public String getAverageSpeedString() {
        return ((int) averageSpeed) + " km/h";
    }

    public String getMaxSpeedString() {
        return ((int) maxSpeed) + " km/h";
    }

    public String getAverageRollString() {
        return ((int) averageRoll) + " °";
    }

    public String getMaxRollString() {
        return ((int) maxRoll) + " °";
    }

    /**
     * Day of timeStart in the device's time zone, formatted as dd/MM/yyyy.
     */
    public String getCreateTime() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(timeStart);
        return DateFormat.format("dd/MM/yyyy", cal).toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAverageRoll() {
        return averageRoll;
    }


    public double getAverageSpeed() {
        return averageSpeed;
    }

    /**
     * Converts by the unit passed in rather than the field, e.g. 80 km/h gives "49.7 mph" when the
     * unit is not km.
     */
    public String getAverageSpeed(int unitOfMeasurement) {
        String value = ((int) averageSpeed) + " km/h";

        if (unitOfMeasurement == User.UnitOfMeasurement.km) {

        } else {
            value = String.format("%.1f mph", (averageSpeed / 1.609));
        }

        return value;
    }

    /**
     * Returns "--" when haveElevation is false; otherwise it gives metres, or feet at 3.281 per
     * metre, e.g. 100 m gives "328.10 ft".
     */
    public String getMaxElevation() {
        String value = maxEelvation + " m";
        if (!haveElevation())
            return "--";

        if (unitOfMeasurement == User.UnitOfMeasurement.km) {

        } else {
            value = String.format("%.2f ft",((maxEelvation * 3.281)));
        }
        return value;
    }

    /**
     * Also returns "--" whenever haveElevation is false, whatever the altitude data.
     */
    public String getMaxAltitude(){

        String value = maxAltitude + " m";
        if (!haveElevation())
            return "--";

        if (unitOfMeasurement == User.UnitOfMeasurement.km) {

        } else {
            value = String.format("%.2f ft",((maxAltitude * 3.281)));
        }
        return value;
    }

    public int getMaxElevationValue() {
        return maxEelvation;
    }

    public int getMinElevationValue() {
        return minElevation;
    }

    public int getMaxAltitudeValue() {
        return maxAltitude;
    }

    public int getMinAltitudeValue() {
        return minAltitude;
    }

    public String getMinElevation() {
        String value = minElevation + " m";
        if (!haveElevation())
            return "--";

        if (unitOfMeasurement == User.UnitOfMeasurement.km) {

        } else {
            value =  String.format("%.2f ft",((minElevation * 3.281)));
        }
        return value;
    }

    public String getMinAltitude() {
        String value = minAltitude + " m";
        if (!haveElevation())
            return "--";

        if (unitOfMeasurement == User.UnitOfMeasurement.km) {

        } else {
            value = String.format("%.2f ft",((minAltitude * 3.281)));
        }
        return value;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getMaxRoll() {
        return maxRoll;
    }

    public void setAverageRoll(double averageRoll) {
        this.averageRoll = averageRoll;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setMaxRoll(double maxRoll) {
        this.maxRoll = maxRoll;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setMotorcycleModel(String motorcycleModel) {
        this.motorcycleModel = motorcycleModel;
    }

    public String getMotorcycleModel() {
        return motorcycleModel;
    }

    public void setImage (String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    /**
     * Must run after the points are recorded. Geocoding happens on the calling thread, and a
     * failed lookup only leaves that end's locality out of the name.
     */
    public void savePointsInJsonFormat() {
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(MyApplication.getContext(), Locale.getDefault());

        // ride name is built from the localities of the first and last point
        String postalCodeStart = "";
        if (points.size() > 0) {
            try {
                addresses = geocoder.getFromLocation(points.get(0).getLatitude(), points.get(0).getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    String address = addresses.get(0).getAddressLine(0);
                    String city = addresses.get(0).getLocality();
                    String state = addresses.get(0).getAdminArea();
                    String country = addresses.get(0).getCountryName();
                    String postalCode = addresses.get(0).getPostalCode();
                    String knownName = addresses.get(0).getFeatureName();
                    if (city != null)
                        postalCodeStart = city;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (points.size() > 0) {
            try {
                addresses = geocoder.getFromLocation(points.get(points.size() - 1).getLatitude(), points.get(points.size() - 1).getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    String address = addresses.get(0).getAddressLine(0);
                    String city = addresses.get(0).getLocality();
                    String state = addresses.get(0).getAdminArea();
                    String country = addresses.get(0).getCountryName();
                    String postalCode = addresses.get(0).getPostalCode();
                    String knownName = addresses.get(0).getFeatureName();
                    // The end locality is added only if it differs from the start. For example
                    // "Milan" and "Turin" give "Milan - Turin", two lookups in the same city give
                    // just that city, and no locality for the start with "Turin" at the end gives
                    // " - Turin".
                    if (city != null && !city.equals(postalCodeStart))
                        postalCodeStart += " - " + city;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        name = postalCodeStart;

        JSONArray jsonArray = new JSONArray();
        try {

            // Each addFilter call under "pointFilter" replaces the earlier one, so the last
            // matching branch wins. With elevation and a non-BLE4_1 sensor, every property is
            // written; with no elevation, "elevation" is dropped; with BLE4_1, the axl and gyro
            // fields are dropped too.
            SimpleFilterProvider filterProvider = new SimpleFilterProvider();
            filterProvider.addFilter("pointFilter", SimpleBeanPropertyFilter.serializeAll());
            ObjectMapper mapper = new ObjectMapper();


            SimpleBeanPropertyFilter nullFilter = SimpleBeanPropertyFilter.serializeAllExcept("axl_x", "axl_y", "axl_z", "gyro_x", "gyro_y", "gyro_z");
            SimpleBeanPropertyFilter nullFilter2 = SimpleBeanPropertyFilter.serializeAllExcept("axl_x", "axl_y", "axl_z", "gyro_x", "gyro_y", "gyro_z", "elevation");
            SimpleBeanPropertyFilter nullFilter3 = SimpleBeanPropertyFilter.serializeAllExcept("elevation");

            if (!haveElevation())
                filterProvider.addFilter("pointFilter", nullFilter3);

            if (techAir != null && techAir.getBleVersion() == TechAir.BleVersion.BLE4_1) {
                if (haveElevation())
                    filterProvider.addFilter("pointFilter", nullFilter);
                else {
                    filterProvider.addFilter("pointFilter", nullFilter2);
                }
            }
            mapper.setFilterProvider(filterProvider);

            ObjectWriter objectWriter = mapper.writerWithDefaultPrettyPrinter();
            long totalSpeedTEST = 0;

            // Iterates a copy of points as it is now, so points appended to the live list
            // afterwards are neither written nor averaged.
            ArrayList<Point> pointsTest = new ArrayList<>();
            pointsTest.addAll(points);

            for (Point point : pointsTest) {
                totalSpeedTEST += point.getSpeed();
                jsonArray.put(new JSONObject(objectWriter.writeValueAsString(point)));
            }
            // The long total is divided by an int count, so the average is truncated before it is
            // stored, e.g. speeds 10 and 15 give 12.
            if (pointsTest.size() > 0)
                averageSpeed = totalSpeedTEST / pointsTest.size();

            jsonPoints = jsonArray.toString();

            StoreLocalManager.saveJsonPointsRide(Ride.this, jsonPoints);

            // Closing here ends the raw log for this ride. An exception earlier in the try leaves
            // the stream open.
            if (stream != null) {
                stream.close();
                stream = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    FileOutputStream stream;

    /**
     * Appends one line per call: a GMT timestamp "dd:MM:yyyy HH:mm:ss", " : ", then the bytes as
     * rendered by ByteUtils.ByteArrayToString. The line is encoded in the platform default
     * charset, and nothing is written while stream is null.
     */
    public void writeLogOnFile(byte[] characteristcsData) {
        if (stream != null) {

            SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String currentDateandTime = sdf.format(new Date());

            String string = currentDateandTime + " : " + ByteUtils.ByteArrayToString(characteristcsData) + "\n";
            try {
                stream.write(string.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses only when the cached JSON is non-empty and points is empty, so repeated calls do not
     * duplicate points. Parse or mapping errors are printed, and points parsed before the failure
     * remain in the list.
     */
    public void loadPointsFromFile() {
        try {
            if (jsonPoints.isEmpty())
                jsonPoints = StoreLocalManager.loadJsonPointsRide(this);

            if (!jsonPoints.isEmpty() && points.size() == 0) {

                double totalSpeedTEST = 0;
                double totalRoll = 0;

                double maxRoll2 = 0;
                double maxSpeed2 = 0;

                double length = 0;

                double maxAltitude = 0;
                // Minimum altitude starts at Integer.MAX_VALUE and maximum at 0, while elevation
                // uses Double.MAX_VALUE and Double.MIN_VALUE as its starting bounds.
                double minAltitude = Integer.MAX_VALUE;

                double maxElevation = Double.MIN_VALUE;
                double minElevation = Double.MAX_VALUE;

                Point lastPoint = null;

                JSONArray jsonArray = new JSONArray(jsonPoints);
                ObjectMapper mapper = new ObjectMapper();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Point point = mapper.readValue(object.toString(), Point.class);
                    // The index is the point's place in points, which the seek bar and the chart
                    // use to find it again.
                    point.setIndex(points.size());

                    // Distance is measured from the last kept point, not from the last parsed one.
                    // With kept A, B 20 m away is skipped, C 45 m from A is kept and adds 0.045
                    // km. The first point gets no distanceFromStart.
                    if (lastPoint != null) {
                        Location locationA = new Location("");
                        locationA.setLatitude(lastPoint.getLatitude());
                        locationA.setLongitude(lastPoint.getLongitude());
                        Location locationB = new Location("");
                        locationB.setLatitude(point.getLatitude());
                        locationB.setLongitude(point.getLongitude());
                        // points closer than 30 m to the previous kept point are skipped
                        if (locationA.distanceTo(locationB) <= 30)
                            continue;
                        length += locationA.distanceTo(locationB) / 1000;
                        point.setDistanceFromStart(length);
                    }
                    // Only kept points reach the extremes and totals below, so averages cover the
                    // thinned track.
                    points.add(point);
                    if (point.getSpeed() > maxSpeed2) {
                        maxSpeed2 = point.getSpeed();
                    }

                    if (point.getRoll() > maxRoll2) {
                        maxRoll2 = point.getRoll();
                    }

                    if (point.getAltitude() >= maxAltitude) {
                        maxAltitude = point.getAltitude();
                    }

                    minAltitude = point.getAltitude() <= minAltitude ? point.getAltitude() : minAltitude;

                    maxElevation = point.getElevation() >= maxElevation ? point.getElevation() : maxElevation;

                    minElevation = point.getElevation() <= minElevation ? point.getElevation() : minElevation;

                    totalSpeedTEST += point.getSpeed();
                    totalRoll += point.getRoll();

                    lastPoint = point;
                }

                if (points.size() > 0) {
                    // Averages divide by the kept count, e.g. kept speeds 30, 40 and 50 give
                    // averageSpeed 40.
                    averageRoll = totalRoll / points.size();
                    averageSpeed = totalSpeedTEST / points.size();
                }

                maxRoll = maxRoll2;
                maxSpeed = maxSpeed2;

                // The extremes are truncated to int when copied to the fields, e.g. an elevation
                // of 123.9 becomes 123.
                lenght = length;
                maxEelvation = (int) maxElevation;
                this.minElevation = (int) minElevation;
                this.maxAltitude = (int) maxAltitude;
                this.minAltitude = (int) minAltitude;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reparses the cached jsonPoints string; storage is read again only if that cache is empty.
     */
    public void reloadPointsFromFile() {
        points.clear();
        loadPointsFromFile();
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same points list, techAir and log
     * stream with this ride.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        return null;
    }

    public void setUnitOfMeasurement(int unitOfMeasurement) {
        this.unitOfMeasurement = unitOfMeasurement;
    }

    public int getUnitOfMeasurement() {
        return unitOfMeasurement;
    }

    public void setTechAir(TechAir techAir) {
        this.techAir = techAir;
    }


    /**
     * Sums leg distances in km from point 0 to point partIndex - 1, e.g. partIndex 3 adds legs 0→1
     * and 1→2. An index out of range returns the whole length, and 0 or 1 returns 0.
     */
    public double getPartialDistance(int partIndex) {
        double length = 0;

        if (partIndex >= points.size() || partIndex <= -1)
            return lenght;

        if (points.size() == 0)
            return length;

        Point lastPoint = points.get(0);

        for (int i = 1; i < partIndex; i++) {
            Point point = points.get(i);
            if (lastPoint != null) {
                Location locationA = new Location("");
                locationA.setLatitude(lastPoint.getLatitude());
                locationA.setLongitude(lastPoint.getLongitude());
                Location locationB = new Location("");
                locationB.setLatitude(point.getLatitude());
                locationB.setLongitude(point.getLongitude());
                length += locationA.distanceTo(locationB) / 1000;
            }
            lastPoint = point;
        }

        return length;
    }

    /**
     * Adds the timestamp gap before each point whose speed is positive. The sum is in the
     * timestamps' milliseconds, which is how getActualRidingTime reads it.
     */
    public double getActualRidingTimeValue() {
        double timeInSeconds = 0;
        Point lastPoint = null;
        for (Point point : points) {
            if (lastPoint != null) {
                Location locationA = new Location("");
                locationA.setLatitude(lastPoint.getLatitude());
                locationA.setLongitude(lastPoint.getLongitude());
                Location locationB = new Location("");
                locationB.setLatitude(point.getLatitude());
                locationB.setLongitude(point.getLongitude());
                Float distance = (locationA.distanceTo(locationB) / 1000);
                if (point.getSpeed() > 0)
                    timeInSeconds += point.getTimestamp() - lastPoint.getTimestamp();
            }
            lastPoint = point;
        }

        return timeInSeconds;
    }

    /**
     * Uses the same part layout as getDurationString but returns "0s" instead of an empty string,
     * e.g. 65,000 ms gives " 1m  5s".
     */
    public String getActualRidingTime() {

        long millis = (long) getActualRidingTimeValue();

        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1);

        String value = (hours > 0) ? String.format("%2dh ", hours) : "";
        value += (minutes > 0) ? String.format("%2dm ", minutes) : "";
        value += (seconds > 0) ? String.format("%2ds", seconds) : "";

        if (value.isEmpty())
            value = "0s";
        return value;
    }

    /**
     * Elevation counts as present only when both the first and last point have an elevation other
     * than Double.MIN_VALUE, which decides the "--" strings and the JSON filter.
     */
    public boolean haveElevation() {
        if (points.size() == 0)
            return false;
        if ((points.get(0).getElevation() != Double.MIN_VALUE) && (points.get(points.size() - 1).getElevation() != Double.MIN_VALUE))
            return true;
        else

            return false;

    }

    /**
     * Same first-and-last check as haveElevation, applied to altitude.
     */
    public boolean haveAltitude() {
        if (points.size() == 0)
            return false;
        if ((points.get(0).getAltitude() != Double.MIN_VALUE) && (points.get(points.size() - 1).getAltitude() != Double.MIN_VALUE))
            return true;
        else

            return false;

    }
}
