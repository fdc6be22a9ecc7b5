/*
 * The view calls that WhereToBuyPresenter drives: one receives the result list and the other the
 * wine loaded from the database.
 */
package wine.consumer.wheretobuy;

import base.BaseMvpView;

import java.util.ArrayList;

import models.WTBContainer;
import models.Wine;

public interface WhereToBuyMvpView extends BaseMvpView {

    void swapData(ArrayList<WTBContainer> wtbContainers);

    void getWineSuccess(Wine wine);

}
