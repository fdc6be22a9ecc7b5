/*
 * Checks off the main thread whether the user's "mycellar" collections list is non-empty, then
 * delivers the answer to the view on the main looper. checkForCellar shows progress, runs the
 * lookup on the inherited thread pool and posts CHECK_SUCCESS with a Boolean. The handler built in
 * the constructor unwraps that Boolean and calls checkForCellarDone.
 */
package home;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;

import models.UserCollection;

import tools.UserCollectionsTools;

public class NoCellarPresenter extends BasePresenter<NoCellarMvpView> {
	private static final int CHECK_SUCCESS = 100;

	public NoCellarPresenter(String repeatingWorkKey, NoCellarMvpView view) {
		super(repeatingWorkKey, view);

		this.handler = new BaseHandler(Looper.getMainLooper(), view) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == CHECK_SUCCESS) {
					// Safe to unbox because only checkForCellar posts CHECK_SUCCESS, and it always
					// sends a Boolean.
					boolean cellarFound = (boolean) msg.obj;

					view.checkForCellarDone(cellarFound);
				}
			}
		};
	}

	public void checkForCellar() {
		view.showProgressIndicator();

		threadPoolExecutor.execute(() -> {
			try {
				ArrayList<UserCollection> userCollections = UserCollectionsTools.getInstance().getUserCollections(true, "mycellar");

				handler.obtainMessage(CHECK_SUCCESS, userCollections.size() > 0).sendToTarget();
			} catch (WRException e) {
				// Errors are posted only while the task is not interrupted and the pool is still
				// running. An API error sends what 0 with its message, and an I/O or interrupt
				// failure sends what 1. These messages are left to the base handler, since only
				// CHECK_SUCCESS is handled here.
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
}
