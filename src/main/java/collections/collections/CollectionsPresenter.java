/*
 * Loads either one channel's collections or the user's personal cellar collections on a background
 * executor, and hands the results to the view through a main-looper handler keyed by message
 * codes. The constructor chosen sets the mode: a Channel or channel id starts doFullLoad, the
 * boolean form starts doFullLoadPersonalCellar, and pulledToRefresh later reruns whichever mode
 * personalCellar selects. The channel field is written by worker threads and read by the handler
 * when a GET_CHANNEL code arrives, so it must be set before those messages are sent. Save and
 * unsave actions are serialized through a one-permit semaphore, and EventBus edit events either
 * reload the cellar or patch the current channel.
 */
package collections.collections;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import api.WRException;

import base.BasePresenter;

import channels.ChannelsTools;

import com.ringit.wineringsdk.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import models.Channel;
import models.Collection;
import models.EditCollectionDone;
import models.EditUserCollectionDone;
import models.UserCollection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import tools.DBHelper;
import tools.UserCollectionsTools;
import tools.WRTools;
import tools.WineRingApp;

public class CollectionsPresenter extends BasePresenter<CollectionsMvpView> {

	/**
	 * Stays 0 in personal-cellar mode; doFullLoad only takes its cached path when this is
	 * non-zero.
	 */
	private long channel_id;
	/**
	 * The _STOP_REPEATING variants are sent when a load started repeating work, so the handler
	 * ends it after updating the view; failures use codes 0 and 1, which only reach the base
	 * handler.
	 */
	private final static int GET_CHANNEL_SUCCESS_STOP_REPEATING = 103;
	private final static int SAVEDLISTS_ADD_SUCCESS = 101;
	private final static int SAVEDLISTS_REMOVE_SUCCESS = 102;
	private final static int GET_CELLARS_SUCCESS = 104;
	private final static int FINAL_DONE = 105;
	private final static int GET_CHANNEL_SUCCESS = 106;
	private final static int GET_CELLARS_SUCCESS_STOP_REPEATING = 107;
	/**
	 * Null in personal-cellar mode, which the event subscribers test to choose between a full
	 * reload and an in-place channel update.
	 */
	private Channel channel;
	/**
	 * One permit, so a second toggle is dropped while an add or remove is still running; the
	 * worker task releases it in finally.
	 */
	private Semaphore saveListsActionSemaphore = new Semaphore(1);
	private boolean personalCellar;

