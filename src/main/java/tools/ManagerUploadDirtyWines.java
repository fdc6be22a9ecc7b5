/*
 * Background job that pushes locally created or edited wines to the server and rewires the local
 * database to the server's records. For each dirty wine, in sorted order, it uploads or reuses the
 * front and back images. It creates the wine and/or vintage when they exist only locally, then
 * creates a collection tag and an ordering. It writes the results into the local tables, deletes
 * the local placeholders and finally links the images to the server wine and vintage. A one-permit
 * semaphore stops overlapping runs, and a failure on one wine is logged while the loop moves on.
 */
package tools;

import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import api.APISingleton;
import api.WRException;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import image.ImageException;
import image.ImageTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import models.Collection;
import models.Media;
import models.Tag;
import models.Vintage;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ManagerUploadDirtyWines extends JobIntentService
{
    /**
     * Holds one permit for the whole pass over the dirty wines, released after the loop.
     */
    private Semaphore dirtyWinesSemaphore;

    @Override
    public void onCreate()
    {
        super.onCreate();
        dirtyWinesSemaphore = new Semaphore(1);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        loadData();
    }

    private void loadData()
    {
        // tryAcquire does not wait, so a run that finds a pass already in progress returns without
        // doing anything.
        if (dirtyWinesSemaphore.tryAcquire())
        {
            DBHelper.getInstance().openDatabase();
            ArrayList<Wine> dirtyWines = DBHelper.getInstance().getDirtyWinesWithOrderings();
            Wine.sortWines(dirtyWines);
            for (Wine wine : dirtyWines)
            {
                try
                {
                    // Image ids are collected first so closeLoop can attach them once the server
                    // wine and vintage ids are known; 0 means there is nothing to link.
                    long frontImageId = handleImageUploadFront(wine);
                    long backImageId = handleImageUploadBack(wine);

                    Tag tag1 = wine.getCollectionTag();
                    Collection.Version.Group.Ordering ordering1 = tag1.getOrdering();
                    DBHelper.getInstance().openDatabase();
                    // The group is needed later for createOrdering and for the local ordering
                    // table.
                    Collection.Version.Group group = DBHelper.getInstance().getGroup(ordering1.getGroupId());
                    DBHelper.getInstance().closeDatabase();
                    Vintage vintage1 = wine.getMostRecentVintage();
                    // the wine that ends up on the server; a freshly created one if only the wine was dirty
                    Wine uploadedWine = wine;

                    // The wine is not yet on the server. This branch creates it and points the
                    // local vintage and tag at the new wine id. It then creates the vintage under
                    // that wine and carries the local image across.
                    if (wine.isOnlyWineDirty())
                    {
                        Wine newWine = createWine(wine);

                        vintage1.setWineId(newWine.getId());
                        tag1.setWineId(newWine.getId());

                        Vintage newVintage = createVintage(tag1.getCollectionId(), vintage1);
                        newVintage.addImage(vintage1.getImage());
                        newVintage.setWine(newWine);

                        newWine.addVintage(newVintage);
                        tag1.setVintageId(newVintage.getId());
                        uploadedWine = newWine;

                    }
                    else
                    {
                        // A negative id is treated as a vintage with no server record. It is
                        // created on the server and becomes the only vintage in the wine's list.
                        if (vintage1.getId() < 0)
                        {

                            Vintage newVintage = createVintage(tag1.getCollectionId(), vintage1);
                            newVintage.addImage(vintage1.getImage());
                            newVintage.setWine(wine);
                            wine.getVintages().clear();
                            wine.addVintage(newVintage);
                            tag1.setVintageId(newVintage.getId());
                        }
                    }
                    // tag1's vintage id was updated above when a vintage was created, so the new
                    // tag points at the server vintage.
                    Tag tag = createTag(tag1);
                    tag.setLocation(tag1.getLocation());
                    tag.setVintage(uploadedWine.getMostRecentVintage());


                    uploadedWine.updateTag(tag);

                    // The new tag id must be on ordering1 before createOrdering, which posts it as
                    // collection_vintage_tag_id.
                    ordering1.setCollectionVintageTagId(tag.getId());


                    Collection.Version.Group.Ordering ordering = createOrdering(group, ordering1);
                    ordering.setTag(tag);
                    uploadedWine.setWineGroup(new Wine.WineGroup(group, ordering));
                    DBHelper.getInstance().openDatabase();
                    DBHelper.getInstance().updateWineTable(uploadedWine);
                    DBHelper.getInstance().updateOrderingTable(group.getId(), ordering);
                    // The local wine is deleted only when a new server wine replaced it; the old
                    // tag and ordering rows are deleted in both cases.
                    if (wine.isOnlyWineDirty())
                        DBHelper.getInstance().deleteWine(wine);
                    DBHelper.getInstance().deleteTag(tag1.getId());
                    DBHelper.getInstance().deleteOrdering(ordering1.getId());

                    DBHelper.getInstance().closeDatabase();
                    // Both calls run after the database is closed. closeLoop ignores an id of 0,
                    // so a missing image or one that is already linked sends no request.
                    closeLoop(frontImageId, uploadedWine.getId(), uploadedWine.getMostRecentVintage().getId());
                    closeLoop(backImageId, uploadedWine.getId(), uploadedWine.getMostRecentVintage().getId());
                    WRTools.postUpdateToCollection(tag.getCollectionId());
                    EventBus.getDefault().post(uploadedWine);
                }
                catch (WRException | IOException | ImageException e)
                {
                    // Only these three exception types are caught per wine, and the next wine is
                    // still tried.
                    Log.e(getClass().getSimpleName(), "Upload dirty wines failed.", e);
                }
            }
            dirtyWinesSemaphore.release();
        }
    }

    /**
     * Returns the id of a back image that still has to be linked. An uploaded image flagged
     * needsLinking is reused. An image not yet uploaded is uploaded from its local path and
     * flagged. An already linked image, or no image at all, gives 0. Either non-zero case also
     * adds the image to the most recent vintage.
     */
    public long handleImageUploadBack(Wine wine) throws WRException, IOException, ImageException
    {
        Media backImage = wine.getBackImage();
        if (backImage != null)
        {
            if (WRTools.isImageUploaded(backImage) && backImage.isNeedsLinking())
            {
                wine.getMostRecentVintage().addImage(backImage);
                return backImage.getId();
            }
            else if (!WRTools.isImageUploaded(backImage))
            {
                backImage = ImageTools.startUploadingImage(new File(backImage.getPath()), "back");
                backImage.setPosition("back");
                backImage.setNeedsLinking(true);
                wine.getMostRecentVintage().addImage(backImage);
                return backImage.getId();
            }
            else
            {
                return 0;
            }
        }
        else
            return 0;
    }

    /**
     * Same rules as handleImageUploadBack for the primary image; the upload call gets no position
     * argument, and the position is set to front afterwards.
     */
    public long handleImageUploadFront(Wine wine) throws WRException, IOException, ImageException
    {
        Media frontImage = wine.getPrimaryImage();
        if (frontImage != null)
        {
            if (WRTools.isImageUploaded(frontImage) && frontImage.isNeedsLinking())
            {
                wine.getMostRecentVintage().addImage(frontImage);
                return frontImage.getId();
            }
            else if (!WRTools.isImageUploaded(frontImage))
            {
                frontImage = ImageTools.startUploadingImage(new File(frontImage.getPath()));
                frontImage.setPosition("front");
                frontImage.setNeedsLinking(true);
                wine.getMostRecentVintage().addImage(frontImage);
                return frontImage.getId();
            }
            else
            {
                return 0;
            }
        }
        else
            return 0;
    }

    /**
     * Posts a stats map counting one submitted wine before the request, so it goes out even if
     * creation fails. On success it adds the local primary image to the returned wine and posts an
     * analytics JSON event, which a JSONException only drops. A non-success response throws
     * WRException with the error body.
     */
    public Wine createWine(Wine dirtyWine) throws WRException, IOException
    {
        Map updateStats = new HashMap();
        updateStats.put("wines_submitted_count", 1);
        EventBus.getDefault().post(updateStats);
        JsonObject winePostData = new JsonObject();
        winePostData.addProperty("name", dirtyWine.getName());
        winePostData.addProperty("brand", dirtyWine.getBrand());
        winePostData.addProperty("geography", dirtyWine.getRegion());
        winePostData.addProperty("grape", dirtyWine.getGrape());
        winePostData.addProperty("type", dirtyWine.getType());
        Response<Wine> response = APISingleton.getService().createWine(winePostData).execute();
        if (response.isSuccessful())
        {
            Wine wine = response.body();
            wine.addImage(dirtyWine.getPrimaryImage());
            try
            {
                JSONObject eventData = new JSONObject();
                eventData.put("analyticsType", "analytics");
                eventData.put("event", "wine_submitted");
                eventData.put("type", "manage");
                eventData.put("wine_id", wine.getId());
                eventData.put("wine_name", wine.getName());
                EventBus.getDefault().post(eventData);
            }
            catch (JSONException e)
            {
                Log.e(getClass().getSimpleName(), e.toString());
            }
            return wine;
        }
        else
        {
            throw new WRException(response.errorBody());
        }
    }

    public Vintage createVintage(long collectionId, Vintage vintage) throws WRException, IOException
    {
        JsonObject vintagePostData = new JsonObject();
        vintagePostData.addProperty("year", vintage.getYear());
        vintagePostData.addProperty("collection_id", collectionId);
        vintagePostData.addProperty("wine_id", vintage.getWineId());
        JsonArray imageIds = new JsonArray();
        for (Long id : vintage.getImageIds())
            imageIds.add(id);
        vintagePostData.add("image_ids", imageIds);

        // The wine id is sent both in the path and in the body. On success the local primary image
        // is copied onto the server vintage.
        Response<Vintage> response = APISingleton.getService().createVintage(vintage.getWineId(), vintagePostData).execute();

        if (response.isSuccessful())
        {
            Vintage createdVintage = response.body();
            createdVintage.addImage(vintage.getPrimaryImage());
            return createdVintage;
        }
        else
            throw new WRException(response.errorBody());
    }

    public Collection.Version.Group.Ordering createOrdering(Collection.Version.Group group, Collection.Version.Group.Ordering ordering) throws WRException, IOException
    {
        JsonObject orderingPostData = new JsonObject();
        orderingPostData.addProperty("collection_vintage_tag_id", ordering.getCollectionVintageTagId());
        // The request is scoped by the tag's collection, the group's version and the group id. The
        // response's collection ETag is saved before returning.
        Response<Collection.Version.Group.Ordering> response = APISingleton.getService().createOrderings(ordering.getTag().getCollectionId(), group.getVersionId(), group.getId(), orderingPostData).execute();
        if (response.isSuccessful())
        {
            WRTools.saveCollectionEtag(response, ordering.getTag().getCollectionId());
            return response.body();
        }
        else
            throw new WRException(response.errorBody());
    }

    /**
     * Creates a tag of type collection for the given collection and vintage, saving the collection
     * ETag on success; a failed response throws WRException.
     */
    public Tag createTag(Tag cTag) throws WRException, IOException
    {
        JsonObject tagPostData = new JsonObject();
        tagPostData.addProperty("type", "collection");
        tagPostData.addProperty("collection_id", cTag.getCollectionId());
        tagPostData.addProperty("vintage_id", cTag.getVintageId());

        Response<Tag> response = APISingleton.getService().createTag(cTag.getCollectionId(), tagPostData).execute();
        if (response.isSuccessful())
        {
            WRTools.saveCollectionEtag(response, cTag.getCollectionId());
            return response.body();
        }
        else
            throw new WRException(response.errorBody());
    }


    /**
     * Links an uploaded image to its wine and vintage on the server, skipping an id of 0; only
     * IOException leaves this method.
     */
    public void closeLoop(long imageId, long wineId, long vintageId) throws IOException
    {
        if (imageId != 0)
        {
            JsonObject mediaProperties = new JsonObject();
            mediaProperties.addProperty("wine_id", wineId);
            mediaProperties.addProperty("vintage_id", vintageId);
            APISingleton.getService().updateMedia(imageId, mediaProperties).execute();
        }
    }
}
