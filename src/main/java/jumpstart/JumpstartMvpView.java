/*
 * Callbacks the presenter makes from its main-thread handler: new wine results, end of loading,
 * and channel names by id.
 */
package jumpstart;

import base.BaseMvpView;

import java.util.HashMap;

import models.Wine;
import models.WineResults;

public interface JumpstartMvpView extends BaseMvpView {

    void swapData(WineResults swipeItItemsPair);

    Wine getWine();

    void jumpstartFinishedLoading();

    void availableChannelsReceived(HashMap<Long, String> stringHashMap);
}
