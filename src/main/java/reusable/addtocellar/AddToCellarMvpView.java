/*
 * Callback through which the add-to-cellar presenter delivers loaded collections to its view.
 */
package reusable.addtocellar;

import base.BaseMvpView;

import java.util.ArrayList;

import models.Collection;

public interface AddToCellarMvpView extends BaseMvpView {

    void loadCollectionsDone(ArrayList<Collection> result);
}
