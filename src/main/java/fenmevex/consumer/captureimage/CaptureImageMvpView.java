package fenmevex.consumer.captureimage;

import base.BaseMvpView;

import java.io.File;
import java.util.ArrayList;

import models.Wine;

/**
 * Callbacks from the presenter to the capture screen.
 */
public interface CaptureImageMvpView extends BaseMvpView {
 /**
  * Processed image file ready for confirmation.
  */
 void getFileSuccess(File newFile);

 void getLastSuccess(Object lastPicTaken);

 /**
  * Wines matched for the submitted images.
  */
 void submitSuccess(ArrayList<Wine> wines);

 void goToMatch();

 /**
  * The photo could not be read or prepared for upload.
  */
 void getFileFailed(String message);
}
