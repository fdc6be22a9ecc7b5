/*
 * Hosts three search tabs, Jumpstart, Scan and Type, in one container and switches between them.
 * Each tab's click handler records the chosen FenmeVexState and resets all three tab labels to a
 * regular font and plain background. It then highlights its own label, hides the other tabs' child
 * fragments through hideAll, and either adds its own child fragment under its tag or shows the one
 * already there. Child fragments are created once and only hidden afterwards, so each keeps its
 * state between switches. The starting tab comes from the state passed to newInstance, with Scan
 * as the fallback when that state is null.
 */
package fenmevex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import base.BaseFragment;

import com.ringit.wineringsdk.R;

import jumpstart.JumpstartWineControllerFragment;

import models.JumpstartType;

import fenmevex.consumer.captureimage.CaptureImageFragment;
import fenmevex.consumer.textsearch.WineSearchFragment;

import tools.Fonts;
import tools.WRTools;
import tools.WineRingApp;

import views.WRTextView;

public class FenmeVexFragment extends BaseFragment {

    public WRTextView jumpstartTV;
    public WRTextView scanTV;
    public WRTextView typeTV;

    /**
     * Currently selected tab, set by each click handler and by switchFenmeVexState. It is null
     * only until a tab is chosen or when null was passed to newInstance.
     */
    public FenmeVexState fenmeVexState;

