/*
 * Contract for rows addressed by a serial number: insert, a single lookup, separate and combined
 * inflator updates, and deletion by serial.
 */
package entities.roomDao;

import entities.TechAirBlue;

public interface BlueTechAirDao {
    void insert(TechAirBlue techAirBlue);

    TechAirBlue getTechAirBlueBySerialNumber(String serialNumber);

    public void updateInflator_1_Field(String inflator_1_value, String techSerial);

    public void updateInflator_2_Field(String inflator_2_value, String techSerial);

    public void updateTechAirBlue(String inflator_1_value, String inflator_2_value, boolean isRed, String techSerial);

    public void deleteUsersBlueTechAir(String techSerial);

}
