/*
 * View contract the connections presenter calls to replace the list it shows.
 */
package connections;

import base.BaseMvpView;

import java.util.ArrayList;

import models.Connection;

public interface ConnectionsMvpView extends BaseMvpView {
    void swapConnections(ArrayList<Connection> connections);
}
