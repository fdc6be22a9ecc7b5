/*
 * Callbacks through which the presenter hands the fragment sorted lists of the user's cellar
 * collections and of other nearby collections.
 */
package recs.locationlist;

import base.BaseMvpView;

import java.util.ArrayList;

import models.LocCollection;

public interface LocationListMvpView extends BaseMvpView {
    void gotCellars(ArrayList<LocCollection> collectionsPassed);
    void gotNearby(ArrayList<LocCollection> collectionsPassed);
}
