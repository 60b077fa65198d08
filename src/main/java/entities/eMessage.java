package entities;

/**
 * An emergency contact of a user: a Firestore "aMessages" document and a row of the Room eMessage
 * table keyed by id. Only enabled contacts count for the vest's emergency call; a new one starts
 * enabled.
 */
public class eMessage {

    private String id;
    private String firstName;
    private String lastName;
    private String phone;
    private String uid;
    private boolean enable = true;
    private boolean emergencyNumber;

    public eMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * The "emergencyNumber" flag of the document (DBFirebase.TABLE_AMESSAGE).
     */
    public boolean isEmergencyNumber() {
        return emergencyNumber;
    }

    public void setEmergencyNumber(boolean emergencyNumber) {
        this.emergencyNumber = emergencyNumber;
    }
}
