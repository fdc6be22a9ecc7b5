/*
 * A fixed set of list sections, each with a localized title, a relationship key and a flag
 * recording whether its tutorial was seen. The titles are read from the app context when the enum
 * first loads, so that context must exist before any constant is used.
 */
package models;

import com.ringit.wineringsdk.R;

import tools.WRTools;
import tools.WineRingApp;

public enum JumpstartType {

    FASTTRACKS(WineRingApp.getAppContext().getString(R.string.fast_tracks)),
    JUMPSTARTS(WineRingApp.getAppContext().getString(R.string.jumpstart)),
    PURCHASES(WineRingApp.getAppContext().getString(R.string.purchase_history));

    private String title;

    private JumpstartType(String title) {
        this.title = title;
    }

    /**
     * Maps each constant to a fixed lowercase key; "N/A" is returned only for a constant not
     * listed in the switch.
     */
    public String getRelationshipType() {
        switch (this) {
            case PURCHASES:
                return "purchase";
            case FASTTRACKS:
                return "fasttrack";
            case JUMPSTARTS:
                return "jumpstart";
        }

        return "N/A";
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each section has its own shared-preferences key, and an unset key reads as false.
     */
    public boolean hasSeenSectionTutorial() {
        switch (this) {
            case PURCHASES:
                return WRTools.getSharedPreferences().getBoolean("hasSeenPurchasesTutorial", false);

            case FASTTRACKS:
                return WRTools.getSharedPreferences().getBoolean("hasSeenFastTracksTutorial", false);

            case JUMPSTARTS:
                return WRTools.getSharedPreferences().getBoolean("hasSeenJumpstartTutorial", false);
        }

        return false;
    }

}
