/*
 * Holds one status snapshot of a tech-air system in the nested TechAirSystemStatus: two inflator
 * values, deployment counts, state, vest type, style number, serial number and a double-inflation
 * flag. Every field is read and written through plain getters and setters with no checks or
 * derived values. TechAirBatteryInfo has no members.
 */
package it.syneno;

import entities.TechAir;

import tools.Utils;

public class TechAirInfo {

    /**
     * Defaults before any setter runs: all ints are 0, serialNumber is an empty string rather than
     * null, doubleInflation is false, and state and vestType are null.
     */
    public static class TechAirSystemStatus{
        private int infl1;
        private int infl2;
        private int leftDeployments, availableDeployments;
        private TechAir.StateTechAir state;
        private Utils.TechVestType vestType;

        private int techStyle = 0;

        private String serialNumber = "";

        private boolean doubleInflation;

        public boolean isDoubleInflation() {
            return doubleInflation;
        }

        public void setDoubleInflation(boolean doubleInflation) {
            this.doubleInflation = doubleInflation;
        }

        public int getTechStyle() {
            return techStyle;
        }

        public void setTechStyle(int techStyle) {
            this.techStyle = techStyle;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public TechAir.StateTechAir getState() {
            return state;
        }

        public void setState(TechAir.StateTechAir state) {
            this.state = state;
        }

        public int getInfl1() {
            return infl1;
        }

        public void setInfl1(int infl1) {
            this.infl1 = infl1;
        }

        public int getInfl2() {
            return infl2;
        }

        public void setInfl2(int infl2) {
            this.infl2 = infl2;
        }

        public int getLeftDeployments() {
            return leftDeployments;
        }

        public void setLeftDeployments(int leftDeployments) {
            this.leftDeployments = leftDeployments;
        }

        public int getAvailableDeployments() {
            return availableDeployments;
        }

        /**
         * The chamberLeft argument is stored as availableDeployments, which is separate from
         * leftDeployments.
         */
        public void setAvailableDeployments(int chamberLeft) {
            this.availableDeployments = chamberLeft;
        }

        public Utils.TechVestType getVestType() {
            return vestType;
        }

        public void setVestType(Utils.TechVestType vestType) {
            this.vestType = vestType;
        }
    }

    /**
     * Non-static inner class, so each instance needs an enclosing TechAirInfo.
     */
    public class TechAirBatteryInfo {

    }

}
