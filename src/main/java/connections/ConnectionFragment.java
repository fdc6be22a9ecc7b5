package connections;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseAdapter;
import base.BaseListFragment;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;

import models.Connection;

import tools.WRTools;

import views.VerticalSpaceItemDecoration;

/**
 * One tab of the connections pager: the user's connections of one type, with a search box, pull to
 * refresh, and a follow button on each row.
 */
public class ConnectionFragment extends BaseListFragment implements ConnectionsMvpView, SwipeRefreshLayout.OnRefreshListener,
        BaseAdapter.SupplementaryOnItemClickListener {

    private ConnectionsPresenter connectionsPresenter;
    private ConnectionType connectionType;
    private BaseAdapter adapter;

    public static ConnectionFragment newInstance(ConnectionType connectionType) {
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("connectionType", connectionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        connectionType = (ConnectionType) getArguments().getSerializable("connectionType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the presenter is built, since the presenter receives this key.
        repeatingWorkKey = "connections";
        connectionsPresenter = new ConnectionsPresenter(repeatingWorkKey, connectionType, this);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        adapter = new BaseAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));
        // Returning false lets the touch still reach scrolling and row clicks.
        recyclerView.setOnTouchListener((v, event) -> {
            WRTools.hideKeyboard(v);
            return false;
        });

        swipeRefreshLayout.setOnRefreshListener(this);

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher can fire after the fragment is detached, when the adapter must not
                // be filtered.
                if (isAdded()) {
                    adapter.setFilter(editable.toString());
                }
            }
        });
        searchView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH && isAdded()) {
                WRTools.hideKeyboard(getView());
                return true;
            }
            return false;
        });

        emptyText.setText(getString(R.string.no_connections));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter lives with the view: the pager drops the views of far tabs and makes them
        // (and a new presenter) again when they come back. Null if the view was never created.
        if (connectionsPresenter != null) {
            connectionsPresenter.detachView();
        }
    }

    @Override
    public void onRefresh() {
        searchView.setText("");
        connectionsPresenter.pulledToRefresh();
    }

    @Override
    public void swapConnections(ArrayList<Connection> connections) {
        // Results can arrive after the fragment has left its activity.
        if (isAdded()) {
            adapter.updateDataSet(connections);
            emptyLayout.setVisibility(connections.size() == 0 ? View.VISIBLE : View.GONE);
            // New data is shown unfiltered; clearing the box also resets the adapter filter.
            searchView.setText("");
        }
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int type, int position) {
        IFlexible iFlexible = adapter.getItem(position);

        if (iFlexible instanceof Connection) {
            connectionsPresenter.toggleFollow((Connection) iFlexible);
        }
    }
}
