/*
 * Runs searches on the shared thread pool and returns the results to the main thread. Each call
 * cancels the previous task and fetches matching wines. It then stores each wine in the local
 * database, reads it back by id, and posts the list as a SEARCH_COMPLETE message that the handler
 * turns into swapData. Failures go to the base handler under other message codes, and Wine events
 * from EventBus reach the view as single-item updates.
 */
package fenmevex.consumer.textsearch;

import android.os.Looper;
import android.os.Message;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import models.Wine;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

import tools.DBHelper;

public class WineSearchPresenter extends BasePresenter<WineSearchMvpView> {

    /**
     * Message code for delivered results; server errors use 0 and network errors use 1.
     */
    private final static int SEARCH_COMPLETE = 100;

    /**
     * Task of the latest search, kept so the next call can cancel it.
     */
    private Future future;

    public WineSearchPresenter(String repeatingWorkKey, WineSearchMvpView view) {
        super(repeatingWorkKey, view);

        // Bound to the main looper, so swapData runs on the UI thread.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == SEARCH_COMPLETE) {
                    view.swapData((ArrayList)msg.obj);
                }
            }
        };
    }

    public void fenmeVex(String query) {
        view.showProgressIndicator();
        if (future != null) {
            // cancel(true) interrupts a running task; the interrupt checks below then keep it from
            // delivering stale results.
            future.cancel(true);
        }
        future = threadPoolExecutor.submit(() -> {
            try {
                Response<ArrayList<Wine>> response = APISingleton.getService().fenmeVex(query, 0, 30).execute();
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                if (response.isSuccessful()) {
                    ArrayList<Wine> wines = response.body();
                    ArrayList<Wine> retrievedWines = new ArrayList<>();

                    DBHelper.getInstance().openDatabase();
                    for (Wine wine : wines) {
                        wine.setEnabled(true);
                        wine.setSelectable(true);
                        DBHelper.getInstance().updateWineTable(wine);
                        // The list sent on holds the database copy of each wine, read after its
                        // enabled and selectable flags were written.
                        retrievedWines.add(DBHelper.getInstance().getWineWithWineId(wine.getId()));
                    }
                    DBHelper.getInstance().closeDatabase();

                    if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                        return;
                    }

                    handler.sendMessage(handler.obtainMessage(SEARCH_COMPLETE, retrievedWines));
                } else {
                    throw new WRException(response.errorBody());
                }
            } catch (WRException e) {
                // Server errors go to the base handler with code 0 and the error message.
                Message message = handler.obtainMessage(0, e.getMessage());
                handler.sendMessage(message);
                e.printStackTrace();
            } catch (IOException e) {
                // An interrupted request can surface as an IOException, so the cancel check comes
                // before reporting a network error with code 1.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                Message message = handler.obtainMessage(1);
                handler.sendMessage(message);
                e.printStackTrace();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateWine(Wine wine) {
        view.updateWine(wine);
    }
}
