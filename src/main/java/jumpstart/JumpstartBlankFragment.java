/*
 * Empty jumpstart page that shows the inherited empty layout with a message and a filter button,
 * which asks the parent fragment to open the filter dialog.
 */
package jumpstart;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ringit.wineringsdk.R;

public class JumpstartBlankFragment extends BaseJumpstartFragment {

    @Override
    public void setupLayout() {
        super.setupLayout();
        emptyText.setText(getString(R.string.jump_start_empty));
        emptyButton.setText(getString(R.string.filter));
        emptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void emptyButtonClicked() {
        super.emptyButtonClicked();
        jumpstartItemListener.showFilterDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Opts in to options-menu callbacks; the layout is inflated unattached because the
        // fragment manager adds it to the container itself.
        this.setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_jumpstart_blank, container, false);
    }
}
