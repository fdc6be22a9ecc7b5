/*
 * Extends the base fragment with list views: bindViews first binds the shared views, then looks up
 * the recycler view, search field, app bar and fast scroller, each staying null if its id is
 * absent.
 */
package base;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import eu.davidea.fastscroller.FastScroller;

public class BaseListFragment extends BaseFragment {
    protected RecyclerView recyclerView;
    protected FastScroller fastScroller;
    protected EditText searchView;
    protected View appBarLayout;

    public void bindViews() {
        super.bindViews();
        recyclerView = getView().findViewById(R.id.recycler_view);
        searchView = getView().findViewById(R.id.search_view);
        appBarLayout = getView().findViewById(R.id.appBarLayout);
        fastScroller = getView().findViewById(R.id.fast_scroller);
    }
    
}
