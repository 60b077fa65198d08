package entities;

/**
 * Inflator codes of a "blue" vest: a Firestore "techAirBlue" document (key "isRed" maps to setRed)
 * and a row of the Room techAirBlue table.
 */
public class TechAirBlue {

    private String id;
    private String serialNumber;
    private String inflator_1;
    private String inflator_2;
    private boolean red;

    public TechAirBlue() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getInflator_1() {
        return inflator_1;
    }

    public void setInflator_1(String inflator_1) {
        this.inflator_1 = inflator_1;
    }

    public String getInflator_2() {
        return inflator_2;
    }

    public void setInflator_2(String inflator_2) {
        this.inflator_2 = inflator_2;
    }

    public boolean isRed() {
        return red;
    }

    public void setRed(boolean red) {
        this.red = red;
    }
}
