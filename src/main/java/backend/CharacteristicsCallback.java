package backend;

import tools.Utils;

/**
 * Deprecated along with its only method; avoid adding new implementations.
 */
@Deprecated
public interface CharacteristicsCallback {

    /**
     * Callback for a changed value of the number of deployments left
     *
     * @param type   type of vest
     * @param serialNumber serial number of the vest
     * @param value  deployment number
     */
    @Deprecated
    void onLeftDeploymentChanged(Utils.TechVestType type, String serialNumber, int value);
}
