/*
 * Holds a list of messages and an optional update prompt read from its private fields. The getters
 * supply fallbacks when should_update or its parts are missing: no prompt, version 0, a localized
 * default message, and a store listing address built from the running app's package name.
 */
package models;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import tools.WRTools;
import tools.WineRingApp;

public class Config {

    private ArrayList<Message> messages;
    private ShouldUpdate should_update;

    private String platform;
    private String version;

    public boolean isShouldUpdate() {
        // A missing should_update means no prompt, not an error.
        return should_update != null && should_update.isDisplay();
    }

    public int getUpdateVersion() {
        return should_update != null ? should_update.getVersion() : 0;
    }

    public String getUpdateMessage() {
        // A null or whitespace-only message falls back to the update_required string resource.
        return should_update != null && !WRTools.isNullOrWhitespace(should_update.getMessage()) ?
                should_update.getMessage() : WineRingApp.getAppContext().getString(R.string.update_required);
    }

    public String getUpdateURL() {
        // A blank url falls back to the Google Play details page for this app's package.
        return should_update != null && !WRTools.isNullOrWhitespace(should_update.getUrl()) ?
                should_update.getUrl() :  "https://play.google.com/store/apps/details?id="+ WineRingApp.getAppContext().getPackageName();
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Its title is not used by any Config getter; display controls whether the prompt is shown.
     */
    public static class ShouldUpdate {
        private int version;
        private boolean display;
        private String title;
        private String message;
        private String url;

        public int getVersion() {
            return version;
        }

        public boolean isDisplay() {
            return display;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Message {
        private long id;
        private String name;
        private String description;
        private String slug;

        public String getDescription() {
            return description;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSlug() {
            return slug;
        }
    }
}
