/*
 * Event carrying a user collection after an edit, with flags for deletion and for whether a code
 * was entered. The two-argument constructor leaves codeEntered false.
 */
package models;

public class EditUserCollectionDone extends EventBus {

    private UserCollection userCollection;
    private boolean deleted;
    private boolean codeEntered;

    //region Getters / Setters
    public UserCollection getUserCollection() {
        return userCollection;
    }

    public void setUserCollection(UserCollection userCollection) {
        this.userCollection = userCollection;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isCodeEntered() {
        return codeEntered;
    }
    //endregion

    public EditUserCollectionDone(UserCollection userCollection, boolean deleted) {
        this.userCollection = userCollection;
        this.deleted = deleted;
    }

    public EditUserCollectionDone(UserCollection userCollection, boolean deleted, boolean codeEntered) {
        // Reuses the two-argument constructor and then sets codeEntered. No setter exists for it,
        // so only this constructor can make it true.
        this(userCollection, deleted);
        this.codeEntered = codeEntered;
    }
}
