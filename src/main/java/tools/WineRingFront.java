/*
 * Adds a lazily built analytics client to the base Application.
 */
package tools;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * The app front's Application (the manifest's android:name). It adds the analytics client that
 * WRCustomizationFront identifies and resets.
 */
public class WineRingFront extends WineRingApp {

    // The Mixpanel project token of the app.
    private static final String MIXPANEL_TOKEN = "winering-front";

    /**
     * Built on the first getMixpanel call and never reset here.
     */
    private static MixpanelAPI mixpanel;

    /**
     * Created on first use, with the application context.
     */
    public static MixpanelAPI getMixpanel() {
        if (mixpanel == null) {
            // Passing false starts tracking as opted in.
            mixpanel = MixpanelAPI.getInstance(getAppContext(), MIXPANEL_TOKEN, false);
        }
        return mixpanel;
    }
}
