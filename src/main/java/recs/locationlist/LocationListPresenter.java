/*
 * Fetches venues near a coordinate on a background executor and splits their collections into the
 * user's cellars and other nearby collections, dropping duplicates. Results are posted to a
 * main-looper handler, which calls gotCellars and then gotNearby on the view. API errors and I/O
 * failures are sent to the same handler as messages with what 0 or 1 and are left to BaseHandler's
 * own handling.
 */
package recs.locationlist;

import android.os.Looper;
import android.os.Message;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;

import models.Collection;
import models.LocCollection;
import models.Venue;

import retrofit2.Call;
import retrofit2.Response;

public class LocationListPresenter extends BasePresenter<LocationListMvpView> {

    private static final int GET_NEARBY_SUCCESS = 100;
    private static final int GET_CELLAR_SUCCESS = 101;

    public LocationListPresenter(String repeatingWorkKey, LocationListMvpView view) {
        super(repeatingWorkKey, view);

        // The handler runs on the main looper, so the view callbacks happen on the UI thread.
        // Calling super first keeps the base handling for codes other than the two success codes.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == GET_NEARBY_SUCCESS) {
                    view.gotNearby((ArrayList<LocCollection>) msg.obj);
                } else if(msg.what == GET_CELLAR_SUCCESS) {
                    view.gotCellars((ArrayList<LocCollection>) msg.obj);
                }
            }
        };
    }

    /**
     * Shows progress on the caller's thread, then runs the request synchronously on a pool thread
     * so the network call stays off the UI thread.
     */
    public void getCollections(double lat, double lng) {
        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            try {
                Call<ArrayList<Venue>> call = APISingleton.getService().getNearbyVenues(lat, lng);
                Response<ArrayList<Venue>> response = call.execute();

                if (response.isSuccessful()) {
                    ArrayList<Venue> venues = response.body();
                    ArrayList<LocCollection> collections = new ArrayList<>();
                    ArrayList<LocCollection> cellars = new ArrayList<>();

                    for (Venue venue : venues) {
                        for (Collection collection : venue.getCollections()) {
                            // wrap the collection in a LocCollection for easy comparisons
                            collection.setVenue(venue);
                            LocCollection locCollection = new LocCollection(collection);

                            // Each collection goes to exactly one list by isMyCellar. contains
                            // uses LocCollection equality to skip a duplicate, and a fresh wrapper
                            // is added rather than the one that was tested.
                            if (collection.isMyCellar() && !cellars.contains(locCollection)) {
                                cellars.add(new LocCollection(collection));
                            } else if(!collection.isMyCellar() && !collections.contains(locCollection)) {
                                collections.add(new LocCollection(collection));
                            }
                        }
                    }

                    // Results are posted only if the worker was not interrupted and the executor
                    // is still running. The cellar message goes first, so gotCellars runs before
                    // gotNearby.
                    if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                        handler.obtainMessage(GET_CELLAR_SUCCESS, LocCollection.sortLocCollections(cellars)).sendToTarget();
                        handler.obtainMessage(GET_NEARBY_SUCCESS, LocCollection.sortLocCollections(collections)).sendToTarget();
                    }
                } else {
                    // A non-successful HTTP response is turned into a WRException so that it
                    // shares the error path below.
                    throw new WRException(response.errorBody());
                }
            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            } catch (IOException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            }
        });
    }
}
