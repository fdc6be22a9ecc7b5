/*
 * Callbacks the channels presenter makes on its view: replace the list items and report a saved
 * collection.
 */
package channels;

import base.BaseMvpView;
import base.BaseRecyclerViewItem;

import java.util.ArrayList;

import models.Collection;

public interface ChannelsMvpView extends BaseMvpView {
    void swapData(ArrayList<BaseRecyclerViewItem> collections);
    void collectionSaved(Collection collection);
}
