/*
 * Sends the stored user to the API and keeps the server's returned user, through a lazily created
 * single instance.
 */
package settings;

import api.APISingleton;
import api.WRException;

import java.io.IOException;

import models.User;

import retrofit2.Response;

import tools.WRTools;

public class SettingsTools {

    private static SettingsTools settingsTools;

    public static SettingsTools getInstance() {
        if (settingsTools == null)
            settingsTools = new SettingsTools();

        return settingsTools;
    }

    /**
     * Blocks on the network call, so the presenters call it from pool threads; a non-2xx reply
     * throws WRException and leaves the stored user unchanged.
     */
    public void updateUser() throws WRException, IOException {
        Response<User> response = APISingleton.getService().updateUser(
                WRTools.getUserId(), WRTools.getUser()).execute();

        if (!response.isSuccessful())
            throw new WRException(response.errorBody());
        else
            WRTools.saveUser(response.body());
    }
}
