/*
 * Lets the presenter hand the loaded followed connections to the picker screen.
 */
package recs.creategroup;

import base.BaseMvpView;

import java.util.ArrayList;

import models.Connection;

/**
 * View side of the group picker's presenter.
 */
public interface CreateGroupMvpView extends BaseMvpView {

    void getConnectionsSuccess(ArrayList<Connection> connections);
}
