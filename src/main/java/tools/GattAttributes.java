/*
 * Holds only constants for a Bluetooth LE device link: the UUID strings of its GATT services and
 * characteristics, the byte codes of received responses, and prebuilt command packets to write;
 * nothing is computed and there are no methods.
 */
package tools;

@SuppressWarnings({"FieldCanBeLocal", "unused", "WeakerAccess"})
public class GattAttributes {

    /**
     * Service relative UUID
     */
    public final static String SERVICE_UUID_STATUS = "3c1689d3-2184-41e9-b9db-43efe45291e3";
    public final static String SERVICE_UUID_CONTROL = "b2a72b08-0481-47fc-8b99-6f8d4dd67c29";
    public final static String SERVICE_UUID_DEVICE_INFORMATION = "6ba8cdc8-6c8b-4249-92de-4bcab9c83736";
    public final static String SERVICE_UUID_CONTROL_WLED = "0000fe40-cc7a-482a-984a-7f2ed5b3e58f";

    /**
     * Characteristic relative UUID
     */

    public final static String CHRACATERISTIC_UUID_SYSTEM_STATUS = "3c1689d4-2184-41e9-b9db-43efe45291e3";
    public final static String CHRACATERISTIC_UUID_READ_FILE = "3c1689d6-2184-41e9-b9db-43efe45291e3";
    public final static String CHRACATERISTIC_UUID_INERTIAL_DATA = "3c1689d5-2184-41e9-b9db-43efe45291e3";
    public final static String CHRACATERISTIC_UUID_COMMAND = "b2a72b09-0481-47fc-8b99-6f8d4dd67c29";
    public final static String CHRACATERISTIC_UUID_SYSTEM_REVISION = "6ba8cdcb-6c8b-4249-92de-4bcab9c83736";
    // The WLED pair breaks that pattern: service 0000fe40 and characteristic 0000fe41 differ in
    // every group after the first.
    public final static String CHRACATERISTIC_UUID_COMMAND_WLED = "0000fe41-8e22-4541-9d4c-21edae82ed19";

    /**
     * Received response commands
     * Includes the response of the unlock
     * Response to the request to read the version of the firmware installed on the device
     * Response to request to read the history of incidents and their relative data
     */
    public final static byte CMD_RESPONSE_UNLOCK_OK = 0x00;
    // The three unlock outcomes use the small values 0x00 to 0x02, below the 0x80 range of the
    // read responses that follow.
    public final static byte CMD_RESPONSE_UNLOCK_KO = 0x01;
    public final static byte CMD_RESPONSE_UNLOCK_NO = 0x02;
    // Codes of 0x80 or more need the (byte) cast because Java bytes are signed: 0x93 is 147,
    // outside -128..127, and is stored as 147 - 256 = -109, so a comparison with a received byte
    // holds only when both sides are bytes or both are masked to 0..255.
    public final static byte CMD_RESPONSE_SERVER_READ_FIRMWARE = (byte) 0x93;
    public final static byte CMD_RESPONSE_SERVER_READ_FILE_CRASH_LOG = (byte) 0x97;
    public final static byte CMD_RESPONSE_SERVER_READ_FILE_DIAGNOSTIC_LOG = (byte) 0x95;
    public final static byte CMD_RESPONSE_SERVER_READ_ALTERNATIVE_ALGORITHM_NAME = (byte) 0xAF;
    public final static byte CMD_RESPONSE_SERVER_READ_RUNNING_ALGORITHM_NAME = (byte) 0xB0;
    public final static byte CMD_RESPONSE_SERVER_READ_NUM_CRASH = (byte) 0x98;
    public final static byte CMD_RESPONSE_SERVER_READ_WORKING_MINUTES = (byte) 0xAD;
    // Each read response code here equals the first byte of its request packet below, for example
    // 0x93 for PACK_READ_FIRMWARE and 0x98 for PACK_READ_NUM_CRASH.
    public final static byte CMD_RESPONSE_READ_DATE = (byte) 0x8B;

    /**
     * Read date command from Alpinestars Airbag
     */
    public final static byte[] PACK_READ_DATE = {(byte) 0x8B, 0x01, 0x00};

