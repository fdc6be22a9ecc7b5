/*
 * Copies the Wine items of WinesActivity.wines into its own list, finds the starting page, and
 * lets a FragmentStatePagerAdapter build one WineDetailFragment per list entry. As
 * WineDetailInterface it answers the pages' lookups from that same list. The list is the shared
 * state: pages are built from it by position, the lookup methods search it, and the two event
 * handlers replace entries in place and then repost the new copy so the matching page refreshes
 * its card. The fragment stays registered on the EventBus from onCreate to onDestroy.
 */
package wine.consumer.winedetail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.BaseFragment;
import base.BaseRecyclerViewItem;

import collections.collectiondetails.UpdateWineResults;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import models.Collection;
import models.Wine;
import models.WineResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tools.DBHelper;
import tools.WRTools;

/**
 * Pages through the wines handed to WinesActivity, one WineDetailFragment per wine, starting at
 * the wine that was tapped.
 */
public class WinesFragment extends BaseFragment implements WineDetailInterface {

    /**
     * The Wine items of WinesActivity.wines. When the tapped wine is not among them the list
     * starts empty, a single page loads the wine by id, and WineDetailFragment.wineFound adds it.
     */
    public ArrayList<Wine> wines = new ArrayList<>();

    public ViewPager pager;
    private FragmentStatePagerAdapter adapter;

    /**
     * Null outside a collection, so a collection left over from an earlier screen is not used.
     */
    private Collection collection;

    private long wine_id;
    private long orderingId;
    private boolean manage;
    private boolean personalCellar;
    private boolean inCollection;
    private String rateSourceLocation;
    /**
     * Index of the tapped wine in wines; it stays 0 when the list is cleared.
     */
    private int firstPosition;

