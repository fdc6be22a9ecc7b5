/*
 * Background job that sends the last stored device position to the server for the current user.
 * The coordinates come from shared preferences as floats. They are sent synchronously on the job's
 * worker thread, and network errors are only logged.
 */
package tools;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import api.APISingleton;

import com.google.gson.JsonObject;

import java.io.IOException;

public class LocationHelper extends JobIntentService
{
    @Override
    protected void onHandleWork(Intent intent)
    {
        updateLocation();
    }

    private void updateLocation()
    {
        try
        {
            double mostRecentLat = WRTools.getSharedPreferences().getFloat("mostRecentLat", 0f);
            double mostRecentLon = WRTools.getSharedPreferences().getFloat("mostRecentLon", 0f);
            double mostRecentAcc = WRTools.getSharedPreferences().getFloat("mostRecentAcc", 0f);

            // A zero latitude or longitude counts as no stored position, since 0f is also the
            // default for a missing key, and then nothing is sent.
            if (mostRecentLat != 0 && mostRecentLon != 0)
            {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("latitude", mostRecentLat);
                jsonObject.addProperty("longitude", mostRecentLon);
                jsonObject.addProperty("accuracy", mostRecentAcc);
                APISingleton.getService().updateLocation(WRTools.getUserId(), jsonObject).execute();
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
