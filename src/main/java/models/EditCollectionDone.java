/*
 * Event carrying a collection after an edit, with two flags: whether wine results should be
 * refreshed and whether the collection was deleted. The shorter constructors leave the omitted
 * flags false, and setters let a receiver or sender change any field afterwards.
 */
package models;

public class EditCollectionDone extends EventBus {

    private Collection collection;
    /**
     * Both flags default to false unless passed to a constructor or set.
     */
    private boolean updateWineResults;
    private boolean deleted;

    //region Getters / Setters
    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public boolean isUpdateWineResults() {
        return updateWineResults;
    }

    public void setUpdateWineResults(boolean updateWineResults) {
        this.updateWineResults = updateWineResults;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
    //endregion

    public EditCollectionDone(Collection collection) {
        this.collection = collection;
    }

    public EditCollectionDone(Collection collection, boolean updateWineResults) {
        this.collection = collection;
        this.updateWineResults = updateWineResults;
    }

    public EditCollectionDone(Collection collection, boolean updateWineResults, boolean deleted) {
        this.collection = collection;
        this.updateWineResults = updateWineResults;
        this.deleted = deleted;
    }
}
