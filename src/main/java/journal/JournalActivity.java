/*
 * Hosts the journal screen. It reads the journal type from the launching intent, titles the
 * screen, and places a JournalFragment for that type in the container layout.
 */
package journal;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

public class JournalActivity extends BaseActivity {

    private JournalType journalType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addJournalFragment();
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_container);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // getExtras returns null when the intent has no extras, so this line needs an intent that
        // carries a JournalType under this key.
        journalType = (JournalType) getIntent().getExtras().getSerializable("journalType");
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        title.setText(getString(R.string.journal));
    }

    private void addJournalFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, JournalFragment.newInstance(journalType))
                .commitAllowingStateLoss();
    }
}
