package entities;

import tools.Utils;

/**
 * One checkable row of a choice dialog: a title and the vest model it stands for.
 */
public class AlertChoiceItem {

    private boolean checked;
    private final String title;
    private final Utils.TechVestBarCodeScanModel techVestType;

    public AlertChoiceItem(boolean checked, String title, Utils.TechVestBarCodeScanModel techVestType) {
        this.checked = checked;
        this.title = title;
        this.techVestType = techVestType;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public Utils.TechVestBarCodeScanModel getTechVestType() {
        return techVestType;
    }
}
