package fenmevex.manager.captureimage;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

/**
 * Hosts a ManagerCaptureImageFragment that adds label photos to a collection group. The extras
 * name the collection, version and group; "file" and "vintage" come along when the label was
 * already taken on the consumer camera.
 */
public class ManagerCaptureImageActivity extends BaseActivity {

 private long collection_id;
 private long versionId;
 private long groupId;
 private int vintage;
 private String file;


 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  addFragment();
 }


 @Override
 public void setContentView() {
  super.setContentView();
  setContentView(R.layout.activity_style_food);
 }


 @Override
 public void setupLayout() {
  super.setupLayout();
  toggleToolbarDivider(false);
 }


 @Override
 public void getDataFromIntent() {
  super.getDataFromIntent();
  collection_id = getIntent().getLongExtra("collection_id", 0);
  versionId = getIntent().getLongExtra("versionId", 0);
  groupId = getIntent().getLongExtra("groupId", 0);
  vintage = getIntent().getIntExtra("vintage", -1);
  // Null unless a label already taken is handed over.
  file = getIntent().getStringExtra("file");
 }


 private void addFragment() {
  title.setText(getString(R.string.label_recognition));
  ManagerCaptureImageFragment managerCaptureImageFragment = ManagerCaptureImageFragment.newInstance(collection_id, versionId, groupId, vintage, file);
  getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, managerCaptureImageFragment).commitAllowingStateLoss();
 }
}
