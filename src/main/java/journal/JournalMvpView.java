/*
 * View contract through which the presenter hands the fragment new journal results.
 */
package journal;

import base.BaseMvpView;

import models.WineResults;

public interface JournalMvpView extends BaseMvpView {

    void swapData(WineResults wineResults);
}
