/*
 * Lists the rating levels, each with a display label and two icon resources, and converts stored
 * rating values into them. Labels are resolved from the application context when the enum is first
 * loaded, so that context must exist before any use. Declaration order, LOVE first and NONE last,
 * is the order PreferenceStyleComparator sorts by.
 */
package models;

import com.ringit.wineringsdk.R;

import tools.WineRingApp;

public enum RatingType {
    LOVE(WineRingApp.getAppContext().getString(R.string.love),
         R.drawable.ic_badge_love_nocircle_black,
         R.drawable.ic_badge_love_filled
    ),

    LIKE(WineRingApp.getAppContext().getString(R.string.like),
         R.drawable.ic_badge_like_nocircle_black,
         R.drawable.ic_badge_like_filled
    ),

    SOSO(WineRingApp.getAppContext().getString(R.string.soso),
         R.drawable.ic_badge_soso_nocircle_black,
         R.drawable.ic_badge_soso_filled
    ),

    DISLIKE(WineRingApp.getAppContext().getString(R.string.dislike),
            R.drawable.ic_badge_dislike_nocircle_black,
            R.drawable.ic_badge_dislike_filled
    ),

    NONE(WineRingApp.getAppContext().getString(R.string.no_rating_data),
         R.drawable.ic_llsd_nocircle_black,
         R.drawable.ic_llsd_filled
    );

    private String header;
    private int drawable;
    private int drawableFilled;

    RatingType(String header, int drawable, int drawableFilled) {
        this.header = header;
        this.drawable = drawable;
        this.drawableFilled = drawableFilled;
    }

    public static RatingType getRatingTypeBasedOffTagValue(String tagValue) {
        // Checked first because switching on a null String throws; null, "0" and any unlisted
        // string all give NONE.
        if (tagValue == null) return NONE;

        switch (tagValue) {
            case "1": return DISLIKE;
            case "2": return SOSO;
            case "3": return LIKE;
            case "4": return LOVE;
            case "0": return NONE;
        }

        return NONE;
    }

    /**
     * Any value outside 1 to 4, for example 5 or -1, also falls through to NONE.
     */
    public static RatingType getRatingTypeBasedOffRatingValue(int rating) {
        switch (rating) {
            case 1: return DISLIKE;
            case 2: return SOSO;
            case 3: return LIKE;
            case 4: return LOVE;
        }

        // rating == 0 should default to this
        return NONE;
    }

    public String getHeader() {
        return header;
    }

    public int getDrawable() {
        return drawable;
    }

    public int getDrawableFilled() {
        return drawableFilled;
    }
}
