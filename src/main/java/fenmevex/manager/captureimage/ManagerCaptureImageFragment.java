package fenmevex.manager.captureimage;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.ringit.wineringsdk.R;

import java.io.File;
import java.util.ArrayList;

import models.Collection;
import models.Media;
import models.Tag;
import models.Wine;

import fenmevex.ImageConfirmDialog;
import fenmevex.ImageRecMatchTools;
import fenmevex.consumer.captureimage.CaptureImageFragment;
import fenmevex.manager.match.ManagerImageRecPagerActivity;
import fenmevex.manager.textsearch.ManagerWineSearchActivity;

/**
 * Manager camera: each confirmed label photo, with its required vintage, becomes a new entry of
 * one collection group. Per file it fills the ordering (with its collection tag) and an empty
 * details wine that the manager match screen reads and fills.
 */
public class ManagerCaptureImageFragment extends CaptureImageFragment {

 private long collection_id;
 private long versionId;
 private long groupId;
 private int vintage;
 private String file;


 public static ManagerCaptureImageFragment newInstance(long collection_id, long versionId, long groupId, int vintage, String file) {
  ManagerCaptureImageFragment managerCaptureImageFragment = new ManagerCaptureImageFragment();
  Bundle args = new Bundle();
  args.putBoolean("browse", false);
  args.putLong("collection_id", collection_id);
  args.putLong("versionId", versionId);
  args.putLong("groupId", groupId);
  args.putInt("vintage", vintage);
  args.putString("file", file);
  managerCaptureImageFragment.setArguments(args);
  return managerCaptureImageFragment;
 }


 @Override
 public void getDataFromIntent() {
  super.getDataFromIntent();
  collection_id = getArguments().getLong("collection_id");
  versionId = getArguments().getLong("versionId");
  groupId = getArguments().getLong("groupId");
  vintage = getArguments().getInt("vintage");
  file = getArguments().getString("file");
 }


 @Override
 public void initializePresenter() {
  if (captureImagePresenter == null) {
   captureImagePresenter = new ManagerCaptureImagePresenter(repeatingWorkKey, this);
  }
 }


 @Override
 public void onViewCreated(View view, Bundle savedInstanceState) {
  super.onViewCreated(view, savedInstanceState);

  // A label handed over with its vintage skips the camera: it is uploaded and matched at once.
  if (file != null) {
   File image = new File(file);
   file = null;
   ImageRecMatchTools.getInstance(true).addFile(image);
   addEntry(image, vintage);
   captureImagePresenter.uploadAndGetImageRecResults(image);
   captureImagePresenter.updateFile(image, false, false);
  }
 }


 /**
  * Same as the consumer dialog, but the vintage is required.
  */
 @Override
 public void openImageRecWine(File file) {
  reset();
  ImageConfirmDialog imageConfirmDialog = ImageConfirmDialog.newInstance(file, browse, true);
  FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
  fragmentTransaction.add(imageConfirmDialog, imageConfirmDialog.getClass().getSimpleName());
  fragmentTransaction.commitAllowingStateLoss();
 }


 @Override
 public void continuePressed(File newfile, boolean edited, int vintage) {
  if (isAdded()) {
   addEntry(newfile, vintage);
  }
  super.continuePressed(newfile, edited, vintage);
 }


 /**
  * The collection tag and its ordering in the group for this file, linked both ways; the wine and
  * vintage are joined to them on submit.
  */
 private void addEntry(File file, int vintage) {
  Tag tag = new Tag("collection", vintage, collection_id);
  Collection.Version.Group.Ordering ordering = new Collection.Version.Group.Ordering(tag, groupId, 10000);
  ordering.setTag(tag);
  tag.setOrdering(ordering);
  ImageRecMatchTools.getInstance(true).getOrderingMap().put(file, ordering);
  ImageRecMatchTools.getInstance(true).getDetailsWineMap().put(file, new Wine((String) null, (Media) null));
 }


 @Override
 public void goToMatch() {
  if (isAdded()) {
   startActivity(new Intent(getActivity(), ManagerImageRecPagerActivity.class));
  }
 }


 /**
  * The wines are in the group now; the collection screen below shows them.
  */
 @Override
 public void submitSuccess(ArrayList<Wine> wines) {
  if (isAdded()) {
   getActivity().finish();
  }
 }


 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  // The keyboard goes to the manager text search of the same group; CLEAR_TOP reuses one already
  // on the back stack.
  if (item.getItemId() == R.id.action_keyboard) {
   Intent intent = new Intent(getActivity(), ManagerWineSearchActivity.class);
   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   intent.putExtra("groupId", groupId);
   intent.putExtra("versionId", versionId);
   intent.putExtra("collection_id", collection_id);
   startActivity(intent);
   return true;
  }
  return super.onOptionsItemSelected(item);
 }
}
