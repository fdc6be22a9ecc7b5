/*
 * A mutable holder pairing a Collection with a vintage id, passed along as one value.
 */
package models;

public class PassedToRatingList {
    private Collection collection;
    private long vintageId;

    public PassedToRatingList(Collection collection, long vintageId) {
        this.collection = collection;
        this.vintageId = vintageId;
    }

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public long getVintageId() {
        return vintageId;
    }

    public void setVintageId(long vintageId) {
        this.vintageId = vintageId;
    }
}