	public CollectionsPresenter(String repeatingWorkKey, final CollectionsMvpView view) {
		super(repeatingWorkKey, view);
		// Every message first goes to the base handler, then the view is updated on the main
		// thread.
		handler = new BaseHandler(Looper.getMainLooper(), view) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == SAVEDLISTS_ADD_SUCCESS) {
					view.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_add_success), false);
				} else if (msg.what == SAVEDLISTS_REMOVE_SUCCESS) {
					view.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_remove_success), false);
				} else if (msg.what == GET_CHANNEL_SUCCESS) {
					view.channelUpdated(channel);
					view.swapData(channel.getCollections());
				} else if (msg.what == GET_CHANNEL_SUCCESS_STOP_REPEATING) {
					view.channelUpdated(channel);
					view.swapData(channel.getCollections());
					stopRepeatingWork();
				} else if (msg.what == GET_CELLARS_SUCCESS) {
					// msg.obj is the name-sorted list built by doFullLoadPersonalCellar.
					view.swapData((ArrayList<Collection>) msg.obj);
				} else if (msg.what == GET_CELLARS_SUCCESS_STOP_REPEATING) {
					view.swapData((ArrayList<Collection>) msg.obj);
					stopRepeatingWork();
				} else if (msg.what == FINAL_DONE) {
					stopRepeatingWork();
				}
			}
		};
	}

	/**
	 * The passed channel is shown only until doFullLoad overwrites the field with the copy read
	 * from the database.
	 */
	public CollectionsPresenter(String repeatingWorkKey, Channel channel, CollectionsMvpView view) {
		this(repeatingWorkKey, view);
		this.channel = channel;
		this.channel_id = channel.getId();
		view.showProgressIndicator();
		doFullLoad(false, true);
	}

	public CollectionsPresenter(String repeatingWorkKey, long channel_id, CollectionsMvpView view) {
		this(repeatingWorkKey, view);
		this.channel_id = channel_id;
		view.showProgressIndicator();
		doFullLoad(false, true);
	}

	public CollectionsPresenter(String repeatingWorkKey, boolean personalCellar, CollectionsMvpView view) {
		this(repeatingWorkKey, view);
		this.personalCellar = personalCellar;
		view.showProgressIndicator();
		doFullLoadPersonalCellar(false, true);
	}

	public Channel getChannel() {
		return channel;
	}

	/**
	 * Fetches the "mycellar" user collections, passing fromPull through to UserCollectionsTools,
	 * collects their Collection objects, posts two analytics events and sends the list sorted by
	 * name.
	 */
	public void doFullLoadPersonalCellar(final boolean fromPull, final boolean allowRepeating) {
		if (allowRepeating) {
			startRepeatingWork();
		}
		threadPoolExecutor.execute(() -> {
			try {
				ArrayList<UserCollection> userCollections = UserCollectionsTools.getInstance().
								getUserCollections(fromPull, "mycellar");
				ArrayList<Collection> cellars = new ArrayList<>();

				// Count the number of active cellars and count how many wines are entered into all
				// cellars.
				int activeCellarCount = 0;
				int cellarWineEntries = 0;
				for (UserCollection userCollection : userCollections) {
					cellars.add(userCollection.getCollection());
					// Only cellars holding more than two wines count as active; counts 1, 3 and 5
					// give activeCellarCount 2 and cellarWineEntries 9.
					if (userCollection.getCollection().getWineCount() > 2) {
						activeCellarCount++;
					}
					cellarWineEntries += userCollection.getCollection().getWineCount();
				}

				// Each metric is posted as its own event, so a JSON failure on one does not block
				// the other.
				try {
					JSONObject eventProperties = new JSONObject();
					eventProperties.put("analyticsType", "analyticsPeople");
					eventProperties.put("active_cellar_count", activeCellarCount);
					EventBus.getDefault().post(eventProperties);
				} catch (JSONException e1) {
					Log.e(getClass().getSimpleName(), e1.toString());
				}

				try {
					JSONObject eventProperties = new JSONObject();
					eventProperties.put("analyticsType", "analyticsPeople");
					eventProperties.put("cellar_wine_entries", cellarWineEntries);
					EventBus.getDefault().post(eventProperties);
				} catch (JSONException e1) {
					Log.e(getClass().getSimpleName(), e1.toString());
				}

				// Results are dropped once the worker is interrupted or the executor is shut down;
				// Thread.interrupted also clears the flag.
				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.obtainMessage(allowRepeating ? GET_CELLARS_SUCCESS_STOP_REPEATING : GET_CELLARS_SUCCESS,
								Collection.sortCollectionsByName(cellars)).sendToTarget();
				}

			} catch (final WRException e) {
				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					// Code 0 carries the error message, while code 1 below has no payload.
					handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
					e.printStackTrace();
				}
			} catch (IOException | InterruptedException e) {
				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.sendMessage(handler.obtainMessage(1));
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Always reads the stored channel first; if this channel was loaded before and this is not a
	 * pull, that stored copy is shown at once and a second task refreshes it from the API,
	 * otherwise the API result alone is shown.
	 */
	public void doFullLoad(final boolean fromPull, final boolean allowRepeating) {

		if (allowRepeating) {
			startRepeatingWork();
		}

		threadPoolExecutor.execute(() -> {
			try {
				DBHelper.getInstance().openDatabase();
				channel = DBHelper.getInstance().getChannel(channel_id);
				DBHelper.getInstance().closeDatabase();

				// The flag is keyed per channel, for example "hasCalledChannelCollections42", and
				// fromPull forces the API path.
				if (channel_id != 0 && !fromPull && tools.WRTools.getSharedPreferences().
							getBoolean("hasCalledChannelCollections" + channel_id, false)) {
					// Channel collections were loaded before, so show the stored channel right away.

					if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
						handler.obtainMessage(allowRepeating ? GET_CHANNEL_SUCCESS_STOP_REPEATING : GET_CHANNEL_SUCCESS).
									sendToTarget();
					}

					// Refresh channel collections in the background to update any wineCounts and positions
					// which may have changed.
					threadPoolExecutor.execute(() -> {
						// Failures here are caught locally and still send FINAL_DONE, so repeating
						// work ends even when the refresh fails.
						try {
							channel = ChannelsTools.getInstance().getChannelFromAPI(channel_id);
							ChannelsTools.getInstance().getChannelCollectionsFromAPI(channel);

							if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
								handler.obtainMessage(allowRepeating ? GET_CHANNEL_SUCCESS_STOP_REPEATING : GET_CHANNEL_SUCCESS).
											sendToTarget();
								// With allowRepeating, stopRepeatingWork runs up to three times on
								// this path; FINAL_DONE also stops it when allowRepeating was
								// false.
								handler.obtainMessage(FINAL_DONE).sendToTarget();
							}
						} catch (WRException | IOException | InterruptedException e) {
							e.printStackTrace();
							handler.obtainMessage(FINAL_DONE).sendToTarget();
						}
					});

				} else {
					// Getting new data.
					channel = ChannelsTools.getInstance().getChannelFromAPI(channel_id);
					ChannelsTools.getInstance().getChannelCollectionsFromAPI(channel);

					if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
						handler.obtainMessage(allowRepeating ? GET_CHANNEL_SUCCESS_STOP_REPEATING : GET_CHANNEL_SUCCESS).
									sendToTarget();
						handler.obtainMessage(FINAL_DONE).sendToTarget();
					}
				}

			} catch (final WRException e) {
				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
					e.printStackTrace();
				}
			} catch (IOException | InterruptedException e) {
				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.sendMessage(handler.obtainMessage(1));
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * tryAcquire does not wait, so a tap during a running action is ignored rather than queued;
	 * the action follows isSaved at tap time.
	 */
	public void toggleSaveToSavedLists(final Collection collection) {
		if (saveListsActionSemaphore.tryAcquire()) {
			if (collection.isSaved()) {
				removeCollectionFromSavedLists(collection);
			} else {
				addCollectionToSavedLists(collection);
			}
		}
	}

	/**
	 * Releases the semaphore in finally, so callers are expected to hold the permit taken in
	 * toggleSaveToSavedLists.
	 */
	public void addCollectionToSavedLists(final Collection collection) {
		view.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_adding), false);
		threadPoolExecutor.execute(() -> {
			try {
				UserCollectionsTools.getInstance().addCollectionToSaved(collection.getId());

				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.obtainMessage(SAVEDLISTS_ADD_SUCCESS).sendToTarget();
				}
			} catch (WRException e) {
				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
					e.printStackTrace();
				}
			} catch (IOException | InterruptedException e) {
				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.sendMessage(handler.obtainMessage(1));
					e.printStackTrace();
				}
			} finally {
				saveListsActionSemaphore.release();
			}
		});
	}

	public void removeCollectionFromSavedLists(final Collection collection) {
		view.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_removing), false);
		threadPoolExecutor.execute(() -> {
			try {
				// Removal takes the whole collection, while adding above passes only its id.
				UserCollectionsTools.getInstance().removeCollectionFromSaved(collection);

				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.obtainMessage(SAVEDLISTS_REMOVE_SUCCESS).sendToTarget();
				}
			} catch (WRException e) {
				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
					e.printStackTrace();
				}
			} catch (IOException | InterruptedException e) {
				if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
					handler.sendMessage(handler.obtainMessage(1));
					e.printStackTrace();
				}
			} finally {
				saveListsActionSemaphore.release();
			}
		});
	}

	/**
	 * fromPull true makes the channel path skip the stored copy and go straight to the API.
	 */
	@Override
	public void pulledToRefresh() {
		if (personalCellar) {
			doFullLoadPersonalCellar(true, true);
		} else {
			doFullLoad(true, true);
		}
	}

	/**
	 * No channel means personal-cellar mode, which is reloaded without repeating work; otherwise
	 * the edited collection is merged into the channel and redisplayed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateCollection(EditCollectionDone collectionDone) {
		if (channel == null) {
			doFullLoadPersonalCellar(false, false);
		} else {
			threadPoolExecutor.execute(() -> {
				try {
					ChannelsTools.getInstance().updateChannelCollection(channel, collectionDone.getCollection());
					// The handler reads the channel field, not msg.obj.
					handler.obtainMessage(GET_CHANNEL_SUCCESS, channel).sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			});
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void updateUserCollection(EditUserCollectionDone collectionDone) {
		if (channel == null) {
			doFullLoadPersonalCellar(false, false);
		} else {
			threadPoolExecutor.execute(() -> {
				try {
					ChannelsTools.getInstance().updateChannelCollection(channel, collectionDone.getUserCollection().getCollection());
					handler.obtainMessage(GET_CHANNEL_SUCCESS, channel).sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			});
		}
	}
}
