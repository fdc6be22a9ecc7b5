/*
 * Callbacks through which brand, region and grape suggestion results, and replacement list data,
 * are delivered to the manager match view.
 */
package fenmevex.manager.match;

import base.BaseMvpView;
import base.BaseRecyclerViewItem;

import java.util.ArrayList;

public interface ManagerImageRecMatchMvpView extends BaseMvpView {

	void searchBrandsComplete(ArrayList<BaseRecyclerViewItem> items);

	void searchGeographiesComplete(ArrayList<BaseRecyclerViewItem> items);

	void searchGrapesComplete(ArrayList<BaseRecyclerViewItem> items);

	void swapData(ArrayList<BaseRecyclerViewItem> data);
}
