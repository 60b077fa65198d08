/*
 * Collects shared constants for passing data between screens: string keys for Intent extras and
 * integer codes for activity requests and results, grouped in three nested holder classes.
 */
package tools.intents;

public class IntentsParameters {

    public static class Extra {
        public static String EXTRA_KEY_REFRESH_HOME = "callUpdateHomeScreen";
        public static String EXTRA_KEY_FILE_PATH = "filePath";
        public static String EXTRA_KEY_EMAIL_DEALER = "emailDealer";
        public static String EXTRA_KEY_RESET_TYPE = "resetType";
        public static String EXTRA_KEY_RIDE = "ride";
        public static String EXTRA_KEY_BAG_CODE = "bagCode";
        public static String EXTRA_KEY_NEW_BAG_CODE = "newBagCode";
        public static String EXTRA_KEY_SERVICE_SCANNED_CODE = "ServiceScannedCode";
        public static String EXTRA_KEY_PHONE_VERIFICATION_ID = "phoneVerificationId";
        public static String EXTRA_KEY_PHONE_NUMBER = "phoneNumber";
        public static String EXTRA_KEY_PHONE_USER_IS_DEALER = "userIsDealer";
        public static String EXTRA_KEY_OBJECT = "object";
    }

    public static class Request {
        /**
         * Request codes must stay distinct from one another so a result callback can tell which
         * request returned; they use 2000 to 2002 and 2024.
         */
        public static int REQUEST_SERVICE_RESET = 2024;
        public static int REQUEST_ENABLE_BT = 2000;
        public static int REQUEST_COARSE_LOCATION = 2001;
        public static int REQUEST_SERVICE_BAG_CODE = 2002;
    }

    public static class Result {
        /**
         * Kept apart from the Request codes, at 1000.
         */
        public static int REQUEST_CONNECT_DEVICE = 1000;

    }

}
