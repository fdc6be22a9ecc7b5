/*
 * Reads the launch extras into fields, shows a layout that holds only a fragment container, and
 * fills it with a WinesFragment built from those extras. The wine list and the collection do not
 * travel in the intent. They pass through the static fields below, which WinesFragment reads when
 * it starts. Being static, they stay set after this activity ends, until a caller overwrites them.
 */
package wine.consumer.winedetail;

import android.os.Bundle;

import base.BaseActivity;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import models.Collection;

/**
 * Hosts a WinesFragment that pages through the wines a list screen handed over.
 */
public class WinesActivity extends BaseActivity {

    /**
     * Set by the caller just before it starts this activity. Callers pass either their Wine lists
     * or their adapters' item lists; only the Wine items are paged.
     */
    public static ArrayList<? extends BaseRecyclerViewItem> wines;

    /**
     * Set only by the collection screen, together with the inCollection extra.
     */
    public static Collection collection;

    private long wine_id;
    private long orderingId;
    private boolean manage;
    private boolean personalCellar;
    private boolean inCollection;
    private String rateSourceLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the fragment from the fields that getDataFromIntent fills, so they must be set
        // before this call.
        addFragment();
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();

        // A collection entry is opened by its ordering id, any other wine by its wine id.
        wine_id = getIntent().getLongExtra("wine_id", 0);
        orderingId = getIntent().getLongExtra("orderingId", 0);
        manage = getIntent().getBooleanExtra("manage", false);
        personalCellar = getIntent().getBooleanExtra("personalCellar", false);
        inCollection = getIntent().getBooleanExtra("inCollection", false);
        rateSourceLocation = getIntent().getStringExtra("rateSourceLocation");
    }

    @Override
    public void setContentView() {
        super.setContentView();

        setContentView(R.layout.activity_container_no_toolbar);
    }

    private void addFragment() {
        WinesFragment fragment = WinesFragment.newInstance(wine_id, orderingId, manage, personalCellar, inCollection, rateSourceLocation);

        // replace rather than add, so a second call swaps the fragment instead of stacking another
        // one. commitAllowingStateLoss lets the commit go through even after the state was saved;
        // the commit is then lost if that state is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }
}
