/*
 * Abstract RoomDatabase subclass that hands out five data-access objects, one abstract accessor
 * per interface, for a concrete subclass to implement.
 */
package entities.roomDao;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract eMessageDao eMessageDao();
    public abstract RideDao rideDao();
    public abstract TechAirDao techAirDao();
    public abstract UserDao userDao();
    public abstract BlueTechAirDao blueTechAirDao();

}
