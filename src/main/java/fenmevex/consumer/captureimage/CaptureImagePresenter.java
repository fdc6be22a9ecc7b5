/*
 * Drives a wine-label capture screen. It turns a camera frame or a gallery image into an upload
 * file, records it in the shared ImageRecMatchTools state, uploads it and stores the
 * image-recognition matches. When a matching-over event arrives, it turns each file's match (or a
 * new wine) into a local database record. Background work runs on one executor and reports back
 * through a main-looper handler that calls the view. Analytics are posted as JSONObjects on the
 * default EventBus. The usual order is getFileLocation, then the GET_FILE_SUCCESS message starting
 * uploadAndGetImageRecResults, optionally updateFile, then matchingOver leading to doneMatching
 * and winesSubmitted.
 */
package fenmevex.consumer.captureimage;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import com.ringit.wineringsdk.R;

import image.ImageException;
import image.ImageTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import models.ImageRec;
import models.Media;
import models.Tag;
import models.Vintage;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import fenmevex.ImageRecMatchTools;
import fenmevex.manager.captureimage.ManagerCaptureImagePresenter;

import tools.DBHelper;
import tools.WRTools;
import tools.WineRingApp;

/**
 * Background tasks go to a single-thread executor, so uploads, edits and the final submission run
 * one at a time, in the order they were queued.
 */
public class CaptureImagePresenter extends BasePresenter<CaptureImageMvpView>
{
	/**
	 * Handler message codes, each dispatched to one view callback in handleMessage; failures to
	 * produce a file use the literal code 2, which has no constant.
	 */
	public static final int GET_LAST_SUCCESS = 101;
	public static final int GET_FILE_SUCCESS = 102;
	public static final int GO_TO_MATCH = 103;
	public static final int BROWSE = 104;
	public static final int BROWSE_FAIL = 105;
	public static final int BROWSE_NO_MATCH = 106;
	public static final int SUBMIT_SUCCESS = 107;

