/*
 * Defines the two refinement modes, each with a display name, empty-state text, optional button
 * text, info text and tab position. The texts are read once, when the enum is first used, from app
 * resources. Some can be overridden by shared-preference values under keys "18", "2" and "21", but
 * changes made after that first use are not seen. Tab position 0 maps to MORE_EXPERIENCE and any
 * other position to CONFLICT.
 */
package recs;

import com.ringit.wineringsdk.R;

import tools.WRTools;
import tools.WineRingApp;

public enum RefineType {
    /**
     * CONFLICT has no empty-state button text (null) and sits at tab position 1.
     */
    CONFLICT(WineRingApp.getAppContext().getString(R.string.conflict_suggestions), WRTools.getSharedPreferences().getString("18", WineRingApp.getAppContext().getString(R.string.great_news_styles)), null, WRTools.getSharedPreferences().getString("2", WineRingApp.getAppContext().getString(R.string.conflict_info)), 1),
    /**
     * MORE_EXPERIENCE's info text comes only from resources, while its empty text can be
     * overridden through preference key "21".
     */
    MORE_EXPERIENCE(WineRingApp.getAppContext().getString(R.string.low_experience_suggestions), WRTools.getSharedPreferences().getString("21", WineRingApp.getAppContext().getString(R.string.more_experience_info)), WineRingApp.getAppContext().getString(R.string.rate_some_wines), WineRingApp.getAppContext().getString(R.string.more_experience_info), 0);

    private String displayName;
    private String emptyText;
    private String emptyButtonText;
    private String infoText;
    private int position;

    RefineType(String displayName, String emptyText, String emptyButtonText, String infoText, int position) {
        this.displayName = displayName;
        this.emptyText = emptyText;
        this.emptyButtonText = emptyButtonText;
        this.infoText = infoText;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmptyText() {
        return emptyText;
    }

    public String getEmptyButtonText() {
        return emptyButtonText;
    }

    public String getInfoText() {
        return infoText;
    }

    /**
     * Any position other than 0, including negative numbers or values above 1, returns CONFLICT.
     */
    public static RefineType getRefineTypeBasedOffTabPosition(int position) {
        if (position == 0) {
            return MORE_EXPERIENCE;
        } else {
            return CONFLICT;
        }
    }
}
