/*
 * Plays one video full screen and closes itself when playback ends or the close control is tapped.
 * The address comes from the "videoUrl" extra, or failing that from the "path" query parameter of
 * the launching intent's data URI, in which case a deep-link analytics event is also posted on the
 * default EventBus. A progress indicator shown in onCreate stays up until the player reports it is
 * prepared. If no usable address remains the activity finishes, and onDestroy stops and releases
 * the player.
 */
package reusable;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import intro.FirstActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.WRTools;
import tools.WineRingApp;

public class VideoActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    private String videoUrl;
    private Uri videoUri;
    protected VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden again only in onPrepared, so it covers the whole buffering delay.
        showProgressIndicator();
    }

    @Override
    public void bindViews() {
        super.bindViews();

        videoView = (VideoView) findViewById(R.id.videoView);
        findViewById(R.id.closeVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeVideo();
            }
        });
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_video);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();

        videoUrl = getIntent().getStringExtra("videoUrl");

        // The deep-link branch runs only when the extra is missing or blank and the intent also
        // carries a data URI.
        if(WRTools.isNullOrWhitespace(videoUrl) && (getIntent().getData()) != null)
        {
            try {
                // The event is a plain JSONObject tagged as analytics, carrying only the path part
                // of the link; a JSON failure is logged and the link is still handled.
                JSONObject uriInfo = new JSONObject();
                uriInfo.put("analyticsType", "analytics");
                uriInfo.put("event", "deep_link_activated");
                uriInfo.put("url", getIntent().getData().getPath());
                EventBus.getDefault().post(uriInfo);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }

            videoUrl = getIntent().getData().getQueryParameter("path");

            // A logged-out user is sent to FirstActivity; NEW_TASK together with CLEAR_TASK
            // removes the existing task first, and this method still goes on to parse the address.
            if (!WRTools.isUserLoggedIn()) {
                Intent openFirstActivityIntent = new Intent(getContext(),FirstActivity.class);
                openFirstActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(openFirstActivityIntent);
            }
        }

        // Covers both a blank extra with no data URI and a link that has no "path" parameter.
        if(WRTools.isNullOrWhitespace(videoUrl))
        {
            finish();
        }
        else
        {
            videoUri = Uri.parse(videoUrl);

            if(videoUri == null)
            {
                finish();
            }
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        MediaController mc = new MediaController(this);
        mc.setAnchorView(videoView);
        videoView.setMediaController(mc);
        // Registering this activity for completion and prepared callbacks ties finish and the
        // progress indicator to the player's state.
        videoView.setVideoURI(videoUri);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.start();

        // On API 21 and later the window must draw system bar backgrounds for setStatusBarColor to
        // take effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(WineRingApp.getAppContext(),R.color.text));
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        hideProgressIndicator();
    }

    public void closeVideo() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback and suspends the view so the player does not keep streaming after the
        // screen is gone.
        videoView.stopPlayback();
        videoView.suspend();
    }
}
