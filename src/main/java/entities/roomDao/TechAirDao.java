/*
 * Declares access to TechAir records: insert and delete, lookups by user id, serial number or MAC
 * address, firmware, MAC and inflator updates addressed by serial, and bulk deletion by user id.
 */
package entities.roomDao;

import entities.TechAir;

import java.util.List;

public interface TechAirDao {

    void inser(TechAir techAir);

    List<TechAir> getAllUserTechAir(String usereId);

    List<TechAir> getAll();

    TechAir getTechAir(String techSerial);

    TechAir getTechAirBySerialNumber(String serialNumber);

    TechAir getTechAirByMacAddress(String macAddress);

    void delete(TechAir techAir);

    public void updateFirmwareField(String firmware, String techSerial);

    public void updateMacAddressField(String macAddressValue, String techSerial);

    public void updateInflator_1_Field(String inflator_1_value, String techSerial);

    public void updateInflator_2_Field(String inflator_2_value, String techSerial);

    public void deleteUsersTechAir(String usereId);

}
