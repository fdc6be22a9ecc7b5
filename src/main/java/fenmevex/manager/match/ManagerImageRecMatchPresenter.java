/*
 * Runs brand, geography and grape text searches for the image-recognition match screen on the
 * presenter's thread pool, and hands the results back to the view on the main thread. Each search
 * method shows the progress indicator and cancels any search still pending through the one shared
 * future. It then fetches a list of rows, flags them enabled and selectable, and posts them to the
 * handler under its own message code. The handler built in the constructor routes each code to the
 * matching view callback. All three methods share one future, so starting a search of any kind
 * cancels an unfinished search of any other kind.
 */
package fenmevex.manager.match;

import android.os.Looper;
import android.os.Message;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import models.AutoRow;

import retrofit2.Response;

public class ManagerImageRecMatchPresenter extends BasePresenter<ManagerImageRecMatchMvpView>{

    /**
     * Each success code maps to one view callback in the handler below, and the codes must stay
     * distinct from 0 and 1, which the error paths send.
     */
    private static final int SEARCH_COMPLETE = 100;
    private static final int SEARCH_BRANDS_COMPLETE = 101;
    private static final int SEARCH_GEOGRAPHIES_COMPLETE = 102;
    private static final int SEARCH_GRAPES_COMPLETE = 103;

    /**
     * Holds the most recently submitted search task of any kind, so that the next call to any
     * search method can cancel it with interruption.
     */
    private Future future;

    public ManagerImageRecMatchPresenter(String repeatingWorkKey, ManagerImageRecMatchMvpView view) {
        super(repeatingWorkKey, view);

        // The handler is bound to the main looper so that view callbacks run on the UI thread.
        // super.handleMessage sees every message first, including the error codes 0 and 1, which
        // no branch here matches.
        handler = new BaseHandler(Looper.getMainLooper(), view){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
               if (msg.what == SEARCH_COMPLETE){
                   view.swapData((ArrayList) msg.obj);
               } else if (msg.what == SEARCH_BRANDS_COMPLETE){
                   view.searchBrandsComplete((ArrayList) msg.obj);
               } else if (msg.what == SEARCH_GEOGRAPHIES_COMPLETE){
                   view.searchGeographiesComplete((ArrayList) msg.obj);
               } else if (msg.what == SEARCH_GRAPES_COMPLETE){
                   view.searchGrapesComplete((ArrayList) msg.obj);
               }
            }
        };
    }

    /**
     * Superseding works like this: cancel(true) interrupts the running task, and the task then
     * notices the interrupt at its next check and returns without posting anything.
     */
    public void searchBrands(String searchTerm){
        view.showProgressIndicator();
        if (future != null)
            future.cancel(true);
        future = threadPoolExecutor.submit(() -> {
            try{

                Response<ArrayList<AutoRow>> response = APISingleton.getService().searchBrands(searchTerm).execute();
                // A search cancelled while its request was in flight stops here without touching
                // the view. Thread.interrupted also clears the flag, so each later check only sees
                // an interrupt that arrives after the previous check.
                if (Thread.interrupted()) return;

                // Also stops once the pool has been shut down, so no result is posted from an
                // executor that has been stopped.
                if (threadPoolExecutor.isShutdown()) return;

                // A non-successful response becomes a WRException carrying the error body, which
                // the catch below sends to the handler as code 0 with the exception's message.
                if (!response.isSuccessful()){
                    throw new WRException(response.errorBody());
                }

                for (AutoRow autoRow: response.body()) {
                    autoRow.setEnabled(true);
                    autoRow.setSelectable(true);
                }

                // This second check covers a cancel that arrives while the rows are being flagged,
                // right before the result would reach the view.
                if (Thread.interrupted()) return;

                if (threadPoolExecutor.isShutdown()) return;

                handler.sendMessage(handler.obtainMessage(SEARCH_BRANDS_COMPLETE, response.body()));
            }catch (WRException e){
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }catch (IOException e) {
                // An IOException caused by the cancel or by the shutdown is dropped silently. Any
                // other network failure is sent as code 1 with no payload.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Same flow as searchBrands, but results go to searchGeographiesComplete under
     * SEARCH_GEOGRAPHIES_COMPLETE.
     */
    public void searchGeographies(String searchTerm){
        view.showProgressIndicator();
        if (future != null)
            future.cancel(true);
        future = threadPoolExecutor.submit(() -> {
            try{

                Response<ArrayList<AutoRow>> response = APISingleton.getService().searchGeographies(searchTerm).execute();
                if (Thread.interrupted()) return;

                if (threadPoolExecutor.isShutdown()) return;

                if (!response.isSuccessful()){
                    throw new WRException(response.errorBody());
                }

                for (AutoRow autoRow: response.body()) {
                    autoRow.setEnabled(true);
                    autoRow.setSelectable(true);
                    // Only geography rows get this extra flag; brand and grape rows are left
                    // without it.
                    autoRow.setGeography(true);
                }

                if (Thread.interrupted()) return;

                if (threadPoolExecutor.isShutdown()) return;

                handler.sendMessage(handler.obtainMessage(SEARCH_GEOGRAPHIES_COMPLETE, response.body()));
            }catch (WRException e){
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Same flow as searchBrands, but results go to searchGrapesComplete under
     * SEARCH_GRAPES_COMPLETE.
     */
    public void searchGrapes(String searchTerm){
        view.showProgressIndicator();
        if (future != null)
            future.cancel(true);
        future = threadPoolExecutor.submit(() -> {
            try{

                Response<ArrayList<AutoRow>> response = APISingleton.getService().searchGrapes(searchTerm).execute();
                if (Thread.interrupted()) return;

                if (threadPoolExecutor.isShutdown()) return;

                if (!response.isSuccessful()){
                    throw new WRException(response.errorBody());
                }

                for (AutoRow autoRow: response.body()) {
                    autoRow.setEnabled(true);
                    autoRow.setSelectable(true);
                }

                if (Thread.interrupted()) return;

                if (threadPoolExecutor.isShutdown()) return;

                handler.sendMessage(handler.obtainMessage(SEARCH_GRAPES_COMPLETE, response.body()));
            }catch (WRException e){
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

}
