/*
 * Two sort orders, each constant carrying mutable filter flags: shipping, delivery, pickup,
 * direction and a vintage year. Enum constants are single instances, so setting a flag changes it
 * for every holder of that constant. In preferences the order is stored as 1 for distance or 2 for
 * price, and 0 means nothing has been saved yet.
 */
package wine.consumer.wheretobuy;

import tools.WRTools;

public enum  WhereToBuySortType {

    DISTANCE, PRICE;

    private boolean shipping;

    private boolean delivery;

    private boolean pickup;

    private boolean ascending;
    private int vintage_year;

    public boolean isShipping() {
        return shipping;
    }

    public void setShipping(boolean shipping) {
        this.shipping = shipping;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public boolean isPickup() {
        return pickup;
    }

    public void setPickup(boolean pickup) {
        this.pickup = pickup;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public int getVintage_year() {
        return vintage_year;
    }

    public void setVintage_year(int vintage_year) {
        this.vintage_year = vintage_year;
    }

    /**
     * Resets the DISTANCE constant itself to the state that isDefault checks: ascending, all three
     * fulfilment options on, and vintage -1 for no vintage filter.
     */
    public static WhereToBuySortType getDefaultWhereToBuySortType() {
        WhereToBuySortType type = WhereToBuySortType.DISTANCE;
        type.setAscending(true);
        type.setShipping(true);
        type.setDelivery(true);
        type.setPickup(true);
        type.setVintage_year(-1);

        return type;
    }

    public static WhereToBuySortType getLastWhereToBuySortType() {
        int sortType = WRTools.getSharedPreferences().getInt("WhereToBuySortType", 0);

        // 0 means nothing saved, 1 restores distance, and any other value restores price.
        if (sortType == 0) {
            return WhereToBuySortType.getDefaultWhereToBuySortType();
        } else if (sortType == 1) {
            WhereToBuySortType type = WhereToBuySortType.DISTANCE;
            type.setAscending(WRTools.getSharedPreferences().getBoolean("WhereToBuySortAscending", true));
            type.setShipping(WRTools.getSharedPreferences().getBoolean("WhereToBuySortShipping", true));
            type.setDelivery(WRTools.getSharedPreferences().getBoolean("WhereToBuySortDelivery", true));
            type.setPickup(WRTools.getSharedPreferences().getBoolean("WhereToBuySortPickup", true));
            // saveToSharedPrefs writes the vintage along with the type, so once a type has been
            // saved this key is present.
            type.setVintage_year(WRTools.getSharedPreferences().getInt("WhereToBuySortVintage", 0));
            return type;
        } else {
            WhereToBuySortType type = WhereToBuySortType.PRICE;
            type.setAscending(WRTools.getSharedPreferences().getBoolean("WhereToBuySortAscending", true));
            type.setShipping(WRTools.getSharedPreferences().getBoolean("WhereToBuySortShipping", true));
            type.setDelivery(WRTools.getSharedPreferences().getBoolean("WhereToBuySortDelivery", true));
            type.setPickup(WRTools.getSharedPreferences().getBoolean("WhereToBuySortPickup", true));
            type.setVintage_year(WRTools.getSharedPreferences().getInt("WhereToBuySortVintage", 0));
            return type;
        }
    }

    public boolean isDefault() {
        return (this == WhereToBuySortType.DISTANCE) && isAscending() && isShipping() && isDelivery() && isPickup() && getVintage_year() == -1;
    }

    public void saveToSharedPrefs() {
        // The order is stored as 1 or 2, never 0, so a saved type is never mistaken for the
        // unsaved state. Each value is written in its own edit, and apply writes it
        // asynchronously.
        WRTools.getSharedPreferences().edit().putInt("WhereToBuySortType", this == WhereToBuySortType.DISTANCE ? 1 : 2).apply();
        WRTools.getSharedPreferences().edit().putInt("WhereToBuySortVintage", getVintage_year()).apply();
        WRTools.getSharedPreferences().edit().putBoolean("WhereToBuySortAscending", isAscending()).apply();
        WRTools.getSharedPreferences().edit().putBoolean("WhereToBuySortShipping", isShipping()).apply();
        WRTools.getSharedPreferences().edit().putBoolean("WhereToBuySortDelivery", isDelivery()).apply();
        WRTools.getSharedPreferences().edit().putBoolean("WhereToBuySortPickup", isPickup()).apply();
    }

}
