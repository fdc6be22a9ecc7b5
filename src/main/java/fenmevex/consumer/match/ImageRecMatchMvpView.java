/*
 * Contract the presenter uses to push a new list of wine results.
 */
package fenmevex.consumer.match;

import base.BaseMvpView;
import base.BaseRecyclerViewItem;

import java.util.ArrayList;

public interface ImageRecMatchMvpView extends BaseMvpView {
    void swapData(ArrayList<BaseRecyclerViewItem> wines);
}
