/*
 * Saves the avatar choice from ChangeAvatarActivity. On a pool thread it uploads a given image,
 * sets the returned media as the user's avatar, then sends the user through SettingsTools. Results
 * return through a main-looper handler that defers all messages to BaseHandler.
 */
package settings.changeavatar;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import com.ringit.wineringsdk.R;

import image.ImageException;
import image.ImageTools;

import java.io.File;
import java.io.IOException;

import models.Media;

import org.greenrobot.eventbus.EventBus;

import settings.SettingsTools;

import tools.WRTools;
import tools.WineRingApp;

public class ChangeAvatarPresenter extends BasePresenter<ChangeAvatarMvpView> {

    public ChangeAvatarPresenter(String repeatingWorkKey, ChangeAvatarMvpView mvpView) {
        super(repeatingWorkKey, mvpView);

        handler = new BaseHandler(Looper.getMainLooper(), mvpView) {

            @Override
            public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);
            }
        };
    }

    public void updateUser(File imageFile) {
        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            try {
                // With a null file only the user is re-sent, as after an edit was cancelled.
                if (imageFile != null) {
                    Media media = ImageTools.startUploadingImage(imageFile);
                    WRTools.getUser().setAvatar(media);

                    // If the task was cancelled after the upload, it stops before the user save,
                    // and the uploaded media is then set only on the local user.
                    if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                        return;
                }

                SettingsTools.getInstance().updateUser();

                // Success is posted as a string on the event bus, then the screen closes.
                EventBus.getDefault().post(WineRingApp.getAppContext().getString(R.string.change_avatar_success));
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
                    handler.post(() -> view.finish());
            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    // A server refusal sends code 0 with its message; network and image errors
                    // send code 1 without one.
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            } catch (IOException | ImageException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            }
        });
    }
}
