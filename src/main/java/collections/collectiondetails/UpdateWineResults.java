package collections.collectiondetails;

import models.EventBus;

/**
 * Event sent when the wines of a collection changed in the local database, so a screen showing
 * that collection reloads it.
 */
public class UpdateWineResults extends EventBus {

    private long collectionId;

    //region Getters / Setters
    public long getCollectionId() {
        return collectionId;
    }
    //endregion

    public UpdateWineResults(long collectionId) {
        this.collectionId = collectionId;
    }
}
