/*
 * A FlexibleAdapter that keeps the full, unfiltered list in items, beside the displayed list, and
 * applies the current filter itself on the main thread whenever the data or the filter changes.
 * After each update or filter it shows the fast scroller only at ten or more displayed items and
 * shows the empty view when nothing is displayed. Once handleSearchBarScrolling receives an app
 * bar, the search container collapses on scroll only while the list doesn't fully fit on screen.
 */
package base;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.android.material.appbar.AppBarLayout;
import com.ringit.wineringsdk.R;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BaseAdapter extends FlexibleAdapter<AbstractFlexibleItem>
{
	private  int variation;
	private boolean dontCheckSearchOnPostUpdate;
	private Object passedObject;
	private SupplementaryOnItemClickListener supplementaryOnItemClickListener;
	private MultiSupplementaryOnItemClickListener multiSupplementaryOnItemClickListener;
	private View empty;
	private RecyclerView.LayoutManager layoutManager;
	private View appBarLayout;
	private View searchViewContainer;
	/**
	 * The source list that filtering reads from. updateDataSet replaces it with the caller's list
	 * object, and the add and remove helpers change it in step with the displayed list.
	 */
	private List items = new ArrayList<>();
	
	/**
	 * setOpenOnlyOne means opening one row's swipe layout closes any other open row.
	 */
	private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
	
	/**
	 * The same listeners object goes to FlexibleAdapter and is also stored under each
	 * supplementary click interface it implements; it may implement both or neither.
	 */
	public BaseAdapter( Object listeners )
	{
		super( null, listeners );
		
		viewBinderHelper.setOpenOnlyOne( true );
		
		if( listeners instanceof SupplementaryOnItemClickListener )
			supplementaryOnItemClickListener = (SupplementaryOnItemClickListener) listeners;
		if( listeners instanceof MultiSupplementaryOnItemClickListener )
			multiSupplementaryOnItemClickListener = (MultiSupplementaryOnItemClickListener) listeners;
	}
	
	public BaseAdapter( View empty, Object listeners )
	{
		this( listeners );
		this.empty = empty;
	}
	
	public void setDontCheckSearchOnPostUpdate( boolean skip )
	{
		this.dontCheckSearchOnPostUpdate = skip;
	}
	
	public ViewBinderHelper getViewBinderHelper()
	{
		return viewBinderHelper;
	}
	
	/**
	 * Search-bar scrolling stays off until this gets a non-null app bar, because
	 * checkIfSearchBarShouldScroll does nothing while layoutManager is null. The app bar must
	 * contain R.id.search_container and sit in a CoordinatorLayout, since the turn-on and turn-off
	 * methods cast their layout params.
	 */
	public void handleSearchBarScrolling( RecyclerView.LayoutManager layoutManager, View appBarLayout )
	{
		if( appBarLayout != null )
		{
			this.layoutManager = layoutManager;
			this.appBarLayout = appBarLayout;
			this.searchViewContainer = appBarLayout.findViewById( R.id.search_container );
		}
	}
	
	public void setVariation( int variation )
	{
		this.variation = variation;
		
		// A full rebind so every row redraws for the new variation.
		notifyDataSetChanged();
		
		checkIfSearchBarShouldScroll();
		toggleFastScroller();
	}
	
	public int getVariation()
	{
		return variation;
	}
	
	public Object getPassedObject()
	{
		return passedObject;
	}
	
	public void setPassedObject( Object dataToBeProcessed )
	{
		this.passedObject = dataToBeProcessed;
	}
	
	@Override
	protected void onPostUpdate()
	{
		super.onPostUpdate();
		// After setDontCheckSearchOnPostUpdate(true), data updates leave the search bar state
		// alone; filtering still rechecks it.
		if( !dontCheckSearchOnPostUpdate )
			checkIfSearchBarShouldScroll();
		toggleFastScroller();
	}
	
	@Override
	protected void onPostFilter()
	{
		super.onPostFilter();
		
		checkIfSearchBarShouldScroll();
		toggleFastScroller();
	}
	
	public void checkIfSearchBarShouldScroll()
	{
		if( layoutManager != null )
		{
			// The 10 ms delay lets layout finish so visible positions are current. With 20 items,
			// a last fully visible position of 19 means everything fits and scrolling turns off,
			// while 12 turns it on. With 0 items the result -1 equals getItemCount() - 1, so
			// scrolling turns off. A non-linear layout manager changes nothing.
			getRecyclerView().postDelayed( () ->
			                               {
				                               if( layoutManager instanceof LinearLayoutManager )
				                               {
					                               LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
					                               if( linearLayoutManager.findLastCompletelyVisibleItemPosition() != getItemCount() - 1 )
					                               {
						                               if( linearLayoutManager.findLastCompletelyVisibleItemPosition() != getItemCount() )
							                               turnOnSearchBarScrolling();
						                               else
							                               turnOffSearchBarScrolling();
					                               }
					                               else
						                               turnOffSearchBarScrolling();
				                               }
			                               }, 10 );
		}
	}
	
	public void turnOffSearchBarScrolling()
	{
		// Scroll flags of 0 pin the search container, and removing the behavior stops the app bar
		// from reacting to list scrolls.
		AppBarLayout.LayoutParams searchViewContainerParams = (AppBarLayout.LayoutParams) searchViewContainer.getLayoutParams();
		searchViewContainerParams.setScrollFlags( 0 );
		searchViewContainer.setLayoutParams( searchViewContainerParams );
		CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
		appBarLayoutParams.setBehavior( null );
		appBarLayout.setLayoutParams( appBarLayoutParams );
	}
	
	public void turnOnSearchBarScrolling()
	{
		AppBarLayout.LayoutParams searchViewContainerParams = (AppBarLayout.LayoutParams) searchViewContainer.getLayoutParams();
		// SCROLL with ENTER_ALWAYS hides the search container as the list scrolls and brings it
		// back on any scroll the other way; a new AppBarLayout.Behavior is installed for this.
		searchViewContainerParams.setScrollFlags( AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS );
		searchViewContainer.setLayoutParams( searchViewContainerParams );
		CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
		appBarLayoutParams.setBehavior( new AppBarLayout.Behavior() );
		appBarLayout.setLayoutParams( appBarLayoutParams );
	}
	
	public SupplementaryOnItemClickListener getSupplementaryOnItemClickListener()
	{
		return supplementaryOnItemClickListener;
	}
	
	public List getItems()
	{
		return this.items;
	}
	
	//	if the onCreateBubbleText returns null, the BubbleScroller won't display
	//	useful if the header doesn't have data that could be used for the background bubble
	public String onCreateBubbleText( int position )
	{
		// Headers supply their own bubble text. Any other item is cast to BaseRecyclerViewItem and
		// borrows its header's text, or gives null when it has no header.
		IFlexible item = getItem( position );
		if( item != null )
		{
			if( item instanceof BaseRecyclerViewHeader )
				return ((BaseRecyclerViewHeader) getItem( position )).getBubbleText();
			else
			{
				BaseRecyclerViewItem baseRecyclerViewItem = (BaseRecyclerViewItem) getItem( position );
				if( baseRecyclerViewItem.getHeader() != null )
					return baseRecyclerViewItem.getHeader().getBubbleText();
				else
					return null;
			}
		}
		else
			return null;
	}
	
	public void updateDataSet( List items )
	{
		// The displayed list is rebuilt before items is replaced. toggleError and
		// toggleFastScroller then read the displayed count, so a filter that matches nothing also
		// shows the empty view.
		showFiltered( items );
		
		// The caller's list object is stored as it is, so later addToAdapter and removeFromAdapter
		// calls change the caller's list too.
		this.items = items;
		
		toggleError();
		toggleFastScroller();
	}
	
	/**
	 * Shows the items that pass the current filter. FlexibleAdapter filters in the background and
	 * only when the filter changes; filtering here, on the main thread, applies an unchanged filter
	 * to a new list and lets no earlier filtering end after newer data.
	 */
	private void showFiltered( List items )
	{
		if( hasFilter() )
		{
			Serializable filter = getFilter( Serializable.class );
			List<AbstractFlexibleItem> filtered = new ArrayList<>();
			// Every entry must be an AbstractFlexibleItem; FlexibleAdapter's filterObject decides
			// whether it matches the current filter.
			for( Object item : items )
				if( filterObject( (AbstractFlexibleItem) item, filter ) )
					filtered.add( (AbstractFlexibleItem) item );
			// The filter is cleared around super.updateDataSet and restored afterwards, so the
			// base adapter takes the already filtered list with no active filter.
			super.setFilter( null );
			super.updateDataSet( filtered );
			super.setFilter( filter );
		}
		else
			super.updateDataSet( new ArrayList<>( items ) );
	}
	
	public void setFilter( Serializable filter )
	{
		// Applied even when unchanged: hasNewFilter follows FlexibleAdapter's own background
		// filtering, which this adapter does not run.
		if( items != null )
		{
			super.setFilter( filter );
			showFiltered( items );
			// Called directly, because the base adapter's background filtering, which normally
			// triggers it, never runs for this adapter.
			onPostFilter();
		}
	}
	
	public MultiSupplementaryOnItemClickListener getMultiSupplementaryOnItemClickListener()
	{
		return multiSupplementaryOnItemClickListener;
	}
	
	public void toggleFastScroller()
	{
		if( getFastScroller() != null )
			if( getItemCount() >= 10 )
			{
				getFastScroller().setEnabled( true );
				getFastScroller().setVisibility( View.VISIBLE );
			}
			else
			{
				getFastScroller().setEnabled( false );
				getFastScroller().setVisibility( View.GONE );
			}
	}
	
	public void toggleError()
	{
		if( empty != null )
			if( getItemCount() == 0 )
				empty.setVisibility( View.VISIBLE );
			else
				empty.setVisibility( View.GONE );
	}
	
	@Override
	public void setFastScroller( FastScroller fastScroller )
	{
		super.setFastScroller( fastScroller );
		toggleFastScroller();
		checkIfSearchBarShouldScroll();
	}
	
	public void clearDataSet()
	{
		// Going through updateDataSet clears items, shows the empty view and hides the fast
		// scroller in one step.
		this.updateDataSet( new ArrayList<>() );
	}
	
	public interface SupplementaryOnItemClickListener
	{
		void onSupplementaryItemClick( FlexibleAdapter adapter, int position, int itemType );
	}
	
	public interface MultiSupplementaryOnItemClickListener
	{
		void onSupplementaryItemClick( View view, int position, int itemType );
	}
	
	public void removeFromAdapter( int position )
	{
		// The displayed item is looked up by position and removed from the stored list by
		// identity, since a filter may leave the two lists unaligned.
		items.remove( getItem( position ) );
		removeItem( position );
	}
	
	public void addToAdapter( AbstractFlexibleItem item )
	{
		items.add( item );
		// The item is appended to the end of each list. Under a filter the two lists can differ in
		// length, so its index in items and its displayed position may differ.
		addItem( getItemCount(), item );
	}
	
	public void addToAdapter( int position, AbstractFlexibleItem item )
	{
		// One position is used for both lists. They line up only when no filter hides items before
		// that position.
		items.add( position, item );
		addItem( position, item );
	}
}
