/*
 * Callbacks that the manager wine-search presenter uses: swapping in results, refreshing the list,
 * and closing after a successful submit.
 */
package fenmevex.manager.textsearch;

import base.BaseMvpView;
import base.BaseRecyclerViewItem;

import java.util.ArrayList;

public interface ManagerWineSearchMvpView extends BaseMvpView {

    void swapData(ArrayList<BaseRecyclerViewItem> results);

    void finish();

    void notifyDatasetChanged();

    void submitSuccess();
}
