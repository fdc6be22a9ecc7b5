package collections.collections;

import base.BaseMvpView;

import java.util.ArrayList;

import models.Channel;
import models.Collection;

/**
 * View contract that CollectionsPresenter drives.
 */
public interface CollectionsMvpView extends BaseMvpView {

    void channelUpdated(Channel channel);

    /**
     * Called on the main thread with the full new list, which replaces the old one.
     */
    void swapData(ArrayList<Collection> collections);
}
