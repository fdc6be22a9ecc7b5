/*
 * Callbacks the presenter uses on the search screen: swapData delivers result items and updateWine
 * refreshes one wine.
 */
package fenmevex.consumer.textsearch;

import base.BaseMvpView;
import base.BaseRecyclerViewItem;

import java.util.ArrayList;

import models.Wine;

public interface WineSearchMvpView extends BaseMvpView {

    void swapData(ArrayList<BaseRecyclerViewItem> wines);
    void updateWine(Wine wine);
}
