/*
 * Callbacks the presenter makes when loading finishes and when saving finishes.
 */
package collections.editcollection;

import base.BaseMvpView;

public interface EditCollectionMvpView extends BaseMvpView {

    public void loadDone();

    void editCollectionDone(long collection_id);
}
