/*
 * Provides a presenter base that holds a view, a one-thread executor and a handler. It listens on
 * EventBus for RepeatingWork events whose key matches its own and forwards them to the view as
 * start or stop calls. The constructor registers on the bus and detachView undoes that
 * registration. BaseHandler delivers call results on a looper, hiding progress and stopping
 * repeating work for every message before it shows any error snackbar.
 */
package base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ringit.wineringsdk.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import models.RepeatingWork;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tools.WineRingApp;

public class BasePresenter<V> {

    public String repeatingWorkKey;
    public V view;
    public ExecutorService threadPoolExecutor;
    public Handler handler;

    public BasePresenter(final String repeatingWorkKey, final V view) {
        this.repeatingWorkKey = repeatingWorkKey;
        this.view = view;
        // A single thread runs submitted tasks one at a time, in submission order.
        threadPoolExecutor = Executors.newFixedThreadPool(1);
        startEventBus();
    }

    /**
     * The handler must be assigned before this runs; the null token removes every pending callback
     * and message. Once view is null, later start and stop calls do nothing.
     */
    public void detachView() {
        threadPoolExecutor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        stopEventBus();
        view = null;
    }

    public void startRepeatingWork() {
        if (view != null) {
            ((BaseMvpView) view).startRepeatingWork();
        }
    }

    public void stopRepeatingWork() {
        if (view != null) {
            ((BaseMvpView) view).stopRepeatingWork();
        }
    }

    public void startEventBus() {
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {

        }
    }

    public void stopEventBus() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (EventBusException e) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void repeatingWorkUpdated(final RepeatingWork repeatingWork) {
        // The key comparison ignores case; events for other keys are dropped.
        if (repeatingWork.getKey().equalsIgnoreCase(repeatingWorkKey)) {
            if (repeatingWork.isStop()) {
                stopRepeatingWork();
            } else {
                startRepeatingWork();
            }
        }
    }
    
    /** Override this method in child classes to act on Pull to Refresh. */
    public void pulledToRefresh() {
        
    }

    public static class BaseHandler extends Handler {

        private BaseMvpView view;

        public BaseHandler(final Looper looper, final BaseMvpView view) {
            super(looper);
            this.view = view;
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Stop progress indicator.
            view.hideProgressIndicator();
            // what 0 shows msg.obj as error text, what 1 shows the generic failure string, and any
            // other value only clears the indicators.
            view.stopRepeatingWork();
            // 0: message text in obj, 1: general call failure.
            if (msg.what == 0) {
                view.showSnackBar((String) msg.obj, true);
            } else if (msg.what == 1) {
                view.showSnackBar(WineRingApp.getAppContext().getString(R.string.call_failed_general),
                        true);
            }
        }
    }
}
