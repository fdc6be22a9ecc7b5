/*
 * Event reporting an edited group ordering, together with whether that ordering was deleted. The
 * constructor requires both values, and setters allow later changes.
 */
package models;

public class EditOrderingDone extends EventBus {

    private Collection.Version.Group.Ordering ordering;
    private boolean deleted;

    //region Getters / Setters
    public Collection.Version.Group.Ordering getOrdering() {
        return ordering;
    }

    public void setOrdering(Collection.Version.Group.Ordering ordering) {
        this.ordering = ordering;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
    //endregion

    public EditOrderingDone(Collection.Version.Group.Ordering ordering, boolean deleted) {
        this.ordering = ordering;
        this.deleted = deleted;
    }
}