    /**
     * The launch options travel as arguments; only the list and the collection come through static
     * fields.
     */
    public static WinesFragment newInstance(long wine_id, long orderingId, boolean manage, boolean personalCellar, boolean inCollection, String rateSourceLocation) {
        WinesFragment fragment = new WinesFragment();
        Bundle args = new Bundle();
        args.putLong("wine_id", wine_id);
        args.putLong("orderingId", orderingId);
        args.putBoolean("manage", manage);
        args.putBoolean("personalCellar", personalCellar);
        args.putBoolean("inCollection", inCollection);
        args.putString("rateSourceLocation", rateSourceLocation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();

        wine_id = getArguments().getLong("wine_id");
        orderingId = getArguments().getLong("orderingId");
        manage = getArguments().getBoolean("manage");
        personalCellar = getArguments().getBoolean("personalCellar");
        inCollection = getArguments().getBoolean("inCollection");
        rateSourceLocation = getArguments().getString("rateSourceLocation");

        // The static collection is used only when the launch says inCollection.
        collection = inCollection ? WinesActivity.collection : null;

        if (WinesActivity.wines != null) {
            for (BaseRecyclerViewItem item : WinesActivity.wines) {
                if (item instanceof Wine) {
                    wines.add((Wine) item);
                }
            }
        }

        // The lookup passes vintage 0, so a collection entry is matched by orderingId and any
        // other wine by wine_id.
        Wine first = getWine(wine_id, 0, orderingId);
        if (first == null) {
            // Clearing the whole list puts the pager in single-page mode, where getItem loads
            // wine_id by itself and firstPosition keeps 0.
            wines.clear();
        } else {
            firstPosition = getCurrentIndex(first);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not only while it is visible, so replacements
        // also reach pages that were swiped away.
        registerEventBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wines, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeEventBus();
    }

    /**
     * A wine made on the device was uploaded (UploadDirtyWines posts the server's copy, equal to the
     * local one through its old id): the page shows the uploaded copy from now on, so a rating
     * goes to the server's wine instead of making the local one again. Posted again so its card's
     * presenter, which knows the copy now, refreshes the card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wineUploaded(Wine uploaded) {
        for (int i = 0; i < wines.size(); i++) {
            Wine wine = wines.get(i);
            // The same object is skipped, and so is an entry that already has the uploaded id. The
            // repost below comes back into this method, and with both skips it matches nothing
            // there and posts nothing. Only an entry equal to the upload but under a different id
            // is swapped.
            if (wine != null && wine != uploaded && wine.getId() != uploaded.getId() && wine.equals(uploaded)) {
                wines.set(i, uploaded);
                EventBus.getDefault().post(uploaded);
            }
        }
    }

    /**
     * A card changed its collection entry (vintage, badge, group, details) and the presenter saved
     * it to the local database: the collection is read again and each page's wine replaced by its
     * new copy, matched by ordering, which is then posted so its card shows the change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateWineResults(UpdateWineResults updateWineResults) {
        // Events for other collections are ignored, and so is any event when the pages are not a
        // collection.
        if (collection == null || updateWineResults.getCollectionId() != collection.getId()) {
            return;
        }

        // The database read and the filtering run off the main thread; only the list swap goes
        // back to the main looper.
        WRTools.runNewThread(() -> {
            DBHelper.getInstance().openDatabase();
            Collection updated = DBHelper.getInstance().getCollection(updateWineResults.getCollectionId());
            DBHelper.getInstance().closeDatabase();

            ArrayList<BaseRecyclerViewItem> items = new WineResults(updated, true, manage).getFilteredWinesWithoutBlanks();

            new Handler(Looper.getMainLooper()).post(() -> {
                // The fragment may be gone when the read finishes; the result is then dropped.
                if (!isAdded()) {
                    return;
                }
                collection = updated;
                for (int i = 0; i < wines.size(); i++) {
                    for (BaseRecyclerViewItem item : items) {
                        Wine wine = (Wine) item;
                        // Entries without an ordering stay as they are. Every page entry is
                        // compared with every new item, so 10 pages and 10 items make 100 checks.
                        if (wines.get(i) != null && wines.get(i).getOrdering() != null && wine.getOrdering().getId() == wines.get(i).getOrdering().getId()) {
                            wines.set(i, wine);
                            EventBus.getDefault().post(wine);
                        }
                    }
                }
            });
        });
    }

    @Override
    public void bindViews() {
        super.bindViews();

        pager = getView().findViewById(R.id.pager);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        adapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int pos) {
                if (wines.size() == 0) {
                    // No wine was handed over, so the one page is built from wine_id alone, with
                    // vintage 0 and the first-page flag set.
                    return WineDetailFragment.newInstance(wine_id, 0, personalCellar, true, rateSourceLocation);
                }

                Wine wine = wines.get(pos);
                if (inCollection) {
                    // Collection pages carry the entry's vintage id, ordering id and the manage
                    // flag. Other pages carry the wine's most recent vintage.
                    return WineDetailFragment.newInstance(wine.getId(), wine.getCollectionTag().getVintageId(), wine.getOrdering().getId(), personalCellar, pos == firstPosition, manage, rateSourceLocation);
                }
                return WineDetailFragment.newInstance(wine.getId(), wine.getMostRecentVintage().getId(), personalCellar, pos == firstPosition, rateSourceLocation);
            }

            @Override
            public int getCount() {
                // The single page of a wine loaded by id stays one page once wineFound adds it.
                return wines.size() == 0 ? 1 : wines.size();
            }

            @Override
            public Parcelable saveState() {
                Bundle bundle = (Bundle) super.saveState();
                if (bundle != null) {
                    // Pages are rebuilt from the wines, not restored.
                    bundle.putParcelableArray("states", null);
                }
                return bundle;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader) {
                // A failed restore is logged instead of thrown, so the screen still opens.
                try {
                    super.restoreState(state, loader);
                } catch (Exception e) {
                    Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage(), e);
                }
            }
        };

        pager.setAdapter(adapter);
        // false jumps to the page without the animation; firstPosition is 0 when the list was
        // cleared.
        pager.setCurrentItem(firstPosition, false);
    }

    public void showSuccessSnack(String successStatement) {
        showSnackBar(successStatement, false);
    }

    @Override
    public Collection getCollection() {
        return collection;
    }

    /**
     * The wine of the page on screen.
     */
    @Override
    public Wine getWine() {
        if (wines.size() == 0) {
            return null;
        }
        // The pager index equals the list index, because the adapter builds one page per entry.
        return wines.get(pager.getCurrentItem());
    }

    /**
     * A collection entry is matched by its ordering, so two entries of the same wine stay apart;
     * any other wine by its id. The list may hold a null added by wineFound.
     */
    @Override
    public Wine getWine(long wineId, long vintageId, long orderingId) {
        for (Wine wine : wines) {
            if (wine == null) {
                continue;
            }
            // A non-zero orderingId wins: with orderingId 12, only the entry whose ordering is 12
            // is returned, whatever wineId was passed.
            if (orderingId != 0) {
                if (wine.getOrdering() != null && wine.getOrdering().getId() == orderingId) {
                    return wine;
                }
            } else if (wine.equals(new Wine(wineId))) {
                // Also the uploaded copy of a wine the card knew by its local id.
                return wine;
            }
        }
        return null;
    }

    /**
     * Matches the instance, since a collection can list the same wine more than once.
     */
    @Override
    public int getCurrentIndex(Wine wine) {
        for (int i = 0; i < wines.size(); i++) {
            // Compares identity, not equals. With two entries of one wine at positions 2 and 5,
            // the second entry's object gives 5, not 2.
            if (wines.get(i) == wine) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getTotalWineCount() {
        return wines.size();
    }

    @Override
    public void moveToPrevious() {
        // There is no bounds check here; ViewPager clamps the item to its page range, so moving
        // back from page 0 stays on 0.
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    @Override
    public void moveToNext() {
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }
}
