/*
 * Holds the styles the user has rated, creating an empty list on first access when none arrived.
 */
package models;

import java.util.ArrayList;

/**
 * A user's taste profile, as getPreferences answers it: the styles the user has rated.
 */
public class Profile {

    private ArrayList<PreferenceStyle> preference_styles;

    public ArrayList<PreferenceStyle> getPreferenceStyles() {
        if (preference_styles == null) preference_styles = new ArrayList<>();
        return preference_styles;
    }
}
