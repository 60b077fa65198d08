/*
 * Defines string constants grouped into nested holder classes, each of which, except RemoteConfig,
 * pairs a name value with column_ field keys. No methods, instances or shared mutable logic exist
 * here; callers read the constants directly by qualified name, so changing a value changes the key
 * every caller reads or writes. Several classes reuse the same key strings, such as uid,
 * serialNumber, appVersion and createTime.
 */
package backend;

/**
 * Acts only as a namespace; the constants are static, so it never needs instantiating.
 */
public class DBFirebase {

    /**
     * Keys for the users group; every constant here is final, so the values cannot be reassigned
     * at runtime.
     */
    public static class TABLE_USERS {
        public static final String name = "users";
        public static final String column_firstName = "firstName";
        public static final String column_lastName = "lastName";
        public static final String column_email = "email";
        public static final String column_address = "address";
        public static final String column_country = "country";
        public static final String column_phone = "phone";
        /**
         * The stored key is camelCase while the constant name uses underscores, so searches for
         * the stored text must use unitOfMeasurement.
         */
        public static final String column_unit_of_measurement = "unitOfMeasurement";
        public static final String column_postal_code ="postalCode";
        public static final String column_dealer = "dealer";
        public static final String column_dealer_level ="dealerLevel";
        public static final String column_vat_number = "vatNumber";
        /**
         * recordRide and doNotDisturb sit beside profile fields, so per-user settings live in the
         * same group as contact details.
         */
        public static final String column_recordRide ="recordRide";
        public static final String column_doNotDisturb ="doNotDisturb";
    }
    /**
     * Ride keys; uid, model, os and appVersion carry the same strings as the matching keys in
     * TABLE_REPORT.
     */
    public static class TABLE_RIDE {
        public static final String name = "rides";
        public static final String column_uid = "uid";
        public static final String column_model = "model";
        public static final String column_os = "os";
        public static final String column_version_app = "appVersion";
        public static final String column_name = "name";
        public static final String column_description = "description";
        public static final String column_image = "image";
        public static final String column_maxSpeed = "maxSpeed";
        public static final String column_averageSpeed = "averageSpeed";
        public static final String column_maxRoll = "maxRoll";
        public static final String column_averageRoll = "averageRoll";
        /**
         * The stored key text matches the constant name exactly, so renaming either side alone
         * would break reads of existing data under this key.
         */
        public static final String column_lenght ="lenght";
        public static final String column_timeStart ="timeStart";
        public static final String column_timeLast ="timeLast";
        public static final String column_motorcycle_model ="motorcycleModel";
        public static final String column_serialNumber = "serialNumber";
        /**
         * Holds the same string as TABLE_REPORT.column_filr_url, so both resolve to the key
         * serverDataPath.
         */
        public static final String column_serverDataPath = "serverDataPath";

    }

    /**
     * Keys for the techAir group; inflator_1, inflator_2 and serialNumber share their strings with
     * TABLE_BLUE_TECH_AIR.
     */
    public static class TABLE_TECHAIR {
        public static final String name = "techAir";
        public static final String column_techAirType = "techAirType";
        public static final String column_inflator_1 = "inflator_1";
        public static final String column_inflator_2 = "inflator_2";
        public static final String column_name = "name";
        public static final String column_uid = "uid";
        public static final String column_serialNumber = "serialNumber";
        public static final String column_macAddress = "macAddress";
        public static final String column_number_of_deployments = "numberOfDeployments";
        public static final String column_working_minutes = "workingMinutes";
        public static final String column_techColor = "techColor";
        public static final String column_techStyle = "techStyle";
        public static final String column_techVariant = "techVariant";
        public static final String column_createTime = "createTime";
        /**
         * The constant name differs from the stored key, which is just firmware.
         */
        public static final String column_techAir_Firmware = "firmware";
        public static final String column_bleVersion = "bleVersion";
        public static final String column_techAir_ZeroDeploymentPopup = "zeroDeploymentsPopup";
        /**
         * The stored key uses snake_case, unlike most keys in this class.
         */
        public static final String column_techAir_10_Firmware_display = "firmware_tech10_display";
    }

    /**
     * Report keys, with old and new code pairs for inflator, battery, ECU and bag, besides a
     * single bagCode.
     */
    public static class TABLE_REPORT {
        public static final String name = "reports";
        public static final String column_uid = "uid";
        public static final String column_date = "date";
        public static final String column_type = "type";
        public static final String column_bag_code = "bagCode";
        public static final String column_note = "note";
        public static final String column_model ="model";
        public static final String column_os = "os";
        public static final String column_version_app = "appVersion";
        public static final String column_topic = "topic";
        public static final String column_country = "country";
        public static final String column_serialNumber = "serialNumber";
        public static final String column_old_inflator_code = "oldInflatorCode";
        public static final String column_new_inflator_code = "newInflatorCode";
        public static final String column_new_battery_code = "newBatteryCode";
        public static final String column_old_battery_code = "oldBatteryCode";
        public static final String column_new_ecu_code = "newEcuCode";
        public static final String column_old_ecu_code = "oldEcuCode";
        public static final String column_new_bag_code = "newBagCode";
        /**
         * Maps to serverDataPath, the same key TABLE_RIDE uses.
         */
        public static final String column_filr_url = "serverDataPath";
        public static final String column_createTime = "createTime";


    }

    /**
     * A short key set for the techAirBlue group; isRed is the only key here not also found in
     * TABLE_TECHAIR.
     */
    public static class TABLE_BLUE_TECH_AIR {
        public static final String name = "techAirBlue";
        public static final String column_isRed = "isRed";
        public static final String column_inflator_1 = "inflator_1";
        public static final String column_inflator_2 = "inflator_2";
        public static final String column_serialNumber = "serialNumber";

    }


    /**
     * Keys for the aMessages group, holding an enable flag with name and phone details.
     */
    public static class TABLE_AMESSAGE {
        public static final String name = "aMessages";
        public static final String column_uid = "uid";
        public static final String column_enable = "enable";
        public static final String column_firstName = "firstName";
        public static final String column_lastName = "lastName";
        public static final String column_emergencyNumber = "emergencyNumber";
        public static final String column_phone = "phone";
    }

    /**
     * Holds a remote config key rather than a group name, and unlike the groups above it has no
     * name constant.
     */
    public static class RemoteConfig {
        public static final String key_app_version_code = "appVersionCodeAndroid";
    }

    /**
     * These two keys are static but not final, so any code can reassign them, unlike every other
     * constant here.
     */
    public static String REMOTE_CONFIG_DOCUMENTS_VERSION_KEY = "versionDocumentsPdf";
    public static String REMOTE_CONFIG_FIRMWARE_FILE_NAME_KEY = "firmwareFileName";


}
