/*
 * Pushes locally created or edited wines, vintages and ratings to the server, then rewrites the
 * local database with the server's records. loadData makes two passes. The first pass covers dirty
 * wines with tags: it uploads their images, creates any missing wine and vintage, posts the latest
 * rating as a new tag, swaps the local rows for the server ones, and links the uploaded images
 * with closeLoop. The second pass creates wines that have only negative local ids and keeps their
 * local vintages. Each wine has its own try block, so one failure is logged and the loop moves on.
 */
package tools;

import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import api.APISingleton;
import api.WRException;

import com.google.gson.JsonObject;

import image.ImageException;
import image.ImageTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import journal.JournalType;
import journal.WineSortType;

import models.Media;
import models.Tag;
import models.Vintage;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class UploadDirtyWines extends JobIntentService {

	/**
	 * Holds one permit. tryAcquire never blocks, so a second call on this instance during a run
	 * returns without doing any work.
	 */
	private Semaphore dirtyWinesSemaphore;

	@Override
	public void onCreate() {
		super.onCreate();
		dirtyWinesSemaphore = new Semaphore(1);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		loadData();
	}

	private void loadData() {
		if (dirtyWinesSemaphore.tryAcquire()) {
			DBHelper.getInstance().openDatabase();
			for (Wine wine : DBHelper.getInstance().getDirtyWinesWithTags()) {
				try {
					// Images are uploaded before any record is created, because these calls add
					// media to the most recent vintage and set an image_id parameter on the
					// rating. Each returns 0 when there is nothing to link.
					long frontId = handleImageUploadFront(wine);
					long backId = handleImageUploadBack(wine);
					Wine newWine;
					Tag tag = wine.getMostRecentRating();
					// The wine itself is not on the server yet. Its new server id must be set on
					// the vintage before createVintage, which posts to vintage.getWineId(), and on
					// the tag before the tag is posted.
					if (wine.isOnlyWineDirty()) {
						newWine = createWine(wine);
						wine.getMostRecentVintage().setWineId(newWine.getId());
						tag.setWineId(newWine.getId());
						Vintage newVintage = createVintage(wine.getMostRecentVintage());
						newVintage.addImage(wine.getMostRecentVintage().getPrimaryImage());
						newVintage.setWine(newWine);
						newWine.addVintage(newVintage);
						tag.setVintageId(newVintage.getId());
					} else {
						newWine = wine;
						// A negative id marks a vintage that exists only locally. A non-negative
						// one is already on the server and is reused as it is.
						if (wine.getMostRecentVintage().getId() < 0) {
							Vintage newVintage = createVintage(wine.getMostRecentVintage());
							newVintage.addImage(wine.getMostRecentVintage().getPrimaryImage());
							newVintage.setWine(wine);
							// Clearing the list leaves the server vintage as the wine's only
							// vintage.
							wine.getVintages().clear();
							wine.addVintage(newVintage);
							tag.setVintageId(newVintage.getId());
						}
					}
					// The tag is posted only after its wine and vintage ids point at server
					// records. The server tag then replaces the local tag in the wine.
					Tag newTag = createTagAndParameters(tag);
					newTag.setVintage(newWine.getMostRecentVintage());
					newWine.updateTag(newTag);
					newWine.removeTag(tag);
					newWine.setOldIdForEqualityPurposes(wine.getId());
					// The database is opened again for each wine because it is closed after that
					// wine's reload.
					DBHelper.getInstance().openDatabase();
					DBHelper.getInstance().updateWineTable(newWine);
					if (wine.isOnlyWineDirty()) {
						DBHelper.getInstance().deleteWine(wine);
					}
					DBHelper.getInstance().deleteTag(tag.getId());
					// The wine is reloaded by its server id so closeLoop gets the stored vintage
					// id. If it is not found, the image linking is skipped.
					Wine savedAgainWine = DBHelper.getInstance().getWineWithWineId(newWine.getId());
					DBHelper.getInstance().closeDatabase();
					if (savedAgainWine != null) {
						closeLoop(frontId, savedAgainWine.getId(), savedAgainWine.getMostRecentVintage().getId());
						closeLoop(backId, savedAgainWine.getId(), savedAgainWine.getMostRecentVintage().getId());
					}
					// Adds one to the stored ratings count, for example 4 becomes 5. commit writes
					// it before the loop goes on.
					WRTools.getSharedPreferences().edit().putInt("ratingsCount", (WRTools
							.getSharedPreferences().getInt("ratingsCount", 0) + 1)).commit();
					EventBus.getDefault().post(WRTools.getUser());
					// A collection id of 0 means the rating is in no collection, so the saved wine
					// is posted on the bus instead.
					if (newTag.getTaggedInCollectionId() != 0) {
						WRTools.postUpdateToCollection(newTag.getTaggedInCollectionId());
					} else {
						EventBus.getDefault().post(savedAgainWine);
					}
				} catch (WRException | IOException | ImageException | NullPointerException e) {
					Log.e(getClass().getSimpleName(), "Upload dirty wines failed.", e);
				}
			}
			// Only wines with a negative id, meaning local only, are created in this pass. Others
			// are left as they are.
			for (Wine wine : DBHelper.getInstance().getDirtyWines()) {
				if (wine.getId() < 0) {
					try {
						long frontId = handleImageUploadFront(wine);
						long backId = handleImageUploadBack(wine);
						Wine newWine = createWine(wine);
						newWine.setOldIdForEqualityPurposes(wine.getId());
						wine.getMostRecentVintage().setWineId(newWine.getId());
						Vintage newVintage = createVintage(wine.getMostRecentVintage());
						newVintage.addImage(wine.getMostRecentVintage().getPrimaryImage());
						newVintage.setWine(newWine);
						newWine.getVintages().clear();
						newWine.addVintage(newVintage);
						DBHelper.getInstance().openDatabase();
						// The old local row is read before it is deleted, so its other vintages
						// are merged into the new wine.
						Wine oldWine = DBHelper.getInstance().getWineWithWineId(wine.getId());
						newWine.addVintages(oldWine.getVintages());
						DBHelper.getInstance().updateWineTable(newWine);
						DBHelper.getInstance().deleteWine(wine);
						DBHelper.getInstance().closeDatabase();
						closeLoop(frontId, newWine.getId(), newWine.getMostRecentVintage().getId());
						closeLoop(backId, newWine.getId(), newWine.getMostRecentVintage().getId());
						EventBus.getDefault().post(newWine);
					} catch (WRException | IOException | ImageException | NullPointerException e) {
						Log.e(getClass().getSimpleName(), "Upload dirty wines failed.", e);
					}
				}
			}
			// Reset the saved journal sort type and the styles timestamp.
			WineSortType.saveLastWineSortType(JournalType.RATING, WineSortType.getDefaultWineSortType(JournalType.RATING));
			WRTools.getSharedPreferences().edit().putLong("lastGrabbedStyles", 0).commit();

			// The permit is released only after both passes and the preference resets.
			dirtyWinesSemaphore.release();
		}
	}

	/**
	 * An imageId of 0 means nothing was uploaded or needs linking. Otherwise the media record is
	 * updated to point at the given wine and vintage. The response is not checked.
	 */
	public void closeLoop(long imageId, long wineId, long vintageId) throws IOException {
		if (imageId != 0) {
			JsonObject body = new JsonObject();
			body.addProperty("wine_id", wineId);
			body.addProperty("vintage_id", vintageId);
			APISingleton.getService().updateMedia(imageId, body).execute();
		}
	}

	/**
	 * Uses the back image. An image that is uploaded and flagged for linking is reused with its
	 * existing id. One not yet uploaded is uploaded from its file path and flagged for linking. An
	 * uploaded image that needs no linking returns 0. In both linking cases the rating's
	 * parameters are replaced by a single image_id entry.
	 */
	public long handleImageUploadBack(Wine w) throws WRException, IOException, ImageException {
		Media img = w.getBackImage();
		if (img != null) {
			if (WRTools.isImageUploaded(img) && img.isNeedsLinking()) {
				w.getMostRecentVintage().addImage(img);
				if (w.getMostRecentRating() != null) {
					ArrayList<Tag.Parameter> params = new ArrayList<>();
					params.add(new Tag.Parameter("image_id", Long.toString(img.getId())));
					w.getMostRecentRating().setParameters(params);
				}
				return img.getId();
			} else if (!WRTools.isImageUploaded(img)) {
				Media media = ImageTools.startUploadingImage(new File(img.getPath()), "back");
				media.setPosition("back");
				media.setNeedsLinking(true);
				w.getMostRecentVintage().addImage(media);
				if (w.getMostRecentRating() != null) {
					ArrayList<Tag.Parameter> params = new ArrayList<>();
					params.add(new Tag.Parameter("image_id", Long.toString(media.getId())));
					w.getMostRecentRating().setParameters(params);
				}
				return media.getId();
			}
		}
		return 0;
	}

	/**
	 * Same three cases as the back image, applied to the primary image. The upload call passes no
	 * position, and the position is set to front afterwards.
	 */
	public long handleImageUploadFront(Wine w) throws WRException, IOException, ImageException {
		Media img = w.getPrimaryImage();
		if (img != null) {
			if (WRTools.isImageUploaded(img) && img.isNeedsLinking()) {
				w.getMostRecentVintage().addImage(img);
				if (w.getMostRecentRating() != null) {
					ArrayList<Tag.Parameter> params = new ArrayList<>();
					params.add(new Tag.Parameter("image_id", Long.toString(img.getId())));
					w.getMostRecentRating().setParameters(params);
				}
				return img.getId();
			} else if (!WRTools.isImageUploaded(img)) {
				Media image = ImageTools.startUploadingImage(new File(img.getPath()));
				image.setPosition("front");
				image.setNeedsLinking(true);
				w.getMostRecentVintage().addImage(image);
				if (w.getMostRecentRating() != null) {
					ArrayList<Tag.Parameter> params = new ArrayList<>();
					params.add(new Tag.Parameter("image_id", Long.toString(image.getId())));
					w.getMostRecentRating().setParameters(params);
				}
				return image.getId();
			}
		}
		return 0;
	}

	/**
	 * The submitted-count map is posted on the bus before the request, so it is sent even if
	 * creation fails. On success the local wine's image is copied onto the server wine and an
	 * analytics event is posted. A JSON error is only logged. A failed response throws WRException
	 * carrying the error body.
	 */
	public Wine createWine(Wine w) throws WRException, IOException {
		Map<String, Integer> hMap = new HashMap<String, Integer>();
		hMap.put("wines_submitted_count", 1);
		EventBus.getDefault().post(hMap);
		Call<Wine> call = APISingleton.getService().createWine(w);
		Response<Wine> resp = call.execute();
		if (resp.isSuccessful()) {
			Wine created = resp.body();
			created.addImage(w.getImage(false));
			try {
				JSONObject eventObj = new JSONObject();
				eventObj.put("analyticsType", "analytics");
				eventObj.put("event", "wine_submitted");
				eventObj.put("type", "find");
				eventObj.put("year", w.getMostRecentVintage().getYear());
				eventObj.put("wine_id", created.getId());
				eventObj.put("wine_name", created.getName());
				EventBus.getDefault().post(eventObj);
			} catch (JSONException jsonException) {
				Log.e(getClass().getSimpleName(), jsonException.toString());
			}
			return created;
		} else {
			throw new WRException(resp.errorBody());
		}
	}

	/**
	 * Posts to the wine id already stored on the vintage, so the caller must set it first.
	 */
	public Vintage createVintage(Vintage vintage) throws WRException, IOException {
		long wineId = vintage.getWineId();
		Call<Vintage> call = APISingleton.getService().createVintage(wineId, vintage);
		Response<Vintage> resp = call.execute();
		if (resp.isSuccessful()) {
			return resp.body();
		} else {
			throw new WRException(resp.errorBody());
		}
	}

	/**
	 * Creates the tag under the current user. Any parameters are sent in a second call that uses
	 * the server tag's id. That second response is not checked.
	 */
	public Tag createTagAndParameters(Tag tag) throws WRException, IOException {
		long userId = WRTools.getUserId();
		Call<Tag> call = APISingleton.getService().createTag(userId, tag);
		Response<Tag> resp = call.execute();
		if (resp.isSuccessful()) {
			if (tag.getParameters() != null && tag.getParameters().size() > 0) {
				APISingleton.getService().addTagParameters(userId, resp.body().getId(), tag.getParameters()).execute();
			}
			return resp.body();
		} else {
			throw new WRException(resp.errorBody());
		}
	}

}
