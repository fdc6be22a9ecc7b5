/*
 * Callbacks the presenter uses to push a new result list, a full redraw or one updated connection
 * into the screen.
 */
package connections.addconnection;

import base.BaseMvpView;
import base.BaseRecyclerViewItem;

import java.util.ArrayList;

import models.Connection;

public interface AddConnectionMvpView extends BaseMvpView {

    void swapData(ArrayList<BaseRecyclerViewItem> result);

    void notifyDataSetChanged();

    void swapConnection(Connection connection);
}
