/*
 * Loads one collection and its wines from the API into the local database, builds WineResults from
 * the stored data, and sends updates to the view through a main-thread Handler keyed by message
 * codes. A full load runs on threadPoolExecutor. It shows a cached copy when the collection was
 * fully loaded before, refetches the collection header, then pages every group's orderings in on
 * separate threads, with the tags and wines for each page. Edit actions send one request, write
 * the response through DBHelper and call WRTools.postUpdateToCollection. EventBus subscribers
 * refresh the shared collection and wineResults fields, and background work checks for
 * interruption or pool shutdown before messaging the handler.
 */
package collections.collectiondetails;

import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import api.APISingleton;
import api.AlreadyLoadedException;
import api.WRException;

import base.BasePresenter;

import channels.ChannelsTools;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ringit.wineringsdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import journal.WineSortType;

import models.APICollection;
import models.Channel;
import models.Collection;
import models.Connection;
import models.EditCollectionDone;
import models.EditOrderingDone;
import models.EditUserCollectionDone;
import models.Tag;
import models.UserCollection;
import models.Vintage;
import models.Wine;
import models.WineResults;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import tools.DBHelper;
import tools.UserCollectionsTools;
import tools.WRTools;
import tools.WineRingApp;

/**
 * The collection and wineResults fields are written from pool and page threads and read on the
 * main thread when a message is handled, so the view gets whatever the fields hold at delivery
 * time.
 */
public class CollectionDetailsPresenter extends BasePresenter<CollectionDetailsMvpView> {

	/**
	 * Replaced as a whole by each API load, database reread and matching EventBus update; actions
	 * read its id when called or inside their worker.
	 */
	public Collection collection;
	/**
	 * Rebuilt from collection on loads and filled page by page by getGroupItems; the handler
	 * passes this field, not the message object, to view.swapData.
	 */
	public WineResults wineResults;
	/**
	 * Kept so pulledToRefresh can rerun doFullLoad with the same ids; a channel_id of 0 means no
	 * channel is read from the database.
	 */
	private long collection_id;
	private long channel_id;
	/**
	 * Reset by each doFullLoad. Set on the main thread when COLLECTION_FINISHED_LOADING is
	 * handled, and from the loading thread as soon as a cached copy is shown.
	 */
	private boolean doneLoading;
	private Channel channel;
	private WineSortType wineSortType = WineSortType.getDefaultWineSortType(true);
	/**
	 * Remembered with orderMatters from the last sortByPreference call, so a pull to refresh can
	 * repeat that same request.
	 */
	private ArrayList<Connection> connections;
	private boolean orderMatters;
	/**
	 * Bounds how many page requests getGroups keeps running; all five permits are back only after
	 * every started page thread has released its own.
	 */
	private Semaphore groupsSemaphore;
	/**
	 * Written by a page thread whose retries ran out and read by the loading thread after the wait
	 * loop, which is why it is volatile.
	 */
	private volatile boolean pageFailed;
	/**
	 * True while the list shows a preference sort; pulledToRefresh reads it to choose between
	 * repeating that sort and a full load.
	 */
	private boolean sortByPreference;
	/**
	 * Passed into every WineResults built here and to each sort and update call on it.
	 */
	public boolean manage;
	/**
	 * A single permit, so toggleSaveToSavedLists ignores taps while an add or remove is still
	 * running.
	 */
	private Semaphore saveListsActionSemaphore = new Semaphore(1);

	/**
	 * Message codes the handler switches on. Codes 0 (error text as obj) and 1 (no payload) are
	 * sent on failures and reach the last branch, which calls view.error().
	 */
	private static final int GET_WINES_SUCCESS = 100;
	private static final int SAVEDLISTS_ADD_SUCCESS = 101;
	private static final int SAVEDLISTS_REMOVE_SUCCESS = 102;
	private static final int UPDATE_COLLECTION_SUCCESS = 103;
	private static final int COLLECTION_FINISHED_LOADING = 104;
	private static final int UPDATE_COLLECTION_SUCCESS_DONT_HIDE = 106;
	private static final int GET_WINES_SUCCESS_DONT_HIDE = 107;
	private static final int DELETE_COLLECTION_SUCCESS = 108;
	private static final int DOWNLOAD_SUCCESS = 109;
	private static final int GET_WINE_FAIL = 110;

