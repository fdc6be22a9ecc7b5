/*
 * Hosts the label-recognition screen: it reads the "wili" extra, sets the layout, hides the
 * toolbar divider and places a CaptureImageFragment in the fragment container, passing that flag
 * on as the fragment's browse argument.
 */
package fenmevex.consumer.captureimage;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

public class CaptureImageActivity extends BaseActivity {

 private boolean wili;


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
  Bundle extras = getIntent().getExtras();
  // getExtras() returns null when the intent carries no extras, so the launcher must supply a
  // bundle; if the "wili" key is absent, it reads as false.
  wili = extras.getBoolean("wili");
 }


 private void addFragment() {
  title.setText(getString(R.string.label_recognition));
  CaptureImageFragment captureImageFragment = CaptureImageFragment.newInstance(wili);
  getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, captureImageFragment).commitAllowingStateLoss();
 }
}