    /**
     * Received response to command to write the date
     */
    public final static byte CMD_RESPONSE_WRITE_DATE = (byte) 0x8B;

    /**
     * Receive response to command to switch algorithm
     */
    public final static byte CMD_RESPONSE_SWITCH_ALGORITHM = (byte) 0x31;

    /**
     * Receive response to command reset working minutes
     */
    public final static byte CMD_RESPONSE_SERVER_RESET_WORKING_MINUTES = (byte) 0x2D;

    /**
     * Command packets and command codes
     */

    public final static byte[] PACK_READ_FIRMWARE = {(byte) 0x93, 0x01, 0x00};
    public final static byte[] PACK_READ_NUM_CRASH = {(byte) 0x98, 0x01, 0x00};
    public final static byte[] PACK_READ_FILE_CRASH_LOG = {(byte) 0x97, 0x01, 0x01};
    public final static byte CMD_ACK_FILE_CRASH_LOG = (byte) 0x17;
    public final static byte[] PACK_ACK_FILE_CRASH_LOG = {0x14, 0x01, 0x00};
    public final static byte CMD_DELETE_CRASH_LOG = (byte) 0x0A;
    public final static byte[] PACK_DELETE_CRASH_LOG = {0x0A, 0x01, 0x00};
    // 00 is an octal literal for zero, so this is a two-byte packet with nothing after the count.
    public final static byte[] PACK_READ_FILE_DIAGNOSTIC_LOG = {(byte) 0x95, 00};
    public final static byte CMD_ACK_FILE_DIAGNOSTIC_LOG = (byte) 0x15;
    public final static byte[] PACK_ACK_FILE_DIAGNOSTIC_LOG = {0x27, 0x01, 0x00};
    // Starts with 0xAF like PACK_READ_ALTERNATIVE_ALGORITHM_NAME, and
    // CMD_RESPONSE_SERVER_READ_ALTERNATIVE_ALGORITHM_NAME is also 0xAF, so a reply starting with
    // that byte can answer either request.
    public final static byte[] PACK_READ_FILE_LOG = {(byte) 0xAF, 0x04, 0x00, 0x00, 0x00, 0x00};
    public final static byte CMD_ACK_FILE_LOG = 0x2E;
    // Same three bytes as PACK_ACK_FILE_CRASH_LOG.
    public final static byte[] PACK_ACK_FILE_LOG = {0x14, 0x01, 0x00};
    public final static byte[] PACK_READ_WORKING_MINUTES = {(byte) 0xAD, 0x01, 0x00};
    public final static byte[] PACK_ARM_TECHAIR = {0x24, 0x00};
    public final static byte[] PACK_DISARM_TECHAIR = {0x25, 0x00};
    public final static byte[] PACK_FIRE_TECHAIR = {0x23, 0x00};
    public final static byte[] PACK_RESET_WORKING_MINUTES = {0x2D, 0x01, (byte) 0xAB};
    public final static byte[] PACK_READ_ALTERNATIVE_ALGORITHM_NAME = {(byte) 0xAF, 0x01, 0x00};
    public final static byte[] PACK_READ_RUNNING_ALGORITHM_NAME = {(byte) 0xB0, 0x01, 0x00};
    public final static byte CMD_UNLOCK_BOOTLOADER = 0x33;
    public final static byte[] PACK_SWITCH_ALGORITHM = {0x31, 0x01, (byte) 0xCD};
    // These arrays are final references to mutable arrays shared by every user; writing the four
    // date bytes into PACK_WRITE_DATE in place changes it for every later send, while filling a
    // copy leaves the zeros as they are.
    public final static byte[] PACK_WRITE_DATE = {0x0B, 0x04, 0x00, 0x00, 0x00, 0x00};

    public final static byte CMD_UNLOCK_BOOTLOADER_TECH_7 = 0x01;

    // WLED battery level command
    public final static byte[] CMD_WRITE_TECH_10_WLED_BATTERY_LEVEL = {(byte) 0x87, 0x01, 0x00};
    public final static byte CMD_READ_TECH_10_WLED_BATTERY_LEVEL = (byte) 0x87;

}
