/*
 * Lazily builds one Retrofit APIService and keeps it in a static field for all later callers.
 * createService wires an OkHttp client with a disk cache, 40 second timeouts and a header
 * interceptor. On a 401, that interceptor refreshes the session through the same service and
 * retries once. When a user is required and none is logged in, nothing is built and getService
 * throws IOException.
 */
package api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import models.Session;

import okhttp3.Cache;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tools.WRCustomization;
import tools.WRTools;
import tools.WineRingApp;

public class APISingleton {

    private static APIService service;
    private static Cache cache;


    /**
     * When a user is required and none is logged in, this returns with service still null, which
     * getService turns into an IOException.
     */
    private static void createService(boolean doesNotRequireUser) {
        if (!doesNotRequireUser && !WRTools.isUserLoggedIn()) {
            return;
        }
        // Stays -1 if the package lookup fails, and the version header then reads -1.
        int versionCode = -1;
        try {
            Context context = WineRingApp.getAppContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}
        final String versionName = Integer.toString(versionCode);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // 10 * 1024 * 1024 = 10,485,760 bytes of response cache in the app cache directory.
        cache = new Cache(WineRingApp.getAppContext().getCacheDir(), 10 * 1024 * 1024);
        httpClient.cache(cache);
        httpClient.connectTimeout(40, TimeUnit.SECONDS);
        httpClient.writeTimeout(40, TimeUnit.SECONDS);
        httpClient.readTimeout(40, TimeUnit.SECONDS);

        // Tokens are read from shared preferences on every request, so a newly stored token
        // applies without rebuilding the client. A missing token is sent as an empty string.
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();
            Request.Builder builder = original.newBuilder()
                    .addHeader("Authorization", "Bearer " + WRTools.getSharedPreferences().getString("access_token", ""))
                    .addHeader("client_interface", WRCustomization.clientInterface)
                    .addHeader("client_interface_version", versionName)
                    .addHeader("Accept", "application/json")
                    .addHeader("api_token", WRTools.getSharedPreferences().getString("api_token", ""));
            original = builder.build();

            Response response = chain.proceed(original);
            // On 401, refresh the session and retry once; a failing session request logs the user out
            if (response.code() == 401) {
                // The refresh below goes through this same interceptor, so a 401 on the sessions
                // path is treated as final instead of starting another refresh.
                if (original.url().pathSegments().contains("sessions")) {
                    WRTools.clearAllData();
                    EventBus.getDefault().post(response.code());
                } else {
                    JsonObject jsonObject = new JsonObject();

                    jsonObject.addProperty("user_id", WRTools.getUserId());
                    jsonObject.addProperty("token_refresh", WRTools.getSharedPreferences().getString("refresh_token", ""));

                    // Runs synchronously inside the interceptor. The service is already set at
                    // this point, so getService(true) returns it rather than building a new one.
                    retrofit2.Response<Session> session = getService(true).getSession(jsonObject).execute();
                    if (session.isSuccessful()) {
                        Session newSession = session.body();
                        WRTools.saveSession(newSession);
                        Request request = original.newBuilder().removeHeader("Authorization")
                                .addHeader("Authorization", "Bearer " + newSession.getAccessToken()).build();
                        // Only one retry is made. If the retried request also returns 401, that
                        // response is returned as is. The refused response is closed first, as
                        // OkHttp makes no new request on the chain while it is open.
                        response.close();
                        response = chain.proceed(request);
                    } else {
                        // If the refresh fails, user data is cleared, the code 401 is posted, and
                        // the refused response is returned unchanged.
                        WRTools.clearAllData();
                        EventBus.getDefault().post(response.code());
                    }
                }
            }
            return response;
        });

        // Added after the auth interceptor, so it would see the added headers; at level NONE it
        // logs nothing.
        httpClient.addInterceptor(logging);

        Retrofit.Builder builder = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(WRCustomization.baseURL)
                .client(httpClient.build());

        Retrofit retrofit = builder.build();
        service = retrofit.create(APIService.class);
    }

    public static void printHeaders(Headers headers) {
        for (Map.Entry<String, List<String>> entry : headers.toMultimap().entrySet()) {
            Log.e(APISingleton.class.getName(), entry.getKey() + " " + entry.getValue());
        }
    }

    /***
     * Throws an error if there isn't a user
     *
     * @return APIService
     * @throws IOException
     */
    public static APIService getService() throws IOException {
        if (service == null) {
            createService(false);
        }
        if (service == null) {
            throw new IOException("Logging out.");
        }
        return service;
    }

    /**
     * The flag only decides whether the first build needs a logged-in user; once the service
     * exists, it is returned whatever flag is passed.
     */
    public static APIService getService(boolean doesNotRequireUser) throws IOException {
        if (service == null) {
            createService(doesNotRequireUser);
        }
        if (service == null) {
            throw new IOException("Logging out.");
        }
        return service;
    }

    /**
     * Fetching the service first makes sure the cache exists. If that throws because no user is
     * logged in, the error is swallowed and nothing is evicted.
     */
    public static void clearCache() {
        try {
            APISingleton.getService();
            if (cache != null) {
                try {
                    cache.evictAll();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {}
    }
}
