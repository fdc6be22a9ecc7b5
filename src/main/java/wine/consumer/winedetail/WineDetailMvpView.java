/*
 * getWine and getCollection give the presenter its inputs. The other methods are result callbacks,
 * one per presenter job, such as the new ratings or the collection a wine was added to, with
 * finish letting the presenter close the screen.
 */
package wine.consumer.winedetail;

import base.BaseMvpView;

import java.util.ArrayList;

import models.Collection;
import models.Tag;
import models.WILI;
import models.Wine;

/**
 * View for the wine detail screen; the presenter reads the current wine and collection through it
 * and reports each finished job on the main looper.
 */
public interface WineDetailMvpView extends BaseMvpView {

    Wine getWine();

    Collection getCollection();

    void wineFound(Wine wine);

    void wineUpdated();

    void WILIComplete(WILI result);

    void swapRatings(ArrayList<Tag> ratings);

    void addToCellarDone(Collection collection);

    void rateSuccess(boolean editTag);

    void wtbSuccess();

    void finish();
}
