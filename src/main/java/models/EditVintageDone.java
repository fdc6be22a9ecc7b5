/*
 * Event carrying a vintage that was edited. The vintage is fixed at construction.
 */
package models;

public class EditVintageDone extends EventBus {

    private Vintage vintage;

    //region Getters / Setters
    public Vintage getVintage() {
        return vintage;
    }
    //endregion

    public EditVintageDone(Vintage vintage) {
        this.vintage = vintage;
    }

}
