/*
 * Runs wine searches on a background thread pool and hands the results to the view on the main
 * thread. Each search first cancels the task held in the shared future, then calls the remote
 * service synchronously. It marks every returned wine enabled and selectable, writes it to the
 * local database, and attaches the tags of each of its vintages. Each wine is then wrapped in an
 * ImageRec, and the list is posted to a main-looper handler that passes it to the view's swapData.
 * Server errors post message code 0 with the error text, and I/O failures post code 1.
 */
package fenmevex.consumer.match;

import android.os.Looper;
import android.os.Message;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import models.ImageRec;
import models.Vintage;
import models.Wine;

import retrofit2.Response;

import tools.DBHelper;

public class ImageRecMatchPresenter extends BasePresenter<ImageRecMatchMvpView>
{
    /**
     * Message code for a finished search. The handler forwards only this code to the view; codes 0
     * and 1 reach only the base handler's handleMessage.
     */
    private static final int SEARCH_COMPLETE = 100;

    /**
     * Task of the latest search, shared by fenmeVex and brandSearch and replaced on every call, so
     * only the newest search can still be cancelled.
     */
    private Future future;

    public ImageRecMatchPresenter(String TAG, ImageRecMatchMvpView view)
    {
        super(TAG, view);

        // Bound to the main looper, so swapData runs on the UI thread even though the list is
        // built on a pool thread.
        handler = new BaseHandler(Looper.getMainLooper(), view)
        {
            @Override
            public void handleMessage(Message inputMessage)
            {
                super.handleMessage(inputMessage);

                if (inputMessage.what == SEARCH_COMPLETE)
                {
                    // The object is the ArrayList of ImageRec built by a search task.
                    view.swapData((ArrayList) inputMessage.obj);
                }
            }
        };
    }

    /**
     * Returns at once after queuing the search with the arguments 0 and 50; the result arrives
     * later through the handler.
     */
    public void fenmeVex(String query)
    {
        view.showProgressIndicator();

        if (future != null)
        {
            // Passing true interrupts a task that is already running, so its Thread.interrupted
            // checks make it return without posting; a task still queued never runs.
            future.cancel(true);
        }

        future = threadPoolExecutor.submit(() ->
        {
            try
            {
                try
                {
                    Response<ArrayList<Wine>> response = APISingleton.getService().fenmeVex(query, 0, 50).execute();

                    // Checked after the blocking call so a cancelled search, or one outliving the
                    // executor's shutdown, posts nothing. Thread.interrupted also clears the flag.
                    if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    {
                        return;
                    }

                    if (!response.isSuccessful())
                    {
                        // A non-2xx response becomes a WRException, which is caught below and
                        // posted as code 0 with its message.
                        throw new WRException(response.errorBody());
                    }

                    ArrayList<Wine> wines = response.body();

                    ArrayList<ImageRec> imageRecs = new ArrayList<>();

                    // Opened once for the whole loop and closed after it, rather than once per
                    // wine.
                    DBHelper.getInstance().openDatabase();

                    for (Wine wine : wines)
                    {
                        wine.setEnabled(true);
                        wine.setSelectable(true);

                        DBHelper.getInstance().updateWineTable(wine);

                        for (Vintage vintage : wine.getVintages())
                        {
                            vintage.addTags(DBHelper.getInstance().getVintageTags(vintage));
                        }

                        ImageRec imageRec = new ImageRec();
                        imageRec.setWine(wine);

                        imageRecs.add(imageRec);
                    }

                    DBHelper.getInstance().closeDatabase();

                    // A second check covers cancellation during the database work, so a stale list
                    // is not sent to the view.
                    if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    {
                        return;
                    }

                    handler.sendMessage(handler.obtainMessage(SEARCH_COMPLETE, imageRecs));
                }
                catch (WRException e)
                {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            }
            catch (IOException e)
            {
                // IOException from execute. When the task was cancelled it is dropped silently;
                // otherwise code 1 is posted with no payload.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Same flow as fenmeVex, but fetches up to 50 wines for a brand via moreByBrand; both share
     * one future, so either cancels the other.
     */
    public void brandSearch(String searchTerm)
    {
        view.showProgressIndicator();

        if (future != null)
        {
            future.cancel(true);
        }

        future = threadPoolExecutor.submit(() ->
        {
            try
            {
                try
                {
                    // Only this service call differs from fenmeVex. The interrupt checks, the
                    // database steps and the message codes after it are the same.
                    Response<ArrayList<Wine>> response = APISingleton.getService().moreByBrand(searchTerm, 0, 50).execute();

                    if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    {
                        return;
                    }

                    if (!response.isSuccessful())
                    {
                        throw new WRException(response.errorBody());
                    }

                    ArrayList<Wine> wines = response.body();

                    ArrayList<ImageRec> imageRecs = new ArrayList<>();

                    DBHelper.getInstance().openDatabase();

                    for (Wine wine : wines)
                    {
                        wine.setEnabled(true);
                        wine.setSelectable(true);

                        DBHelper.getInstance().updateWineTable(wine);

                        for (Vintage vintage : wine.getVintages())
                        {
                            vintage.addTags(DBHelper.getInstance().getVintageTags(vintage));
                        }

                        ImageRec imageRec = new ImageRec();
                        imageRec.setWine(wine);

                        imageRecs.add(imageRec);
                    }

                    DBHelper.getInstance().closeDatabase();

                    if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    {
                        return;
                    }

                    handler.sendMessage(handler.obtainMessage(SEARCH_COMPLETE, imageRecs));
                }
                catch (WRException e)
                {
                    // Code 0 carries the server error text, the same code fenmeVex uses.
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            }
            catch (IOException e)
            {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }
}
