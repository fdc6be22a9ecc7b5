package collections.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseAdapter;
import base.BaseListFragment;

import collections.collectiondetails.CollectionDetailsActivity;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import home.HomeInterface;
import home.HomeState;

import java.util.ArrayList;

import models.Channel;
import models.Collection;

import views.VerticalSpaceItemDecoration;

/**
 * List of collections: one channel's collections when built with a channel, otherwise the user's
 * own cellars (also the home's collections section). A row opens the collection; a row's button
 * saves or unsaves it.
 */
public class CollectionsFragment extends BaseListFragment implements CollectionsMvpView, SwipeRefreshLayout.OnRefreshListener,
        FlexibleAdapter.OnItemClickListener, BaseAdapter.SupplementaryOnItemClickListener {

    private CollectionsPresenter collectionsPresenter;
    /**
     * Set in onAttach only when the host implements HomeInterface and cleared in onDetach.
     */
    private HomeInterface homeInterface;
    private BaseAdapter adapter;
    /**
     * Null for the user's cellars.
     */
    private Channel channel;

    public static CollectionsFragment newInstance() {
        return new CollectionsFragment();
    }

    public static CollectionsFragment newInstance(Channel channel) {
        CollectionsFragment fragment = new CollectionsFragment();
        Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        if (getArguments() != null) {
            channel = getArguments().getParcelable("channel");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_collections, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the presenter is built, since the presenter receives this key.
        repeatingWorkKey = channel != null ? "collections" : "cellar";

        if (channel != null) {
            collectionsPresenter = new CollectionsPresenter(repeatingWorkKey, channel, this);
        } else {
            collectionsPresenter = new CollectionsPresenter(repeatingWorkKey, true, this);
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        adapter = new BaseAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));
        // A channel's collections carry month headers; the cellars have none.
        adapter.setDisplayHeadersAtStartUp(true);

        swipeRefreshLayout.setOnRefreshListener(this);

        title.setText(channel != null ? channel.getName() : getString(R.string.my_collections));
        emptyText.setText(getString(channel != null ? R.string.no_collections_channel : R.string.no_collections_cellar));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (homeInterface != null) {
            homeInterface.homeStateChanged(HomeState.VIEW_COLLECTIONS);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeInterface) {
            homeInterface = (HomeInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeInterface = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if the view was never created.
        if (collectionsPresenter != null) {
            collectionsPresenter.detachView();
        }
    }

    @Override
    public void onRefresh() {
        collectionsPresenter.pulledToRefresh();
    }

    @Override
    public void channelUpdated(Channel channel) {
        if (isAdded() && channel != null) {
            title.setText(channel.getName());
        }
    }

    @Override
    public void swapData(ArrayList<Collection> collections) {
        // Results can arrive after the fragment has left its activity.
        if (isAdded()) {
            adapter.updateDataSet(collections);
            emptyLayout.setVisibility(collections.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onItemClick(View view, int position) {
        IFlexible iFlexible = adapter.getItem(position);

        if (iFlexible instanceof Collection) {
            // The user's own cellars open managed; a channel's collections open for browsing.
            Intent intent = new Intent(getActivity(), CollectionDetailsActivity.class);
            intent.putExtra("collection_id", ((Collection) iFlexible).getId());
            intent.putExtra("personalCellar", channel == null);
            intent.putExtra("manage", channel == null);
            startActivity(intent);
        }

        return false;
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int type, int position) {
        IFlexible iFlexible = adapter.getItem(position);

        if (iFlexible instanceof Collection) {
            collectionsPresenter.toggleSaveToSavedLists((Collection) iFlexible);
        }
    }
}
