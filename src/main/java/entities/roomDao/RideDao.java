/*
 * Declares ride access: lists taking a serial, user id and start and end times, single session
 * lookups by serial, insert, insert-or-update, update, and deletion of one ride or by user id.
 */
package entities.roomDao;

import entities.Ride;

import java.util.List;

public interface RideDao {
    List<Ride> getFilterRide(String techSerial, String userId, long startTime, long endTime);

    List<Ride> getAll();

    List<Ride> getAllTechAirRides(String techSerial, String userId);

    List<Ride> getAllTechAirRidesNotSync(String techSerial);

    Ride getLastSessionRide(String techSerial);

    Ride getSessionRide(String techSerial);

    void inser(Ride ride);

    void inserOrUpdate(Ride ride);

    void update(Ride ride);

    void delete(Ride ride);

    public void deleteUsersRides(String usereId);
}