	public CaptureImagePresenter(String repeatingWorkKey, CaptureImageMvpView view)
	{
		super(repeatingWorkKey, view);
		threadPoolExecutor = Executors.newSingleThreadExecutor();
		// The handler is bound to the main looper, so every view call below runs on the UI thread
		// even though the messages are sent from executor tasks.
		handler = new BaseHandler(Looper.getMainLooper(), view)
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The indicator is hidden for any incoming message, whatever its code.
				view.hideProgressIndicator();
				if (msg.what == GET_FILE_SUCCESS)
				{
					view.getFileSuccess((File) msg.obj);
					// Starting the upload from here queues it on the same executor after the view
					// has the file.
					uploadAndGetImageRecResults((File) msg.obj);
				}
				else if (msg.what == GET_LAST_SUCCESS)
				{
					view.getLastSuccess(msg.obj);
				}
				else if (msg.what == GO_TO_MATCH)
				{
					view.goToMatch();
				}
				else if (msg.what == SUBMIT_SUCCESS || msg.what == BROWSE)
					view.submitSuccess((ArrayList<Wine>) msg.obj);
				else if (msg.what == BROWSE_NO_MATCH)
					view.showSnackBar(WineRingApp.getAppContext().getString(R.string.no_match_found), true);
				else if (msg.what == BROWSE_FAIL)
					view.showSnackBar(WineRingApp.getAppContext().getString(R.string.call_failed_general), true);
				else if (msg.what == 2)
					view.getFileFailed((String) msg.obj);
			}
		};
	}

	/**
	 * data must be a Uri (gallery pick) or a byte[] (camera frame); anything that is not a Uri is
	 * cast to byte[] on the executor thread.
	 */
	public void getFileLocation(Object data, int textAreaHeight, int captureViewHeight, boolean fromGallery)
	{
		try
		{
			JSONObject object = new JSONObject();

			object.put("analyticsType", "analytics");
			object.put("event", "label_rec_image_selected");
			object.put("from_gallery", fromGallery);

			EventBus.getDefault().post(object);
		}
		catch (JSONException e)
		{
			Log.e(this.getClass().getSimpleName(), e.toString());
		}

		// Shown before queueing; the message the task sends hides it again.
		view.showProgressIndicator();
		threadPoolExecutor.execute(() ->
		{
			try
			{
				File file;
				if (data instanceof Uri)
				{
					file = ImageTools.getFileForUpload((Uri) data);
				}
				else
				{
					// A 20 dp margin, converted to pixels, is passed twice as the crop border
					// along with the two view heights.
					int border = WRTools.convertDpToPixel(20.0F);
					file = ImageTools.getFileForUpload((byte[]) data, border, border, textAreaHeight, captureViewHeight);
				}
				if (file == null)
					throw new ImageException("File is null!");

				// getInstance gets true only when this is a ManagerCaptureImagePresenter;
				// winesSubmitted and doneMatching always pass false instead.
				ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).addFile(file);
				// Stored as the string "true" or "false"; winesSubmitted reads it back with
				// equalsIgnoreCase for analytics.
				ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).updateInfoMap(file, "from_gallery", fromGallery ? "true" : "false");

				// Thread.interrupted also clears the flag; after shutdown the file stays
				// registered but no message reaches the view.
				if (Thread.interrupted() || threadPoolExecutor.isShutdown())
					return;

				handler.obtainMessage(GET_FILE_SUCCESS, file).sendToTarget();
			}
			catch (ImageException e)
			{
				try
				{
					JSONObject object = new JSONObject();

					object.put("analyticsType", "analytics");
					object.put("event", "image_exception");
					object.put("error", e.toString());

					EventBus.getDefault().post(object);
				}
				catch (JSONException f)
				{
					Log.e(this.getClass().getSimpleName(), f.toString());
				}

				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
				{
					handler.sendMessage(handler.obtainMessage(2, e.getMessage()));
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Called from the handler on the main thread, so the interrupted check here looks at the UI
	 * thread, not at the executor.
	 */
	public void uploadAndGetImageRecResults(File file)
	{
		if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
			threadPoolExecutor.execute(() ->
			{
				try
				{
					// Register a placeholder media for the file before the upload finishes
					Media image = new Media(0L, file.getAbsolutePath(), "front");
					ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getImagesMap().put(file, image);

					// Upload the image & get the image rec
					image = ImageTools.startUploadingImage(file);
					// Replaces the placeholder under the same file key with the Media returned by
					// the upload.
					ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getImagesMap().put(file, image);
					ArrayList<ImageRec> results = getImageRecResults(image);
					ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getResultsMap().put(file, results);

					// An empty ImageRec is posted as a signal once this file's image and results
					// entries are stored.
					EventBus.getDefault().post(new ImageRec());
				}
				catch (WRException | ImageException | IOException e)
				{
					// On failure the placeholder stays in the images map and no results entry is
					// added, so a later handleBrowse for this file sends BROWSE_FAIL.
					e.printStackTrace();
				}
			});
	}

	/**
	 * Runs the Retrofit call synchronously on the caller's thread, so it must be called off the
	 * main thread. It attaches the body to the Media and returns that same list.
	 */
	public ArrayList<ImageRec> getImageRecResults(Media image) throws WRException, ImageException, IOException
	{
		Response<ArrayList<ImageRec>> response = APISingleton.getService().imageRec(image.getId()).execute();

		if (!response.isSuccessful())
			throw new WRException(response.errorBody());

		image.setImageRecResults(response.body());
		return response.body();
	}

	/**
	 * edited re-uploads the file and reruns recognition before continuing. In multi mode no
	 * indicator is shown, and only a browse request sends a message back.
	 */
	public void updateFile(final File file, final boolean edited, final boolean browse)
	{
		if (!ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).isMultiMode())
			view.showProgressIndicator();

		threadPoolExecutor.execute(() ->
		{
			if (edited)
			{
				try
				{
					Media image = ImageTools.startUploadingImage(file);
					ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getImagesMap().put(file, image);
					ArrayList<ImageRec> results = getImageRecResults(image);
					ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getResultsMap().put(file, results);
				}
				catch (WRException | ImageException | IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// In finally, so browse or finish still happens after a failed re-upload; any
					// entries from the earlier upload are then used.
					if (browse)
						handleBrowse(file);
					else if (!ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).isMultiMode())
						finishUp();
				}
			}
			else if (browse)
				handleBrowse(file);
			else if (!ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).isMultiMode())
				finishUp();
		});
	}

	/**
	 * Three outcomes for the given file. Results with at least one match go out as BROWSE with
	 * their wines. No results entry at all sends BROWSE_FAIL. An entry with an empty list (or an
	 * empty files list) sends BROWSE_NO_MATCH.
	 */
	public void handleBrowse(final File file)
	{
		if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
			if (ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getFiles().size() > 0 && ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getResultsMap().containsKey(file) && ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getResultsMap().get(file).size() > 0)
			{
				// Browsing opens the recognised wines, as submitSuccess does after a submission.
				ArrayList<Wine> wines = new ArrayList<>();
				for (ImageRec imageRec : ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getResultsMap().get(file))
					wines.add(imageRec.getWine());
				handler.obtainMessage(BROWSE, wines).sendToTarget();
			}
			else if (!ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImagePresenter).getResultsMap().containsKey(file))
				handler.obtainMessage(BROWSE_FAIL).sendToTarget();
			else
				handler.obtainMessage(BROWSE_NO_MATCH).sendToTarget();
	}

	/**
	 * Only signals the view to move to matching; nothing here touches the shared state.
	 */
	public void finishUp()
	{
		if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
			handler.obtainMessage(GO_TO_MATCH).sendToTarget();
	}

	/**
	 * Copies and clears the shared match state, then saves one Wine per captured file in the
	 * database. For each file it posts an analytics event, and finally sends the whole list as
	 * SUBMIT_SUCCESS.
	 */
	public void winesSubmitted()
	{
		if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
			threadPoolExecutor.execute(() ->
			{
				try
				{
					ArrayList<Wine> wines = new ArrayList<>();

					// Done getting here so clear the data from tools
					ImageRecMatchTools.getInstance(false).getMatchToolsSemaphore().acquire();
					// The copies are taken before clearData(true), so the loop below reads the
					// snapshot while the shared maps are already empty.
					ArrayList<File> clonedFiles = new ArrayList<>(ImageRecMatchTools.getInstance(false).getFiles());
					HashMap<File, Wine> clonedMatchesMap = new HashMap<>(ImageRecMatchTools.getInstance(false).getMatchesMap());
					HashMap<File, Media> clonedImagesMap = new HashMap<>(ImageRecMatchTools.getInstance(false).getImagesMap());
					HashMap<File, Tag> clonedTagMap = new HashMap<>(ImageRecMatchTools.getInstance(false).getTagMap());
					HashMap<File, ArrayList<ImageRec>> clonedResultsMap = new HashMap<>(ImageRecMatchTools.getInstance(false).getResultsMap());
					HashMap<File, HashMap<String, String>> clonedInfoMap = new HashMap<>(ImageRecMatchTools.getInstance(false).getInfoMap());
					HashMap<File, String> clonedNameMap = new HashMap<>(ImageRecMatchTools.getInstance(false).getNameMap());
					ImageRecMatchTools.getInstance(false).clearData(true);

					for (File file : clonedFiles)
					{
						Wine wine;
						String result;
						Media mImage = clonedImagesMap.get(file);
						if (mImage != null)
						{
							mImage.setNeedsLinking(true);
							mImage.setImageRecResults(null);
						}
						// No match for this file: a new Wine is built from the stored name and
						// image, with a Vintage created with -1 holding the same image.
						if ((wine = clonedMatchesMap.get(file)) == null)
						{
							wine = new Wine(clonedNameMap.get(file), mImage);
							Vintage v = new Vintage(wine.getId(), -1);
							v.addImage(mImage);
							wine.addVintage(v);

							DBHelper.getInstance().openDatabase();
							DBHelper.getInstance().updateWineTable(wine);
							DBHelper.getInstance().closeDatabase();

							result = "submission";
						}
						else
						{
							// Matched files rely on an info map entry for the file, which
							// getFileLocation creates through updateInfoMap.
							result = clonedInfoMap.get(file).get("result");
							wine.addImage(mImage, "front");

							DBHelper.getInstance().openDatabase();
							DBHelper.getInstance().updateWineTable(wine);
							DBHelper.getInstance().closeDatabase();
						}

						wines.add(wine);

						try
						{
							JSONObject object = new JSONObject();

							object.put("analyticsType", "analytics");
							object.put("event", "label_rec_image_processed");
							object.put("result", result);
							// -1 marks a file with no stored results, as opposed to 0 for an empty
							// results list.
							object.put("potential_matches_count", clonedResultsMap.get(file) != null ? clonedResultsMap.get(file).size() : -1);
							object.put("type", "find");
							object.put("from_gallery", "true".equalsIgnoreCase(clonedInfoMap.get(file).get("from_gallery")));
							object.put("edited", "true".equalsIgnoreCase(clonedInfoMap.get(file).get("edited")));
							object.put("image_id", mImage != null ? mImage.getId() : 0L);

							EventBus.getDefault().post(object);
						}
						catch (JSONException e)
						{
							Log.e(this.getClass().getSimpleName(), e.toString());
						}
					}

					// Set to 0 once every file has been written.
					WRTools.getSharedPreferences().edit().putLong("lastUploadedDirty", 0L).apply();

					if (Thread.interrupted() || threadPoolExecutor.isShutdown())
						return;

					handler.obtainMessage(SUBMIT_SUCCESS, wines).sendToTarget();
				}
				catch (InterruptedException e)
				{
					Log.e(this.getClass().getSimpleName(), e.toString());
				}
			});
	}

	/**
	 * Sorted by DATE_TAKEN descending, so the first row is the newest image; column 1 is DATA in
	 * the projection order.
	 */
	public void getLastPictureTaken()
	{
		threadPoolExecutor.execute(() ->
		{
			try
			{
				String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
				final Cursor cursor = WineRingApp.getAppContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						String image_location = cursor.getString(1);
						if (!WRTools.isNullOrWhitespace(image_location))
						{
							File imageFile = new File(image_location);
							if (imageFile.exists())
							{
								if (Thread.interrupted() || threadPoolExecutor.isShutdown())
									return;

								handler.obtainMessage(GET_LAST_SUCCESS, imageFile).sendToTarget();
							}
							else
							{
								// When the stored path is not an existing file, it is parsed as a
								// Uri and converted through ImageTools.
								File anyFileType = ImageTools.getFileForUpload(Uri.parse(image_location));

								if (Thread.interrupted() || threadPoolExecutor.isShutdown())
									return;

								handler.obtainMessage(GET_LAST_SUCCESS, anyFileType).sendToTarget();
							}
						}
					}
					cursor.close();
				}
			}
			catch (ImageException ignored)
			{

			}
		});
	}

	/**
	 * Delivered on the main thread for each posted ImageRecMatchTools event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void matchingOver(final ImageRecMatchTools matchTools)
	{
		// Managed matching only completes the manager presenter; unmanaged matching completes any presenter
		if (this instanceof ManagerCaptureImagePresenter && matchTools.isManage())
			doneMatching(matchTools);
		else if (!matchTools.isManage())
			doneMatching(matchTools);
	}

	/**
	 * Posts the completion analytics, then starts the submission only when matching succeeded. The
	 * indicator shown here is hidden by the SUBMIT_SUCCESS message.
	 */
	public void doneMatching(ImageRecMatchTools matchTools)
	{
		try
		{
			JSONObject object = new JSONObject();

			object.put("analyticsType", "analytics");
			object.put("event", "label_rec_complete");
			object.put("success", matchTools.isSuccess());
			object.put("type", "find");
			object.put("batch", ImageRecMatchTools.getInstance(false).isMultiMode());

			EventBus.getDefault().post(object);
		}
		catch (JSONException e)
		{
			Log.e(this.getClass().getSimpleName(), e.toString());
		}

		// When matching failed, nothing further happens and the shared state is not cleared here.
		if (matchTools.isSuccess())
		{
			view.showProgressIndicator();
			winesSubmitted();
		}
	}
}
