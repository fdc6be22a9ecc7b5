package fenmevex.manager.captureimage;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import models.Collection;
import models.Media;
import models.Tag;
import models.Vintage;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import fenmevex.ImageRecMatchTools;
import fenmevex.consumer.captureimage.CaptureImageMvpView;
import fenmevex.consumer.captureimage.CaptureImagePresenter;

import tools.DBHelper;
import tools.WRTools;

/**
 * Manager capture presenter: works on the manager ImageRecMatchTools, and on submit adds each
 * file's wine to the collection group instead of rating it.
 */
public class ManagerCaptureImagePresenter extends CaptureImagePresenter
{
	public ManagerCaptureImagePresenter(String repeatingWorkKey, CaptureImageMvpView view)
	{
		super(repeatingWorkKey, view);
	}

	/**
	 * Each file becomes a collection entry: the matched wine, or else the wine typed in the details
	 * form, gets a new vintage of the chosen year that holds the file's collection tag. Wine and
	 * ordering are stored locally and queued for the manager upload.
	 */
	@Override
	public void winesSubmitted()
	{
		if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
			threadPoolExecutor.execute(() ->
			{
				try
				{
					ArrayList<Wine> wines = new ArrayList<>();

					ImageRecMatchTools.getInstance(true).getMatchToolsSemaphore().acquire();
					ArrayList<File> clonedFiles = new ArrayList<>(ImageRecMatchTools.getInstance(true).getFiles());
					HashMap<File, Wine> clonedMatchesMap = new HashMap<>(ImageRecMatchTools.getInstance(true).getMatchesMap());
					HashMap<File, Wine> clonedDetailsWineMap = new HashMap<>(ImageRecMatchTools.getInstance(true).getDetailsWineMap());
					HashMap<File, Media> clonedImagesMap = new HashMap<>(ImageRecMatchTools.getInstance(true).getImagesMap());
					HashMap<File, Collection.Version.Group.Ordering> clonedOrderingMap = new HashMap<>(ImageRecMatchTools.getInstance(true).getOrderingMap());
					ImageRecMatchTools.getInstance(true).clearData(true);

					for (File file : clonedFiles)
					{
						Collection.Version.Group.Ordering ordering = clonedOrderingMap.get(file);
						Tag tag = ordering.getTag();
						Media mImage = clonedImagesMap.get(file);
						if (mImage != null)
						{
							mImage.setNeedsLinking(true);
							mImage.setImageRecResults(null);
						}

						Wine wine = clonedMatchesMap.get(file);
						String method = "label_rec";
						if (wine == null)
						{
							wine = clonedDetailsWineMap.get(file);
							method = "submission";
						}
						wine.addImage(mImage, "front");

						Vintage vintage = new Vintage(wine.getId(), tag.getYear());
						vintage.setWine(wine);
						vintage.addImage(mImage);
						wine.addVintage(vintage);

						tag.setVintageId(vintage.getId());
						tag.setWineId(wine.getId());
						tag.setVintage(vintage);
						vintage.addTag(tag);

						DBHelper.getInstance().openDatabase();
						DBHelper.getInstance().updateWineTable(wine);
						DBHelper.getInstance().updateOrderingTable(ordering.getGroupId(), ordering);
						DBHelper.getInstance().closeDatabase();

						wines.add(wine);

						try
						{
							JSONObject object = new JSONObject();

							object.put("analyticsType", "analytics");
							object.put("event", "add_to_cellar");
							object.put("wine_id", wine.getId());
							object.put("wine_name", wine.getName());
							object.put("wine_type", wine.getType());
							object.put("wine_region", wine.getRegion());
							object.put("wine_grape", wine.getGrape());
							object.put("wine_price", wine.getPrice());
							object.put("method", method);

							EventBus.getDefault().post(object);
						}
						catch (JSONException e)
						{
							Log.e(this.getClass().getSimpleName(), e.toString());
						}

						Map<String, Object> analyticsMap = new HashMap<>();
						analyticsMap.put("cellar_wine_entries", 1);
						EventBus.getDefault().post(analyticsMap);

						WRTools.postUpdateToCollection(tag.getCollectionId());
					}

					// Hurries the cellar upload along.
					WRTools.getSharedPreferences().edit().putLong("lastUploadedManagerDirty", 0L).apply();
					WRTools.checkAndRunManagerDirtyWineUpload();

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
}