    /**
     * Stores the state as a Serializable argument so it survives fragment recreation; null is
     * allowed and makes onViewCreated start on Scan.
     */
    public static FenmeVexFragment newInstance (FenmeVexState fenmeVexState) {
        FenmeVexFragment fenmeVexFragment = new FenmeVexFragment();
        Bundle args = new Bundle();
        args.putSerializable("fenmeVexState", fenmeVexState);
        fenmeVexFragment.setArguments(args);
        return fenmeVexFragment;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // getArguments() is dereferenced here, so the fragment must be built through newInstance;
        // a missing key yields null.
        FenmeVexState fenmeVexState = (FenmeVexState) getArguments().getSerializable("fenmeVexState");
        this.fenmeVexState = fenmeVexState;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        jumpstartTV = (WRTextView) getView().findViewById(R.id.jumpstart_tv);
        scanTV = (WRTextView) getView().findViewById(R.id.scan_tv);
        typeTV = (WRTextView) getView().findViewById(R.id.type_tv);

        getView().findViewById(R.id.jumpstart_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpstartClicked();
            }
        });

        getView().findViewById(R.id.scan_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanClicked();
            }
        });

        getView().findViewById(R.id.type_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeClicked();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on bindViews having already run, because every tab handler touches the three
        // TextViews through resetViews.
        if (fenmeVexState != null) {
            switchFenmeVexState(fenmeVexState);
        } else {
            scanClicked();
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        toggleToolbarDivider(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-applies the divider setting from setupLayout whenever the fragment is shown again
        // after being hidden.
        if (!hidden) {
            toggleToolbarDivider(false);
        }
    }

    /**
     * Stores the state even when it is null, but dispatches only for a non-null value. Each enum
     * constant maps to its matching click handler, so calling this has the same effect as tapping
     * that tab.
     */
    public void switchFenmeVexState(FenmeVexState fenmeVexState) {
        this.fenmeVexState = fenmeVexState;
        if (fenmeVexState != null) {
            switch (fenmeVexState) {
                case TYPE:
                    typeClicked();
                    break;
                case SCAN:
                    scanClicked();
                    break;
                case JUMPSTART:
                    jumpstartClicked();
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_wines, container, false);
    }

    public void jumpstartClicked() {
        this.fenmeVexState = FenmeVexState.JUMPSTART;
        WRTools.hideKeyboard(getActivity());
        resetViews();
        jumpstartTV.setTypeface(Fonts.getInstance().wrFontBold);
        ((RelativeLayout) jumpstartTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));

        hideAll("Jumpstart");

        // The tag is also the lookup key used by hideAll and by later calls: the first visit adds
        // the child, and later visits only show it. commitAllowingStateLoss lets this run after
        // state is saved, but the transaction can then be lost if the activity is recreated.
        if (getChildFragmentManager().findFragmentByTag("Jumpstart") == null) {
            JumpstartWineControllerFragment jumpstartWineControllerFragment = JumpstartWineControllerFragment.newInstance(JumpstartType.JUMPSTARTS);
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, jumpstartWineControllerFragment, "Jumpstart").commitAllowingStateLoss();
        } else {
            getChildFragmentManager().beginTransaction().show(getChildFragmentManager().findFragmentByTag("Jumpstart")).commitAllowingStateLoss();
        }
    }

    public void scanClicked() {
        this.fenmeVexState = FenmeVexState.SCAN;
        WRTools.hideKeyboard(getActivity());
        resetViews();
        scanTV.setTypeface(Fonts.getInstance().wrFontBold);
        ((RelativeLayout) scanTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));

        hideAll("Scan");

        if (getChildFragmentManager().findFragmentByTag("Scan") == null) {
            CaptureImageFragment captureImageFragment = CaptureImageFragment.newInstance(false);
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, captureImageFragment, "Scan").commitAllowingStateLoss();
        } else {
            getChildFragmentManager().beginTransaction().show(getChildFragmentManager().findFragmentByTag("Scan")).commitAllowingStateLoss();
        }
    }

    /**
     * Unlike the other two handlers, this one does not call hideKeyboard.
     */
    public void typeClicked() {
        this.fenmeVexState = FenmeVexState.TYPE;
        resetViews();
        typeTV.setTypeface(Fonts.getInstance().wrFontBold);
        ((RelativeLayout) typeTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));

        hideAll("Type");

        if (getChildFragmentManager().findFragmentByTag("Type") == null) {
            WineSearchFragment wineSearchFragment = WineSearchFragment.newInstance(false);
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container, wineSearchFragment, "Type").commitAllowingStateLoss();
        } else {
            getChildFragmentManager().beginTransaction().show(getChildFragmentManager().findFragmentByTag("Type")).commitAllowingStateLoss();
        }
    }

    /**
     * Hides every tab fragment whose tag differs, ignoring case, from the given one, and skips
     * fragments not yet added. Example: hideAll("Scan") hides Type and Jumpstart if they exist and
     * leaves Scan untouched. Each hide is its own commit.
     */
    public void hideAll(String tag) {
        if (!tag.equalsIgnoreCase("Type")) {
            if (getChildFragmentManager().findFragmentByTag("Type") != null) {
                getChildFragmentManager().beginTransaction().hide(getChildFragmentManager().findFragmentByTag("Type")).commitAllowingStateLoss();
            }
        }

        if (!tag.equalsIgnoreCase("Scan")) {
            if (getChildFragmentManager().findFragmentByTag("Scan") != null) {
                getChildFragmentManager().beginTransaction().hide(getChildFragmentManager().findFragmentByTag("Scan")).commitAllowingStateLoss();
            }
        }

        if (!tag.equalsIgnoreCase("Jumpstart")) {
            if (getChildFragmentManager().findFragmentByTag("Jumpstart") != null) {
                getChildFragmentManager().beginTransaction().hide(getChildFragmentManager().findFragmentByTag("Jumpstart")).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Returns all three labels to the regular font and gives their parent RelativeLayout the
     * backgroundContrast colour. The casts assume each TextView sits directly inside a
     * RelativeLayout.
     */
    public void resetViews() {
        jumpstartTV.setTypeface(Fonts.getInstance().wrFontReg);
        ((RelativeLayout)jumpstartTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.backgroundContrast));

        scanTV.setTypeface(Fonts.getInstance().wrFontReg);
        ((RelativeLayout)scanTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.backgroundContrast));

        typeTV.setTypeface(Fonts.getInstance().wrFontReg);
        ((RelativeLayout)typeTV.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.backgroundContrast));
    }
}
