/*
 * Runs a swipeable pager of wine pages fed by a static wine list, which the presenter replaces
 * through swapData after each sort or filter change. Each page talks back through the item
 * listener methods. moveToNext either advances or removes the current wine, and undoLastAction
 * re-inserts the last removed wine at its old index. showFilterDialog hands the chosen sort back
 * through filterAndSort, which passes it to the presenter. The jumpstart type must be read from
 * the arguments before onViewCreated builds the presenter with it, and setupLayout needs the pager
 * found in bindViews.
 */
package jumpstart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.BaseFragment;

import com.google.android.material.snackbar.Snackbar;
import com.ringit.wineringsdk.R;

import home.HomeInterface;
import home.HomeState;

import java.util.ArrayList;
import java.util.HashMap;

import journal.JournalType;
import journal.WineSortType;

import models.Collection;
import models.JumpstartType;
import models.Wine;
import models.WineResults;

import tools.Fonts;
import tools.WineRingApp;

import wine.WineFilterDialog;
import wine.consumer.winedetail.WineDetailInterface;

public class JumpstartWineControllerFragment extends BaseFragment implements JumpstartMvpView, BaseJumpstartFragment.JumpstartItemListener,
        WineFilterDialog.FilterListener, WineDetailInterface {

    private JumpstartType jumpstartType;
    private HomeInterface homeInterface;
    private JumpstartPresenter jumpstartPresenter;

    /**
     * Static, so every instance of this class shares one list. swapData replaces the reference,
     * while the adapter, the lookups and the move and undo methods read or edit it in place.
     */
    public static ArrayList<Wine> wines = new ArrayList<>();

    /**
     * Position the last removed wine had. It is only meaningful while recentlyRemovedWine is
     * non-null, which is the case between a removal in moveToNext and the next move or undo.
     */
    private int recentlyRemovedWineIndex;
    private Wine recentlyRemovedWine;

    private FragmentStatePagerAdapter adapter;

    /**
     * Stays null until the presenter calls availableChannelsReceived, and is passed as is to the
     * filter dialog.
     */
    private HashMap<Long, String> availableChannels;

    /**
     * Decides, through its journal types, whether moveToNext removes a rated or skipped wine or
     * only advances past it.
     */
    private WineSortType wineSortType;
    public ViewPager pager;

    @Override
    public void bindViews() {
        super.bindViews();

        pager = getView().findViewById(R.id.pager);
    }

    public static JumpstartWineControllerFragment newInstance(JumpstartType jumpstartType) {
        JumpstartWineControllerFragment jumpstartWineControllerFragment = new JumpstartWineControllerFragment();

        Bundle args = new Bundle();
        // The type survives fragment recreation in the arguments and is read back in
        // getDataFromIntent.
        args.putSerializable("jumpstartType", jumpstartType);
        jumpstartWineControllerFragment.setArguments(args);

        return jumpstartWineControllerFragment;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();

        jumpstartType = (JumpstartType) getArguments().getSerializable("jumpstartType");
        // A missing key yields null, which falls back to JUMPSTARTS.
        if(jumpstartType == null) {
            jumpstartType = JumpstartType.JUMPSTARTS;
        }

        wineSortType = WineSortType.getDefaultWineSortType(jumpstartType);

    }

    @Override
    public void jumpstartFinishedLoading() {

    }

    @Override
    public void availableChannelsReceived(HashMap<Long, String> availableChannels) {
        this.availableChannels = availableChannels;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before the presenter is built because the key is handed to its constructor.
        repeatingWorkKey = "jumpstart";

        jumpstartPresenter = new JumpstartPresenter(repeatingWorkKey, jumpstartType, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_jumpstart_controller, container, false);

        return rootView;
    }

    public void showSuccessSnack(String successStatement) {

        Snackbar snackbar = Snackbar.make(getView(), successStatement, Snackbar.LENGTH_LONG);

        snackbar.setActionTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.action));

        ViewGroup group = (ViewGroup) snackbar.getView();
        group.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));

        View view = snackbar.getView();
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackgroundText));
        textView.setTypeface(Fonts.getInstance().wrFontReg, Typeface.NORMAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));

        TextView snackbarAction = (TextView) view.findViewById(R.id.snackbar_action);
        snackbarAction.setTypeface(Fonts.getInstance().wrFontBold, Typeface.NORMAL);
        snackbarAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));

        // The action opens the home activity, looked up by class name at runtime, on its journal
        // state; CLEAR_TOP reuses an existing instance in the back stack. A missing class is only
        // printed.
        snackbar.setAction(getString(R.string.view_journal), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(JumpstartWineControllerFragment.this.getActivity(), Class.forName("home.HomeActivityFront"));
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("homeState", HomeState.JOURNAL);
                    JumpstartWineControllerFragment.this.startActivity(i);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        snackbar.show();


    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        adapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int pos) {
                // With a null or empty list the pager shows one blank page, matching getCount.
                // With 0 wines getCount is 1 and position 0 is JumpstartBlankFragment; with 3
                // wines positions 0 to 2 map to wines 0 to 2.
                if(wines != null && wines.size() != 0) {
                    Wine wine = wines.get(pos);
                    return JumpstartWineFragment.newInstance(jumpstartType, wine.getId(), wine.getMostRecentVintage().getId());
                } else {
                    return new JumpstartBlankFragment();
                }

            }

            @Override
            public int getCount() {
                return (wines != null && wines.size() != 0) ? wines.size() : 1;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes every notifyDataSetChanged rebuild all pages, so after a
                // removal, an insert or a swap each position shows the wine now at that index.
                return POSITION_NONE;
            }

            @Override
            public Parcelable saveState() {
                // Pages are rebuilt from the wine list anyway, so dropping the per-page saved
                // states keeps the saved bundle small.
                Bundle bundle = (Bundle) super.saveState();
                if (bundle != null) {
                    // Never maintain any states from the base class, just null it out
                    bundle.putParcelableArray("states", null);
                }
                return bundle;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
                try {
                    // A restore failure is logged and swallowed, and the pager starts without
                    // restored pages.
                    super.restoreState(state, loader);
                } catch (Exception e) {
                    Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage(), e);
                }
            }

        };

        pager.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null when the fragment is destroyed before onViewCreated ran.
        if(jumpstartPresenter != null) {
            jumpstartPresenter.detachView();
        }
    }

    @Override
    public void moveToNext(boolean remove, boolean rated) {
        // Only a removal made by this move can be undone.
        recentlyRemovedWine = null;
        if(!remove) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        } else if(rated && !wineSortType.getJournalTypes().contains(JournalType.RATING) || !rated && !wineSortType.getJournalTypes().contains(JournalType.WISHLIST)){
            recentlyRemovedWineIndex = pager.getCurrentItem();
            recentlyRemovedWine = wines.get(recentlyRemovedWineIndex);

            wines.remove(recentlyRemovedWineIndex);
            adapter.notifyDataSetChanged();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    @Override
    public void undoLastAction() {
        // Taken before re-inserting: true when the removed wine was last, for example 5 wines,
        // index 4 removed, size now 4. The pager then fell back a page, so after re-insertion it
        // steps forward onto the restored wine.
        boolean shouldAdvanceAutomatically = recentlyRemovedWineIndex == wines.size();

        // Nothing to put back when the last move removed no wine, or it was put back already.
        if (recentlyRemovedWine == null)
            return;

        wines.add(recentlyRemovedWineIndex, recentlyRemovedWine);
        recentlyRemovedWine = null;
        adapter.notifyDataSetChanged();

        if(shouldAdvanceAutomatically) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    @Override
    public void showFilterDialog() {
        // This fragment is passed as the FilterListener so the choice returns via filterAndSort.
        // availableChannels may still be null here.
        WineFilterDialog wineFilterDialog = WineFilterDialog.newInstance(jumpstartType, wineSortType, availableChannels, this);
        wineFilterDialog.show(getChildFragmentManager(), wineFilterDialog.getClass().getSimpleName());
    }

    @Override
    public void filterAndSort(WineSortType wineSortType) {
        this.wineSortType = wineSortType;

        // The presenter is expected to deliver the re-sorted wines through swapData; the pager
        // goes back to the first page.
        jumpstartPresenter.setWineSortType(wineSortType);

        pager.setCurrentItem(0);
    }

    @Override
    public void swapData(WineResults results) {
        // Copies the filtered wines into a new list and replaces the shared reference, then forces
        // every page to rebuild.
        wines = new ArrayList(results.getFilteredWines());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(homeInterface != null) {
            // Reports the jumpstart state to the host on every resume, and only when the host
            // implements HomeInterface.
            homeInterface.homeStateChanged(HomeState.JUMPSTART);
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
    public Collection getCollection() {
        return null;
    }

    @Override
    public Wine getWine() {
        return null;
    }

    @Override
    public Wine getWine(long wineId, long vintageId, long orderingId) {
        // Returns the first wine in the shared list whose id equals wineId, or null when none
        // does.
        for (Wine wine : wines) {
            if (wine.getId() == wineId) {

                if (wine.getOrdering() != null && wine.getOrdering().getId() == orderingId) {
                    return wine;
                }

                if (wine.getCollectionTag() != null && wine.getCollectionTag().getVintageId() != 0 && wine.getCollectionTag().getVintageId() == vintageId) {
                    return wine;
                }

                return wine;
            }


        }
        return null;
    }

    @Override
    public int getCurrentIndex(Wine wine) {
        // Matches by equals and gives -1 when the wine is not in the list.
        return wines.indexOf(wine);
    }

    @Override
    public int getTotalWineCount() {
        return wines.size();
    }

    @Override
    public void moveToPrevious() {
        // No animation flag is passed; ViewPager clamps out-of-range targets, so at the first page
        // this stays put.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    @Override
    public void moveToNext() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    @Override
    public boolean isDefaultSort() {
        return wineSortType.isDefault(jumpstartType);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so a later onResume does not call a detached host.
        homeInterface = null;
    }
}
