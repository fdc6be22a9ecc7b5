package collections.collectiondetails;

import base.BaseMvpView;

import java.io.File;

import models.Collection;
import models.Wine;
import models.WineResults;

/**
 * View contract that CollectionDetailsPresenter drives; its handler calls these on the main thread.
 */
public interface CollectionDetailsMvpView extends BaseMvpView {

    void swapData(WineResults wineResults);

    void collectionUpdated(Collection collection);

    void collectionFinishedLoading();

    void downloadSuccess(File file);

    void collectionDeleted();

    void error();

    void updateWine(Wine wine);
}
