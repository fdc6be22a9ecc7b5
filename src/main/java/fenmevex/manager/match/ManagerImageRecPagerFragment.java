/*
 * A manager variant of the consumer image-recognition pager, whose pages are manager match
 * fragments built from the inherited files list.
 */
package fenmevex.manager.match;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import fenmevex.consumer.match.ImageRecPagerFragment;

public class ManagerImageRecPagerFragment extends ImageRecPagerFragment {

    public static ManagerImageRecPagerFragment newInstance() {

        ManagerImageRecPagerFragment imageRecPagerFragment = new ManagerImageRecPagerFragment();

        Bundle args = new Bundle();

        // Even an empty bundle is set, so getArguments() returns a non-null bundle.
        imageRecPagerFragment.setArguments(args);

        return imageRecPagerFragment;
    }

    @Override
    public Fragment getMatchFragment(int position) {
        // position indexes files directly, so it must be within that list's bounds.
        return ManagerImageRecMatchFragment.newInstance(files.get(position));
    }
}
