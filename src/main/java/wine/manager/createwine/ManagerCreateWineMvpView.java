/*
 * Callbacks the create-wine presenter calls on the main thread with search results for brands,
 * geographies and grapes, and after a wine is saved.
 */
package wine.manager.createwine;

import base.BaseMvpView;
import base.BaseRecyclerViewItem;

import java.util.ArrayList;

public interface ManagerCreateWineMvpView extends BaseMvpView {
    void hideKeyboard();

    void searchBrandsComplete(ArrayList<BaseRecyclerViewItem> list);

    void searchGeographiesComplete(ArrayList<BaseRecyclerViewItem> list);
    
    void searchGrapesComplete(ArrayList<BaseRecyclerViewItem> list);

    void createSuccess();
}