	/**
	 * Sets up state only and starts no load. The handler is bound to the main looper, so every
	 * view call made from it runs on the UI thread.
	 */
	public CollectionDetailsPresenter(String repeatingWorkKey, CollectionDetailsMvpView view) {
		super(repeatingWorkKey, view);
		wineSortType = WineSortType.getDefaultWineSortType(true);
		groupsSemaphore = new Semaphore(5);
		// Codes ending in _DONT_HIDE skip super.handleMessage, which every other branch calls
		// before its view call.
		handler = new BaseHandler(Looper.getMainLooper(), view){
			@Override
			public void handleMessage(Message inputMessage) {
				// Shows the wineResults field as it is when handled, so results built after the
				// message was sent are the ones displayed.
				if (inputMessage.what == GET_WINES_SUCCESS){
					super.handleMessage(inputMessage);
					view.swapData(wineResults);
				} else if (inputMessage.what == SAVEDLISTS_ADD_SUCCESS){
					super.handleMessage(inputMessage);
					view.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_add_success), false);
				} else if (inputMessage.what == SAVEDLISTS_REMOVE_SUCCESS){
					super.handleMessage(inputMessage);
					view.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_remove_success), false);
				} else if (inputMessage.what == UPDATE_COLLECTION_SUCCESS){
					super.handleMessage(inputMessage);
					view.collectionUpdated(collection);
				} else if (inputMessage.what == UPDATE_COLLECTION_SUCCESS_DONT_HIDE){
					view.collectionUpdated(collection);
				} else if (inputMessage.what == COLLECTION_FINISHED_LOADING){
					// Finishing a load also stops the repeating work that doFullLoad started, and
					// marks loading as done on the UI thread.
					super.handleMessage(inputMessage);
					CollectionDetailsPresenter.this.stopRepeatingWork();
					view.collectionFinishedLoading();
					doneLoading = true;
				} else if (inputMessage.what == GET_WINES_SUCCESS_DONT_HIDE){
					view.swapData(wineResults);
				} else if (inputMessage.what == GET_WINE_FAIL){
					super.handleMessage(inputMessage);
					view.showSnackBar(WineRingApp.getAppContext().getString(R.string.id_error), true);
				} else if (inputMessage.what == DOWNLOAD_SUCCESS){
					super.handleMessage(inputMessage);
					view.downloadSuccess((File)inputMessage.obj);
				} else if (inputMessage.what == DELETE_COLLECTION_SUCCESS){
					super.handleMessage(inputMessage);
					view.collectionDeleted();
				} else {
					super.handleMessage(inputMessage);
					view.error();
				}
			}
		};
	}

	/**
	 * Shows progress, stores the ids for later refreshes and starts a non-refresh load, which lets
	 * a cached copy appear before the network answers.
	 */
	public CollectionDetailsPresenter(String repeatingWorkKey, long collection_id, long channel_id, boolean manage, CollectionDetailsMvpView view) {
		this(repeatingWorkKey, view);
		view.showProgressIndicator();
		this.collection_id = collection_id;
		this.channel_id = channel_id;
		this.manage = manage;
		doFullLoad(false, collection_id, channel_id);
	}

	/**
	 * The toast flag marks a refresh. When it is false and a cached copy exists, the cache is
	 * shown and an unchanged header ends the load early. When it is false with no cache, pages
	 * update the UI one by one. When it is true, the cache is skipped, the header is always
	 * processed and only the final group result is shown.
	 */
	public void doFullLoad(boolean toast, long collection_id, long channel_id){
		doneLoading = false;
		// Paired with stopRepeatingWork in the COLLECTION_FINISHED_LOADING branch, so every path
		// that ends without that message leaves the repeating work running.
		startRepeatingWork();
		threadPoolExecutor.execute(() -> {
			try{
				if (channel_id != 0){
					DBHelper.getInstance().openDatabase();
					// The channel lookup is opened and closed around its own call because the
					// later steps open the database themselves.
					channel = DBHelper.getInstance().getChannel(channel_id);
					DBHelper.getInstance().closeDatabase();
				}
				boolean haveIt = showCollectionIfWeHaveIt(collection_id, toast);
				// Thread.interrupted() also clears the flag, so each check only sees interruptions
				// since the previous one; a cancelled load returns without any message.
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				collection = getCollectionFromAPI(collection_id, toast);
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				// First-time load: results built from the fresh header are shown at once, before
				// any group page arrives.
				if (!toast && !haveIt){
					wineResults = new WineResults(collection, manage);
					handler.obtainMessage(GET_WINES_SUCCESS, wineResults).sendToTarget();
				}
				// updateUI is true only on a first-time load. With a cache or a refresh it is
				// false, and pages stay silent until getGroups sends the assembled result.
				getGroups(!(haveIt || toast));
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				// The flag is written only here, after getGroups returned uninterrupted. A failed
				// page interrupts this thread, so it stays unset, and the next open loads from the
				// API instead of the cache.
				WRTools.getSharedPreferences().edit().putBoolean("hasLoaded" + collection_id, true).commit();
				handler.obtainMessage(COLLECTION_FINISHED_LOADING).sendToTarget();
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				// API errors carry their message as code 0; network, database-wait and
				// interruption failures become code 1 without text.
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException | InterruptedException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			} catch (AlreadyLoadedException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.obtainMessage(COLLECTION_FINISHED_LOADING).sendToTarget();
			}
		});
	}

	/**
	 * Fetches the header, stores its etag, rewrites the local copy and returns it as reread from
	 * the database, then tells the view and any EditCollectionDone subscribers. makePoll is the
	 * caller's refresh flag.
	 */
	public Collection getCollectionFromAPI(long collectionId, boolean makePoll) throws WRException, IOException, AlreadyLoadedException {
		Response<Collection> collectionResponse = APISingleton.getService().getCollection(collectionId).execute();
		if (!collectionResponse.isSuccessful()) {
			throw new WRException(collectionResponse.errorBody());
		}
		// A refresh never takes this exit. Without it, a response that WRTools.hasBeenLoaded
		// reports as seen aborts the load before anything is stored.
		if (WRTools.hasBeenLoaded(collectionResponse, collectionId) && !makePoll){
			throw new AlreadyLoadedException();
		}
		WRTools.saveCollectionEtag(collectionResponse, collectionId);
		collection = collectionResponse.body();
		DBHelper.getInstance().openDatabase();
		// The stored copy is deleted before the response is written and then read back, so the
		// field holds what getCollection assembles from the tables rather than the raw body.
		DBHelper.getInstance().deleteCollection(collection);
		DBHelper.getInstance().updateCollectionTable(collection);
		collection = DBHelper.getInstance().getCollection(collectionId);
		DBHelper.getInstance().closeDatabase();
		// Refreshes use the _DONT_HIDE code, which skips the base handling; normal loads use the
		// plain update code.
		if (makePoll){
			handler.obtainMessage(UPDATE_COLLECTION_SUCCESS_DONT_HIDE).sendToTarget();
		} else {
			handler.obtainMessage(UPDATE_COLLECTION_SUCCESS).sendToTarget();
		}
		// The false flag tells subscribers such as updateCollection to replace the collection
		// without rebuilding wine results.
		EditCollectionDone editCollectionDone = new EditCollectionDone(collection, false);
		EventBus.getDefault().post(editCollectionDone);
		return collection;
	}

	public Channel getChannel() {
		return channel;
	}

	/**
	 * Switches the presenter to another collection and runs a normal, non-refresh load for it.
	 */
	public void setNewCollection(long collection_id, long channel_id){
		this.collection_id = collection_id;
		this.channel_id = channel_id;
		doFullLoad(false, collection_id, channel_id);
	}

	public boolean isDoneLoading() {
		return doneLoading;
	}

	/**
	 * Pages through every group of the first version, 100 orderings per request, each on its own
	 * thread. It waits for all pages, then replaces each group's stored orderings and rebuilds
	 * wineResults from the database. A page failure leaves the database untouched and returns with
	 * this thread interrupted.
	 */
	public void getGroups(boolean updateUI) throws InterruptedException {

		final Collection.Version version = collection.getFirstVersion();
		// Collects the orderings per group across its pages, so each group's rows can be written
		// in one pass after every request is done.
		HashMap<Collection.Version.Group, ArrayList<Collection.Version.Group.Ordering>> saveOrderingsMap = new HashMap<>();
		pageFailed = false;

		for (final Collection.Version.Group group : version.getGroups()){
			final ArrayList<Collection.Version.Group.Ordering> orderingsToInsert = new ArrayList<>();
			saveOrderingsMap.put(group, orderingsToInsert);

			// Offsets step by 100 up to and including the count. A count of 250 gives offsets 0,
			// 100 and 200; a count of 200 also gives 0, 100 and 200, the last request returning
			// nothing; a count of 0 still sends one request at offset 0.
			for (int i=0; i <= group.getOrderingsCount(); i+=100){
				// isInterrupted leaves the flag set, so doFullLoad's next check still sees it
				// after this early return.
				if (Thread.currentThread().isInterrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				final int finalOffset = i;
				// Page threads come from WRTools.runNewThread rather than threadPoolExecutor, so
				// they keep the pool free while this loading thread waits on them.
				WRTools.runNewThread(new Runnable() {
					@Override
					public void run() {
						WRTools.startRepeatingWork("collection");
						// Several page threads for the same group add into this shared list
						// one at a time, and pages can land in any order, so the list is not
						// ordered by offset.
						ArrayList<Collection.Version.Group.Ordering> pageOrderings = getGroupItems(version, group, updateUI, 100, finalOffset, 0);
						synchronized (orderingsToInsert) {
							orderingsToInsert.addAll(pageOrderings);
						}
						groupsSemaphore.release();
						WRTools.stopRepeatingWork("collection");
					}
				});
				// The permit is taken after the page thread starts. Once none remain, this loop
				// blocks until some running page releases one.
				groupsSemaphore.acquire();
			}
		}

		//Wait for any waiting results to be completed.
		while (groupsSemaphore.availablePermits() != 5){
			// Polls every 100 ms until all five permits are back, meaning every page thread has
			// added its results and released.
			Thread.sleep(100);
		}

		// A page that failed after its retries (its error is shown) keeps every group's stored
		// orderings, and the load stops as an interrupted one, so it is not marked as loaded.
		if (pageFailed){
			// Setting the flag makes doFullLoad's next Thread.interrupted() check end the load
			// quietly, so no success message is sent and no hasLoaded flag is written.
			Thread.currentThread().interrupt();
			return;
		}

		//Replace the stored orderings of each group only after all requests have finished.
		DBHelper.getInstance().openDatabase();

		for (Collection.Version.Group group : version.getGroups()){
			ArrayList<Collection.Version.Group.Ordering> orderingsToInsert = saveOrderingsMap.get(group);
			// Each group's stored orderings are cleared and refilled from this run only.
			DBHelper.getInstance().clearGroupOrderings(group);
			DBHelper.getInstance().updateOrderingTable(orderingsToInsert);
		}
		// Rereading after the writes gives the collection as assembled from the new ordering rows;
		// a null result is raised as InterruptedException, which doFullLoad reports as code 1.
		collection = DBHelper.getInstance().getCollection(collection.getId());
		DBHelper.getInstance().closeDatabase();
		if (collection == null){
			throw new InterruptedException();
		}
		// Built with true, as with the cached path, and sent without a payload because the handler
		// reads the field.
		wineResults = new WineResults(collection, true, manage);
		handler.obtainMessage(GET_WINES_SUCCESS).sendToTarget();
	}

	public WineSortType getWineSortType() {
		return wineSortType;
	}

	/**
	 * Loads one page of a group: its orderings, then the tags they point to, then the wines for
	 * those tags. It stores tags and wines, links them, merges the page into wineResults and
	 * returns the orderings for getGroups to save. Cancellation returns an empty list; any
	 * exception is retried.
	 */
	public ArrayList<Collection.Version.Group.Ordering> getGroupItems(final Collection.Version version, final Collection.Version.Group group,
	                                                                  boolean updateUI, int limit, int offset, int alreadyRanTimes) {
		try {
			// Each cancellation check returns an empty page, which adds nothing to the group's
			// list and does not set pageFailed.
			if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
				return new ArrayList<>();
			}
			Response<ArrayList<Collection.Version.Group.Ordering>> orderingsResponse = APISingleton.getService()
					.getOrderings(collection.getId(), version.getId(), group.getId(), limit, offset).execute();
			if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
				return new ArrayList<>();
			}
			if (!orderingsResponse.isSuccessful()) {
				throw new WRException(orderingsResponse.errorBody());
			}
			WRTools.saveCollectionEtag(orderingsResponse, collection.getId());
			ArrayList<Collection.Version.Group.Ordering> orderings = orderingsResponse.body();
			// An empty page skips the tag and wine requests, since there are no tag ids to ask
			// for.
			if (orderings.size() != 0){
				//GET THE TAGS
				ArrayList<Long> tagIds = new ArrayList<>();
				for (Collection.Version.Group.Ordering ordering : orderings){
					tagIds.add(ordering.getCollectionVintageTagId());
					ordering.setGroupId(group.getId());
				}
				Response<ArrayList<Tag>> tagsResponse = APISingleton.getService().getTags(collection.getId(), tagIds).execute();

				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return new ArrayList<>();
				}

				if (!tagsResponse.isSuccessful()) {
					throw new WRException(tagsResponse.errorBody());
				}
				WRTools.saveCollectionEtag(tagsResponse, collection.getId());
				ArrayList<Tag> tags = tagsResponse.body();

				DBHelper.getInstance().openDatabase();

				//Bind the Collection Order to the Tags
				ArrayList<Long> vintageIds = new ArrayList<>();
				// Each tag is matched only to the first ordering with its id, and that pair is
				// written to the tag table. Every tag adds its vintage id, so tags sharing a
				// vintage repeat the id in the wines request.
				for (Tag tag : tags){
					tag.setLocation(collection.getName());

					for (Collection.Version.Group.Ordering ordering : orderings) {
						if (ordering.getCollectionVintageTagId() == tag.getId()) {
							DBHelper.getInstance().updateTagTable(ordering, tag);
							ordering.setTag(tag);
							break;
						}
					}
					vintageIds.add(tag.getVintageId());
				}

				DBHelper.getInstance().closeDatabase();


				//GET THE VINTAGES
				Response<ArrayList<Wine>> winesResponse = APISingleton.getService().getWines(vintageIds).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return new ArrayList<>();
				}
				if (!winesResponse.isSuccessful()) {
					throw new WRException(winesResponse.errorBody());
				}
				ArrayList<Wine> wines = winesResponse.body();
				DBHelper.getInstance().openDatabase();
				// Each vintage is linked back to its wine and to every tag of this page that names
				// it, so a vintage held by two tags gets both.
				for (Wine wine : wines) {
					DBHelper.getInstance().updateWineTable(wine);
					for (Vintage vintage : wine.getVintages()) {
						vintage.setWine(wine);
						for (Tag tag : tags) {
							if (vintage.getId() == tag.getVintageId()) {
								vintage.addTag(tag);
								tag.setVintage(vintage);
							}
						}
					}
				}
				DBHelper.getInstance().closeDatabase();
				// A full page signals that more may follow: 100 orderings returned with a limit of
				// 100 gives true, while 37 gives false.
				boolean canLoadMore = orderings.size() == limit;
				wineResults.updateResultsWithFinalWines(collection, group, Collection.Version.Group.Ordering.sortOrders(orderings),
						wines, tags, offset, canLoadMore, manage);
			} else {
				// An empty page still merges into wineResults, at its offset and with nothing more
				// to load, so the group's paging state is updated.
				wineResults.updateResultsWithFinalWines(collection, group, Collection.Version.Group.Ordering.sortOrders(orderings),
						new ArrayList<Wine>(), new ArrayList<Tag>(), offset, false, manage);
			}
			// In silent mode nothing is sent per page. A cancellation found here still returns an
			// empty list, so this page's orderings are not saved.
			if (updateUI){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					orderings = new ArrayList<>();
				} else {
					handler.obtainMessage(GET_WINES_SUCCESS, wineResults).sendToTarget();
				}
			}
			return orderings;
		} catch (Exception e){
			//In case it fails, we will retry 2 times
			if (alreadyRanTimes > 1){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return new ArrayList<>();
				}
				// The flag makes getGroups skip its database writes, and code 1 shows the error.
				pageFailed = true;
				handler.obtainMessage(1).sendToTarget();
				e.printStackTrace();
				return new ArrayList<>();
			} else {
				return getGroupItems(version, group, updateUI, limit, offset, alreadyRanTimes + 1);
			}
		}
	}

	/**
	 * Shows the stored copy only when a previous full load finished (the hasLoaded flag set by
	 * doFullLoad) and this is not a refresh. It returns whether the cached copy was shown.
	 */
	public boolean showCollectionIfWeHaveIt(long collectionId, boolean toast) {
		if (WRTools.getSharedPreferences().getBoolean("hasLoaded" + collectionId, false) && !toast){
			DBHelper.getInstance().openDatabase();
			collection = DBHelper.getInstance().getCollection(collectionId);
			DBHelper.getInstance().closeDatabase();
			wineResults = new WineResults(collection, true, manage);
			if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
				return false;
			}
			// Both the wine list and the header are sent with _DONT_HIDE codes, so this early
			// display skips the base handling.
			handler.obtainMessage(GET_WINES_SUCCESS_DONT_HIDE).sendToTarget();
			handler.obtainMessage(UPDATE_COLLECTION_SUCCESS_DONT_HIDE).sendToTarget();
			// Set here on the loading thread, before the network part of the load has run.
			doneLoading = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Streams an export of the collection in the requested format into the public Downloads folder
	 * and hands the file to the view; failures send code 0 or 1 unless the work was cancelled.
	 */
	public void downloadData(String format) {
		view.showProgressIndicator();
		threadPoolExecutor.execute(() -> {
			try{
				Response<ResponseBody> downloadResponse = APISingleton.getService().downloadData(collection.getId(), format).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}

				if (!downloadResponse.isSuccessful()) {
					throw new WRException(downloadResponse.errorBody());
				}

				InputStream input = downloadResponse.body().byteStream();
				if (input != null){
					File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					// Only "excel" is mapped, in any letter case, to .xlsx; any other format is
					// used as the extension, so "csv" gives .csv.
					String extension = format.equalsIgnoreCase("excel") ? ".xlsx" : "." + format;
					// Named after the collection id, so collection 42 as csv becomes 42.csv;
					// FileOutputStream replaces an existing file of that name.
					File wantedFile = new File(downloadsDirectory, Long.toString(collection.getId()) + extension);
					OutputStream output = new FileOutputStream(wantedFile);
					try{
						byte[] buffer = new byte[4096];
						int read;
						while((read = input.read(buffer)) != -1){
							output.write(buffer, 0, read);
						}
						output.flush();
						handler.sendMessage(handler.obtainMessage(DOWNLOAD_SUCCESS, wantedFile));

					} catch (IOException e) {
						// A partly written file is deleted, and the exception is rethrown so the
						// outer catch reports code 1.
						wantedFile.delete();
						throw e;
					} finally {
						// Closes the output on success and on failure; the success message has
						// already been queued before this runs.
						output.close();
					}
				}

			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Two requests: the first creates a PDF on the server from fixed layout settings, and the
	 * second downloads it by the returned id into Downloads as <collection id>.pdf.
	 */
	public void downloadPDF() {
		view.showProgressIndicator();
		threadPoolExecutor.execute(() -> {
			try{
				//Create PDF. JSON Object
				JsonObject jsonObject = new JsonObject();
				// Every setting here is fixed except the collection id, the group-heading flag,
				// the file name and the title, which come from the current collection.
				jsonObject.addProperty("black_and_white", 0);
				jsonObject.addProperty("bottom_margin", 1);
				// This uses the stored collection_id field, while the URL and file name use
				// collection.getId().
				jsonObject.addProperty("collection_id", collection_id);
				jsonObject.addProperty("display_group_names", collection.isDisplayGroupHeadings());
				jsonObject.addProperty("display_image_only_on_first_page", true);
				jsonObject.addProperty("display_page_numbers", 1);
				jsonObject.addProperty("display_titles_only_on_first_page", true);
				jsonObject.addProperty("file_name", Long.toString(collection.getId()));
				jsonObject.addProperty("group_name_all_caps", true);
				jsonObject.addProperty("group_name_font_size", 14);
				jsonObject.addProperty("group_name_font_style", "");
				jsonObject.addProperty("left_margin", 1);
				jsonObject.addProperty("page_height", 11);
				jsonObject.addProperty("page_limit", 0);
				jsonObject.addProperty("page_width", 8.5);
				jsonObject.addProperty("right_margin", 1);
				jsonObject.addProperty("save_name", "");
				jsonObject.addProperty("sub_title", "");
				jsonObject.addProperty("sub_title_font_size", 14);
				jsonObject.addProperty("sub_title_font_style", "");
				jsonObject.addProperty("title", collection.getName());
				jsonObject.addProperty("title_font_size", 16);
				jsonObject.addProperty("title_font_style", "");
				jsonObject.addProperty("top_margin", 1);
				jsonObject.addProperty("wine_comment_font_size", "");
				jsonObject.addProperty("wine_comment_font_style", "");
				jsonObject.addProperty("wine_info_font_size", 10);
				jsonObject.addProperty("wine_info_font_style", "I");
				jsonObject.addProperty("wine_name_all_caps", false);
				jsonObject.addProperty("wine_name_font_size", 12);
				jsonObject.addProperty("wine_name_font_style", "");


				Response<JsonObject> postPDFResponse = APISingleton.getService().createPDF(collection.getId(), jsonObject).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				if (!postPDFResponse.isSuccessful()) {
					throw new WRException(postPDFResponse.errorBody());
				}
				JsonObject pdfIdObject = postPDFResponse.body();
				// The create call answers with a JSON object whose "id" names the PDF to fetch
				// next.
				long pdfId = pdfIdObject.get("id").getAsLong();

				Response<ResponseBody> downloadResponse = APISingleton.getService().downloadPDF(collection.getId(), pdfId).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}

				if (!downloadResponse.isSuccessful()) {
					throw new WRException(downloadResponse.errorBody());
				}

				InputStream input = downloadResponse.body().byteStream();
				if (input != null){
					File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					File wantedFile = new File(downloadsDirectory, Long.toString(collection.getId()) + ".pdf");
					OutputStream output = new FileOutputStream(wantedFile);
					try{
						byte[] buffer = new byte[4096];
						int read;
						while((read = input.read(buffer)) != -1){
							output.write(buffer, 0, read);
						}
						output.flush();
						handler.sendMessage(handler.obtainMessage(DOWNLOAD_SUCCESS, wantedFile));

					} catch (IOException e) {
						wantedFile.delete();
						throw e;
					} finally {
						output.close();
					}
				}

			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * byWineId chooses how typedId is read: as a wine id (the most recent vintage is taken) or
	 * as a vintage id (the wine holding that vintage is looked up).
	 */
	public void addWine(final boolean byWineId, final long typedId, final Collection.Version.Group group) {
		// Builds a collection tag and an ordering for the chosen vintage in the given group, and
		// stores the wine and ordering locally. It then starts the upload check and announces the
		// change through postUpdateToCollection; the view is refreshed by whatever handles that
		// update.
		view.showProgressIndicator();
		// The id is captured on the calling thread so the new tag uses the collection shown when
		// the user acted.
		final long collectionId = collection.getId();
		threadPoolExecutor.execute(() -> {
			try{
				Vintage vintage;
				Wine wine;
				if (byWineId){
					Response<Wine> wineResponse = APISingleton.getService().getWine(typedId).execute();
					if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
						return;
					}
					if (!wineResponse.isSuccessful()) {
						throw new WRException(wineResponse.errorBody());
					}
					wine = wineResponse.body();
					vintage = wine.getMostRecentVintage();
				} else {
					ArrayList<Long> vintageIds = new ArrayList<>();
					vintageIds.add(typedId);

					Response<ArrayList<Wine>> wineResponse = APISingleton.getService().getWines(vintageIds).execute();

					if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
						return;
					}

					if (!wineResponse.isSuccessful()) {
						throw new WRException(wineResponse.errorBody());
					} else if (wineResponse.body().size() == 0){
						handler.sendMessage(handler.obtainMessage(GET_WINE_FAIL));
						throw new WRException(wineResponse.errorBody());
					}
					ArrayList<Wine> wines = wineResponse.body();
					wine = wines.get(0);
					// The wine is looked up by vintage id, and the typed id then selects that
					// vintage among the wine's vintages.
					vintage = wine.getVintageWithId(typedId);
				}

				//Set relationships up correctly.
				vintage.setWine(wine);
				Tag tag = new Tag("collection", vintage.getYear(), collectionId);
				tag.setVintageId(vintage.getId());
				tag.setWineId(wine.getId());
				tag.setVintage(vintage);
				vintage.addTag(tag);
				Collection.Version.Group.Ordering ordering = new Collection.Version.Group.Ordering(tag, group.getId(), 10000);
				ordering.setTag(tag);
				tag.setOrdering(ordering);
				DBHelper.getInstance().openDatabase();
				DBHelper.getInstance().updateWineTable(wine);
				DBHelper.getInstance().updateOrderingTable(ordering.getGroupId(), ordering);
				DBHelper.getInstance().closeDatabase();
				// The stored value is reset to 0 before checkAndRunManagerDirtyWineUpload runs, so
				// the check sees the reset value.
				WRTools.getSharedPreferences().edit().putLong("lastUploadedManagerDirty", 0).apply();
				WRTools.checkAndRunManagerDirtyWineUpload();
				WRTools.postUpdateToCollection(collection.getId());
			} catch (WRException e){
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Posts an analytics event to EventBus on the calling thread, then sends the edit on the pool.
	 * A failure to build the event is only logged and does not stop the edit.
	 */
	public void editCollection(final JsonObject jsonObject) {
		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "manage_cellar");
			event.put("action", "edit_cellar");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		view.showProgressIndicator();
		threadPoolExecutor.execute(() -> {
			try{
				Response<Collection> editCollectionResponse = APISingleton.getService().editCollection(collection.getId(), jsonObject).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				if (!editCollectionResponse.isSuccessful()) {
					throw new WRException(editCollectionResponse.errorBody());
				}
				WRTools.saveCollectionEtag(editCollectionResponse, collection.getId());
				DBHelper.getInstance().openDatabase();
				// The edited header is written over the stored one, and postUpdateToCollection
				// spreads the change; this presenter does not message its view directly on
				// success.
				DBHelper.getInstance().updateCollectionTable(editCollectionResponse.body());
				DBHelper.getInstance().closeDatabase();
				WRTools.postUpdateToCollection(collection.getId());
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Deletes a group on the server, then removes it locally. Its orderings' local fate depends on
	 * DBHelper.deleteGroup.
	 */
	public void deleteGroup(final long versionId, final Collection.Version.Group group) {
		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "manage_cellar");
			event.put("action", "delete_group");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		view.showProgressIndicator();
		threadPoolExecutor.execute(() -> {
			try{
				// The collection id is read inside the worker, so it follows any change to the
				// collection field made before the request starts.
				Response<ResponseBody> deleteGroupResponse = APISingleton.getService().deleteGroup(collection.getId(), versionId, group.getId()).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				if (!deleteGroupResponse.isSuccessful()) {
					throw new WRException(deleteGroupResponse.errorBody());
				}
				WRTools.saveCollectionEtag(deleteGroupResponse, collection.getId());
				DBHelper.getInstance().openDatabase();
				DBHelper.getInstance().deleteGroup(group);
				DBHelper.getInstance().closeDatabase();
				WRTools.postUpdateToCollection(collection.getId());
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Deletes the wine's ordering on the server and then drops both the ordering and its
	 * collection tag from the database.
	 */
	public void deleteWine(final Wine wine) {
		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "manage_cellar");
			event.put("action", "delete_wine");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		view.showProgressIndicator();
		// Ids are read on the calling thread before the worker starts, so the request targets the
		// wine as it was when the user acted, whatever later reloads do to these objects.
		final long collectionId = collection.getId();
		final long versionId = collection.getFirstVersion().getId();
		final long groupId = wine.getGroup().getId();
		final long orderingId = wine.getWineGroup().getOrdering().getId();
		final long collectionVintageTagId = wine.getWineGroup().getOrdering().getCollectionVintageTagId();
		threadPoolExecutor.execute(() -> {
			try{
				Response<ResponseBody> deleteOrderingResponse = APISingleton.getService().
						deleteOrdering(collectionId, versionId, groupId, orderingId).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				if (!deleteOrderingResponse.isSuccessful()) {
					throw new WRException(deleteOrderingResponse.errorBody());
				}
				WRTools.saveCollectionEtag(deleteOrderingResponse, collectionId);
				DBHelper.getInstance().openDatabase();
				DBHelper.getInstance().deleteOrdering(orderingId);
				DBHelper.getInstance().deleteTag(collectionVintageTagId);
				DBHelper.getInstance().closeDatabase();
				WRTools.postUpdateToCollection(collection.getId());
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Sends the edited parameters for the wine's collection tag. The server's list then replaces
	 * the tag's parameters in memory and in the tag table.
	 */
	public void editDetails(final Wine wine, final JsonArray jsonArray) {
		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "manage_cellar");
			event.put("action", "edit_wine");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		view.showProgressIndicator();
		final long collectionId = collection.getId();
		final long collectionTagId = wine.getCollectionTag().getId();
		threadPoolExecutor.execute(() -> {
			try{
				Response<ArrayList<Tag.Parameter>> addParametersResponse = APISingleton.getService().addParameters(collectionId, collectionTagId, jsonArray).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				if (!addParametersResponse.isSuccessful()) {
					throw new WRException(addParametersResponse.errorBody());
				}
				WRTools.saveCollectionEtag(addParametersResponse, collectionId);
				wine.getCollectionTag().setParameters(addParametersResponse.body());
				DBHelper.getInstance().openDatabase();
				DBHelper.getInstance().updateTagTable(wine.getCollectionTag());
				DBHelper.getInstance().closeDatabase();
				WRTools.postUpdateToCollection(collection.getId());
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * A groupId of 0 adds a new group placed after the last one; any other id renames that group.
	 * Both answers are stored with updateGroupTable.
	 */
	public void editGroup(final long versionId, final long groupId, String groupName) {
		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "manage_cellar");
			event.put("action", "edit_group");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		view.showProgressIndicator();
		threadPoolExecutor.execute(() ->{
			try{
				final JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("name", groupName);
				if (groupId == 0){
					// The new order is the last group's order plus one, so groups ordered 1, 2 and
					// 3 give the new group 4.
					jsonObject.addProperty("order", collection.getFirstVersion().getGroups().get(collection.getFirstVersion().getGroups().size() - 1).getOrder() + 1);
					Response<Collection.Version.Group> editGroupResponse = APISingleton.getService().addGroup(collection.getId(), versionId, jsonObject).execute();
					if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
						return;
					}
					if (!editGroupResponse.isSuccessful()) {
						throw new WRException(editGroupResponse.errorBody());
					}
					WRTools.saveCollectionEtag(editGroupResponse, collection.getId());
					DBHelper.getInstance().openDatabase();
					DBHelper.getInstance().updateGroupTable(collection.getFirstVersion(), editGroupResponse.body());
					DBHelper.getInstance().closeDatabase();
					WRTools.postUpdateToCollection(collection.getId());
				} else {
					Response<Collection.Version.Group> editGroupResponse = APISingleton.getService().editGroup(collection.getId(), versionId, groupId, jsonObject).execute();
					if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
						return;
					}
					if (!editGroupResponse.isSuccessful()) {
						throw new WRException(editGroupResponse.errorBody());
					}
					WRTools.saveCollectionEtag(editGroupResponse, collection.getId());
					DBHelper.getInstance().openDatabase();
					DBHelper.getInstance().updateGroupTable(collection.getFirstVersion(), editGroupResponse.body());
					DBHelper.getInstance().closeDatabase();
					WRTools.postUpdateToCollection(collection.getId());
				}
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Sends a group reorder; the server answers with the whole version, which updateVersionTable
	 * writes over the stored one.
	 */
	public void moveGroup(final long versionId, final JsonObject jsonObject) {
		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "manage_cellar");
			event.put("action", "move_group");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		view.showProgressIndicator();
		final long collectionId = collection.getId();
		threadPoolExecutor.execute(() -> {
			try{
				Response<Collection.Version> groupsReorderResponse = APISingleton.getService().groupsReorder(collectionId, versionId, jsonObject).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				if (!groupsReorderResponse.isSuccessful()) {
					throw new WRException(groupsReorderResponse.errorBody());
				}
				WRTools.saveCollectionEtag(groupsReorderResponse, collectionId);
				DBHelper.getInstance().openDatabase();
				DBHelper.getInstance().updateVersionTable(collection, groupsReorderResponse.body());
				DBHelper.getInstance().closeDatabase();
				WRTools.postUpdateToCollection(collection.getId());
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Moves one ordering, possibly into another group; the target group comes from the request's
	 * "group_id", not from fromGroupId.
	 */
	public void editOrderings(final long versionId, final long fromGroupId, final long orderingId, final JsonObject jsonObject) {
		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "manage_cellar");
			event.put("action", "move_wine");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		view.showProgressIndicator();
		final long collectionId = collection.getId();
		threadPoolExecutor.execute(() ->{
			try{
				Response<Collection.Version.Group.Ordering> editOrderingsResponse = APISingleton.getService().editOrderings(collectionId, versionId, fromGroupId, orderingId, jsonObject).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				if (!editOrderingsResponse.isSuccessful()) {
					throw new WRException(editOrderingsResponse.errorBody());
				}
				WRTools.saveCollectionEtag(editOrderingsResponse, collectionId);
				long goingToGroupId = jsonObject.get("group_id").getAsLong();
				Collection.Version.Group.Ordering ordering = editOrderingsResponse.body();
				Collection.Version.Group group = null;
				// Finds the target group among the first version's groups; with duplicate ids, the
				// last match wins.
				for (Collection.Version.Group group1 : collection.getFirstVersion().getGroups()){
					if (group1.getId() == goingToGroupId){
						group = group1;
					}
				}
				DBHelper.getInstance().openDatabase();
				DBHelper.getInstance().updateOrderingTable(group.getId(), ordering);
				DBHelper.getInstance().closeDatabase();
				WRTools.postUpdateToCollection(collection.getId());
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Sends a batch reorder and stores every ordering the server returns under the given group.
	 */
	public void move(final long versionId, final Collection.Version.Group group, final JsonArray jsonArray) {
		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "manage_cellar");
			event.put("action", "move_wine");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		view.showProgressIndicator();
		final long collectionId = collection.getId();
		threadPoolExecutor.execute(() -> {
			try{
				Response<ArrayList<Collection.Version.Group.Ordering>> reorderResponse = APISingleton.getService().reorder(collectionId, versionId, jsonArray).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				if (!reorderResponse.isSuccessful()) {
					throw new WRException(reorderResponse.errorBody());
				}
				WRTools.saveCollectionEtag(reorderResponse, collectionId);
				ArrayList<Collection.Version.Group.Ordering> orderings = reorderResponse.body();
				DBHelper.getInstance().openDatabase();
				for (Collection.Version.Group.Ordering ordering : orderings){
					DBHelper.getInstance().updateOrderingTable(group.getId(), ordering);
				}
				DBHelper.getInstance().closeDatabase();
				WRTools.postUpdateToCollection(collection.getId());
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Runs on the main thread for any EditCollectionDone, including the one getCollectionFromAPI
	 * posts; edits to other collections are ignored. The rebuild runs on the pool only when the
	 * event asks for it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateCollection(final EditCollectionDone editCollectionDone) {
		if (collection.getId() == editCollectionDone.getCollection().getId()){
			collection = editCollectionDone.getCollection();
			threadPoolExecutor.execute(() -> {
				// Without the rebuild only the header update is sent, and the wine list keeps its
				// current wineResults.
				if (editCollectionDone.isUpdateWineResults()){
					wineResults = new WineResults(collection, true, manage);
					if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
						return;
					}
					handler.sendMessage(handler.obtainMessage(GET_WINES_SUCCESS, wineResults));
				}
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(UPDATE_COLLECTION_SUCCESS));
			});
		}
	}

	/**
	 * Matches the ordering through its tag's collection id. A deletion updates the collection and
	 * rebuilds the results; any other change updates the collection in place and resends the
	 * existing wineResults.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateOrdering(final EditOrderingDone editOrderingDone) {
		if (collection.getId() == editOrderingDone.getOrdering().getTag().getCollectionId()){
			threadPoolExecutor.execute(() -> {
				if (editOrderingDone.isDeleted()){
					collection.deleteOrdering(editOrderingDone.getOrdering());
					wineResults = new WineResults(collection, true, manage);
				} else {
					collection.updateOrdering(editOrderingDone.getOrdering());
				}
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(GET_WINES_SUCCESS_DONT_HIDE, wineResults));
			});
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateWineResults(final UpdateWineResults updateWineResults){
		// Rereads the whole collection from the database and rebuilds the results, for changes
		// already written locally elsewhere.
		if (updateWineResults.getCollectionId() == collection.getId()){
			threadPoolExecutor.execute(() -> {
				DBHelper.getInstance().openDatabase();
				collection = DBHelper.getInstance().getCollection(collection.getId());
				DBHelper.getInstance().closeDatabase();
				wineResults = new WineResults(collection, true, manage);
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(GET_WINES_SUCCESS));
			});
		}
	}

	public Collection getCollection() {
		return collection;
	}

	/**
	 * Runs fully on the main thread without the pool, updating this collection's user-collection
	 * entries before asking the view to redraw the header.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void editUserCollectionDone(final EditUserCollectionDone userCollectionDone) {
		if (collection.getId() == userCollectionDone.getUserCollection().getCollection_id()){
			if (userCollectionDone.isDeleted()){
				collection.removeUserCollection(userCollectionDone.getUserCollection());
			} else {
				collection.editUserCollection(userCollectionDone.getUserCollection());
			}
			if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
				return;
			}
			handler.sendMessage(handler.obtainMessage(UPDATE_COLLECTION_SUCCESS));
		}
	}

	/**
	 * Applies a chosen sort to the loaded results on the pool, marks the collection as
	 * custom-sorted unless it is the default sort, and ends preference mode so a refresh does a
	 * full load.
	 */
	public void setWineSortType(WineSortType wineSortType) {
		this.wineSortType = wineSortType;
		collection.setCustomSort(!wineSortType.isDefault(true));
		sortByPreference = false;
		threadPoolExecutor.execute(() -> {
			wineResults.sortBySortType(collection, wineSortType, null, manage);
			handler.sendMessage(handler.obtainMessage(GET_WINES_SUCCESS));
		});
	}

	public boolean isSortByPreference() {
		return sortByPreference;
	}

	/**
	 * Asks the server to sort the collection by the given users' preferences and reorders the
	 * loaded results to the returned version. The arguments are kept so pulledToRefresh can repeat
	 * the same request.
	 */
	public void sortByPreference(final ArrayList<Connection> connections, final boolean orderMatters, WineSortType wineSortType) {

		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "sort_by_preference");
			event.put("collection_id", collection_id);
			event.put("collection_name", collection.getName());
			// More than one connection counts as a group sort: two connections give "group", one
			// gives "individual".
			event.put("type", connections.size() > 1 ? "group" : "individual");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}

		this.wineSortType = wineSortType;
		this.connections = connections;
		this.orderMatters = orderMatters;
		sortByPreference = true;
		threadPoolExecutor.execute(() -> {
			try{
				ArrayList<Long> userIdList = new ArrayList<>();
				for (Connection connection : connections){
					userIdList.add(connection.getUserId());
				}
				// User ids are sent in the order of the connections list, with the stored
				// collection_id rather than collection.getId().
				Response<Collection.Version> versionResponse = APISingleton.getService().sortByPreference(userIdList, orderMatters, collection_id).execute();
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				if (!versionResponse.isSuccessful()) {
					throw new WRException(versionResponse.errorBody());
				}
				collection.setCustomSort(true);
				Collection.Version version = versionResponse.body();
				wineResults.sortByPreference(collection, version, wineSortType);
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.obtainMessage(GET_WINES_SUCCESS).sendToTarget();
				// Also sends the finished-loading message, which stops repeating work and marks
				// loading done, as a full load would.
				handler.obtainMessage(COLLECTION_FINISHED_LOADING).sendToTarget();
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

	/**
	 * Repeats the preference sort while that mode is active; otherwise it runs a refresh load,
	 * which skips the cache and reprocesses the header.
	 */
	@Override
	public void pulledToRefresh() {
		super.pulledToRefresh();
		if (sortByPreference){
			sortByPreference(connections, orderMatters, wineSortType);
		} else {
			doFullLoad(true, collection_id, channel_id);
		}
	}

	/**
	 * The permit is released in the finally block of whichever worker runs, so a second tap while
	 * one runs is dropped rather than queued.
	 */
	public void toggleSaveToSavedLists() {
		if (saveListsActionSemaphore.tryAcquire()){
			if (collection.isSaved()){
				removeCollectionFromSavedLists();
			} else {
				addCollectionToSavedLists();
			}
		}
	}

	/**
	 * Shows an "adding" snackbar right away, then saves through UserCollectionsTools on the pool
	 * and shows the result message.
	 */
	public void addCollectionToSavedLists(){
		view.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_adding), false);
		threadPoolExecutor.execute(() -> {
			try{
				UserCollectionsTools.getInstance().addCollectionToSaved(collection.getId());
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.obtainMessage(SAVEDLISTS_ADD_SUCCESS).sendToTarget();
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException | InterruptedException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			} finally {
				// Released on every path, including cancellation, so the toggle is usable again
				// after any outcome.
				saveListsActionSemaphore.release();
			}
		});
	}

	/**
	 * Mirror of addCollectionToSavedLists; the whole collection is passed so UserCollectionsTools
	 * can work from its data.
	 */
	public void removeCollectionFromSavedLists(){
		view.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_removing), false);
		threadPoolExecutor.execute(() -> {
			try{
				UserCollectionsTools.getInstance().removeCollectionFromSaved(collection);
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.obtainMessage(SAVEDLISTS_REMOVE_SUCCESS).sendToTarget();
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException | InterruptedException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			} finally {
				saveListsActionSemaphore.release();
			}
		});
	}

    /**
     * Deletes the user's cellar. If it is the user's last personal cellar, a default one is created first.
     */
	public void deleteCollection() {
		// Posts the analytics event before any work starts; a failure to build it is only logged.
		try {
			JSONObject event = new JSONObject();
			event.put("analyticsType", "analytics");
			event.put("event", "manage_cellar");
			event.put("action", "delete_cellar");
			EventBus.getDefault().post(event);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.toString());
		}
		view.showProgressIndicator();
		// Removes the user's link to this collection, and first creates a replacement when the
		// stored personal cellar count is 1. Success sends DELETE_COLLECTION_SUCCESS; a failure in
		// either step sends code 0 or 1 unless cancelled.
		threadPoolExecutor.execute(() -> {
			try{
				Response<ResponseBody> deleteCollectionResponse;
				// With a count of 1 this is the last personal cellar, so a default one is created
				// and linked before the delete; with 2 or more, the delete runs alone.
				if (WRTools.getSharedPreferences().getInt("personalCellarCount", 0) == 1){
					HashSet<Long> traits = new HashSet<>();
					traits.add(10L);
					APICollection apiCollection = new APICollection();
					apiCollection.setName(WineRingApp.getAppContext().getString(R.string.default_collection_name));
					apiCollection.setDisplayName(WineRingApp.getAppContext().getString(R.string.default_collection_name));
					apiCollection.setCurrency(collection.getCurrency());
					apiCollection.setBadgeMethod(collection.getBadgeMethod());
					apiCollection.setDefault_group_name("Cellar 1");
					// The replacement takes over the deleted collection's order, currency and
					// badge method.
					apiCollection.setOrder(collection == null ? 1 : collection.getOrder());
					apiCollection.setTraits(traits);
					apiCollection.setLocationBasedRecs(true);
					apiCollection.setTimezone(TimeZone.getDefault().getID());
					apiCollection.setDisplayGroupHeadings(true);
					apiCollection.setDisplayBin(true);
					apiCollection.setDisplayQuantity(true);
					apiCollection.setDisplayPrice(true);
					apiCollection.setPublished(false);
					apiCollection.setIsBlind(false);
					apiCollection.setStartDate(WRTools.convertDateToAPITimeStamp(new Date()));
					apiCollection.setEndDate(WRTools.convertDateToAPITimeStamp(new Date()));

					Response<Collection> collectionResponse = APISingleton.getService().addCollection(apiCollection).execute();

					if (!collectionResponse.isSuccessful()) {
						throw new WRException(collectionResponse.errorBody());
					}
					Collection newCollection = collectionResponse.body();

					JsonObject jsonObject = new JsonObject();
					jsonObject.addProperty("collection_id", newCollection.getId());
					jsonObject.addProperty("relationship_type", "mycellar");

					// Linking as "mycellar" gives the new collection to the current user as a
					// personal cellar.
					Response<UserCollection> userCollectionResponse = APISingleton.getService().addUserCollection(WRTools.getUserId(), jsonObject).execute();

					if (!userCollectionResponse.isSuccessful()) {
						throw new WRException(userCollectionResponse.errorBody());
					}

					UserCollection userCollection = userCollectionResponse.body();

					Collection savedCollection = userCollection.getCollection();
					savedCollection.addUserCollection(userCollection);
					savedCollection.setEnabled(true);
					savedCollection.setSelectable(true);
					DBHelper.getInstance().openDatabase();
					DBHelper.getInstance().updateUserCollectionTable(userCollection, true);
					DBHelper.getInstance().closeDatabase();
					// The new collection becomes the stored personal cellar id, and the count goes
					// from 1 to 2 so the decrement below leaves 1.
					WRTools.getSharedPreferences().edit().putLong("personalCellarId", newCollection.getId()).commit();
					WRTools.getSharedPreferences().edit().putInt("personalCellarCount", WRTools.getSharedPreferences().getInt("personalCellarCount", 0) + 1).commit();

					// The channel is fetched only when the new collection names one; 0 means none.
					if (savedCollection.getChannelId() != 0) {
						ChannelsTools.getInstance().getChannelFromAPI(savedCollection.getChannelId());
					}

					EditUserCollectionDone editUserCollectionDone = new EditUserCollectionDone(userCollection, false);
					EventBus.getDefault().post(editUserCollectionDone);
				}
				// The link removed is the collection's mycellar user collection, not the
				// collection itself.
				deleteCollectionResponse = APISingleton.getService().deleteUserCollection(WRTools.getUserId(), collection.getMyCellarUserCollection().getId()).execute();
				if (!deleteCollectionResponse.isSuccessful()) {
					throw new WRException(deleteCollectionResponse.errorBody());
				}
				DBHelper.getInstance().openDatabase();
				DBHelper.getInstance().deleteUserCollection(collection.getMyCellarUserCollection());
				DBHelper.getInstance().closeDatabase();
				// Decrements the count after a successful delete, for example 3 to 2, or 2 back to
				// 1 after a replacement was created.
				WRTools.getSharedPreferences().edit().putInt("personalCellarCount", WRTools.getSharedPreferences().getInt("personalCellarCount", 0) - 1).commit();

				EditUserCollectionDone editUserCollectionDone = new EditUserCollectionDone(collection.getMyCellarUserCollection(), true);
				EventBus.getDefault().post(editUserCollectionDone);
				// Subscribers are told of the deletion even when this work was cancelled; only the
				// view message is skipped.
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(DELETE_COLLECTION_SUCCESS));
			} catch (WRException e){
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
				e.printStackTrace();
			} catch (IOException | InterruptedException e) {
				if (Thread.interrupted() || threadPoolExecutor.isShutdown()){
					return;
				}
				handler.sendMessage(handler.obtainMessage(1));
				e.printStackTrace();
			}
		});
	}

}
