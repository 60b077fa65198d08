package entities;

/**
 * The signed-in account: a Firestore "users" document (bean mapping by setter) and a row of the
 * Room user table keyed by uid.
 */
public class User implements Cloneable {

    /**
     * Values of unitOfMeasurement; km is the default.
     */
    public static class UnitOfMeasurement {
        public static int km = 0;
        public static int miles = 1;
    }

    private String uid;
    private String firstName;
    private String lastName;
    private String email = "";
    private String phone;
    private String country;
    private String address;
    private String vatNumber;
    private String postalCode;
    private boolean dealer;
    private int dealerLevel;
    private int unitOfMeasurement = UnitOfMeasurement.km;
    private boolean recordRide;
    private boolean doNotDisturb;

    public User() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getEmail() {
        return email;
    }

    /**
     * A null e-mail is kept as "", because the profile calls lower-case it.
     */
    public void setEmail(String email) {
        this.email = email == null ? "" : email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public boolean isDealer() {
        return dealer;
    }

    public void setDealer(boolean dealer) {
        this.dealer = dealer;
    }

    public int getDealerLevel() {
        return dealerLevel;
    }

    public void setDealerLevel(int dealerLevel) {
        this.dealerLevel = dealerLevel;
    }

    public int getUnitOfMeasurement() {
        return unitOfMeasurement;
    }

    public void setUnitOfMeasurement(int unitOfMeasurement) {
        this.unitOfMeasurement = unitOfMeasurement;
    }

    public boolean recordRide() {
        return recordRide;
    }

    public void setRecordRide(boolean recordRide) {
        this.recordRide = recordRide;
    }

    public boolean doNotDisturb() {
        return doNotDisturb;
    }

    /**
     * Takes the document's raw flag, which is null when the field is absent: null counts as off.
     */
    public void setDoNotDisturb(Boolean doNotDisturb) {
        this.doNotDisturb = doNotDisturb != null && doNotDisturb;
    }

    /**
     * A shallow copy, so an edit can be tried without touching the session user.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        return null;
    }
}
