/*
 * Shows one ImageRecMatchFragment per file in a swipeable pager. The file list is copied from the
 * ImageRecMatchTools instance, chosen by whether this object is a ManagerImageRecPagerFragment.
 * The list is copied again whenever an ImageRec is posted on the event bus, and every page is then
 * rebuilt. The fragment listens on the bus from onViewCreated until onDestroyView.
 */
package fenmevex.consumer.match;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import base.BaseFragment;

import com.ringit.wineringsdk.R;

import java.io.File;
import java.util.ArrayList;

import models.ImageRec;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import reusable.TooltipDialog;

import fenmevex.ImageRecMatchTools;
import fenmevex.manager.match.ManagerImageRecPagerFragment;

import tools.WRTools;

import views.WRViewPager;

public class ImageRecPagerFragment extends BaseFragment
{
    /**
     * A copy of the tools' files. Each reload replaces it, so the adapter's count and pages always
     * come from one consistent list.
     */
    public ArrayList<File> files = new ArrayList<>();

    public WRViewPager pager;
    public FragmentStatePagerAdapter adapter;

    public static ImageRecPagerFragment newInstance()
    {
        ImageRecPagerFragment fragment = new ImageRecPagerFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Registered here and removed in onDestroyView, so updateMatch only fires while the view
        // exists.
        registerEventBus();

        if (!WRTools.getSharedPreferences().getBoolean("doNotShowImageRecMatch", false))
        {
            // The preference defaults to false, so the tooltip keeps appearing until
            // doNotShowImageRecMatch is set to true.
            TooltipDialog tooltipDialog = TooltipDialog.newInstance("ImageRecMatch", getString(R.string.select_match_list_potential), getString(R.string.got_it));
            tooltipDialog.show(getChildFragmentManager(), tooltipDialog.getClass().getSimpleName());
        }
    }

    @Override
    public void bindViews()
    {
        super.bindViews();

        pager = getView().findViewById(R.id.pager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_image_rec_pager, container, false);
    }

    @Override
    public void getDataFromIntent()
    {
        super.getDataFromIntent();

        // getInstance receives true only in the manager subclass. The new list means later changes
        // inside the tools do not alter the pager until a reload.
        files = new ArrayList<>(ImageRecMatchTools.getInstance(this instanceof ManagerImageRecPagerFragment).getFiles());
    }

    @Override
    public void setupLayout()
    {
        super.setupLayout();

        title.setText(getString(R.string.match_results));

        adapter = new FragmentStatePagerAdapter(getChildFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
                return getMatchFragment(position);
            }

            @Override
            public int getCount()
            {
                // One page per file, so an empty list gives an empty pager.
                return files.size();
            }

            @Override
            public Parcelable saveState()
            {
                Bundle bundle = (Bundle) super.saveState();

                if (bundle != null)
                {
                    // Clears the page fragment states stored under "states", so pages are rebuilt
                    // through getItem instead of being restored from saved state.
                    bundle.putParcelableArray("states", null);
                }

                return bundle;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader loader)
            {
                try
                {
                    super.restoreState(state, loader);
                }
                catch (Exception e)
                {
                    // Restore failures are logged and ignored rather than crashing the fragment.
                    Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage(), e);
                }
            }

            @Override
            public int getItemPosition(final Object object)
            {
                // Reporting POSITION_NONE for every page makes notifyDataSetChanged discard and
                // recreate all pages from the current files.
                return POSITION_NONE;
            }
        };

        pager.setAdapter(adapter);
    }

    public Fragment getMatchFragment(int position)
    {
        // getItem calls this for each page, so position must lie within files.
        return ImageRecMatchFragment.newInstance(files.get(position));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        removeEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateMatch(ImageRec imageRec)
    {
        // The posted ImageRec itself is not read; it only signals that the tools' files changed.
        files = new ArrayList<>(ImageRecMatchTools.getInstance(this instanceof ManagerImageRecPagerFragment).getFiles());
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // In single mode, the home button drops the last entry from the tools and rebuilds
                // the pages. In multi mode the list is left alone. In both cases the item still
                // goes to super.
                if (!ImageRecMatchTools.getInstance(this instanceof ManagerImageRecPagerFragment).isMultiMode())
                {
                    ImageRecMatchTools.getInstance(this instanceof ManagerImageRecPagerFragment).removeLast();
                    adapter.notifyDataSetChanged();
                }

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public void moveToNext()
    {
        // Not bounded here, so from the last page this asks for an index past the end, leaving
        // that case to the pager's setCurrentItem.
        int pos = pager.getCurrentItem() + 1;

        pager.setCurrentItem(pos, true);
    }

    public void moveToPrevious()
    {
        int pos = pager.getCurrentItem() - 1;

        pager.setCurrentItem(pos, true);
    }
}
