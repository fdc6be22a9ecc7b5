/*
 * Lists the wine types, each with a lowercase key, a localized display name and a sort order, and
 * parses type strings back into them.
 */
package models;

import com.ringit.wineringsdk.R;

import tools.WineRingApp;

public enum WineType {
    /**
     * Display names are read from app resources when the enum is first loaded, so the app context
     * must already exist then. ALL shares order 4 with FORTIFIED.
     */
    RED("red", WineRingApp.getAppContext().getString(R.string.red),0), WHITE("white", WineRingApp.getAppContext().getString(R.string.white),1), ROSE("rosé", WineRingApp.getAppContext().getString(R.string.rose),2), SPARKLING("sparkling", WineRingApp.getAppContext().getString(R.string.sparkling),3), FORTIFIED("fortified", WineRingApp.getAppContext().getString(R.string.fortified),4), ALL("all", WineRingApp.getAppContext().getString(R.string.all),4);

    private String name;
    private String displayName;
    private int order;

    private WineType(String wineType, String displayName, int order) {
        this.name = wineType;
        this.displayName = displayName;
        this.order = order;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public static WineType getWineTypeFromString(String type) {

        // Matching ignores case; a null type throws NullPointerException here. "all" and any
        // unknown string return null.
        if(type.equalsIgnoreCase("red")){
            return WineType.RED;
        }
        else if (type.equalsIgnoreCase("white")){
            return WineType.WHITE;
        }
        else if (type.equalsIgnoreCase("rosé")){
            return WineType.ROSE;
        }
        else if (type.equalsIgnoreCase("fortified")){
            return WineType.FORTIFIED;
        }
        else if (type.equalsIgnoreCase("sparkling")){
            return WineType.SPARKLING;
        } else {
            return null;
        }

    }
}
