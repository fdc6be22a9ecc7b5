/*
 * Base screen for subclasses. onCreate runs the setContentView, bindViews, getDataFromIntent and
 * setupLayout hooks in that order, so a subclass sets its layout before shared views are looked up
 * by id. Views a layout lacks stay null, and the helpers check for that. When WRTools returns a
 * snackbar for repeatingWorkKey, a chain of 300 ms timers animates dots in its text; onPause and
 * stopRepeatingWork dismiss the snackbar and cancel the chain.
 */
package base;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.ringit.wineringsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

import tools.WRTools;

public class BaseActivity extends AppCompatActivity
{
	public View loadingView;
	public SimpleDraweeView loadingViewSDV;
	public ProgressBar loadingProgress;
	public View toolbarDivider;
	public Toolbar toolbar;
	public ProgressBar toolbarProgress;
	public TextView title;
	
	public View emptyLayout;
	public TextView emptyText;
	public Button emptyButton;
	
	private Snackbar repeatingMessageSnackbar;
	
	private CountDownTimer repeatingMessageTimer;
	
	private String repeatingMessageDots = ".";
	
	public String repeatingWorkKey = "";
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		setContentView();
		bindViews();
		getDataFromIntent();
		setupLayout();
	}
	
	public void setContentView()
	{
	}
	
	public void bindViews()
	{
		loadingView = findViewById( R.id.loadingView );
		loadingViewSDV = findViewById( R.id.loadingViewSDV );
		loadingProgress = findViewById( R.id.progress );
		toolbar = findViewById( R.id.toolbar );
		toolbarProgress = findViewById( R.id.toolbarProgress );
		title = findViewById( R.id.toolbar_title );
		toolbarDivider = findViewById( R.id.toolbar_divider );
		emptyLayout = findViewById( R.id.empty_layout );
		emptyText = findViewById( R.id.empty_text );
		emptyButton = findViewById( R.id.empty_button );
		// Only the empty-state button gets a listener here; it forwards to the emptyButtonClicked
		// hook, which does nothing unless a subclass overrides it.
		if( emptyButton != null )
			emptyButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					emptyButtonClicked();
				}
			} );
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		
		WRTools.hideKeyboard( this );
	}
	
	public void setupLayout()
	{
		setupToolbar();
		setupLoadingView();
	}
	
	public void setupLoadingView()
	{
		if( loadingView != null )
		{
			// The overlay consumes every touch, so taps don't reach the views behind it while
			// loading.
			loadingView.setOnTouchListener( ( v, event ) -> true );
			
			// The useAnimatedLoader preference, false by default, chooses between the plain
			// ProgressBar and an auto-playing Fresco animation of R.drawable.loading. Either
			// branch needs loadingProgress and loadingViewSDV to be bound whenever loadingView is.
			if( !WRTools.getSharedPreferences().getBoolean( "useAnimatedLoader", false ) )
			{
				loadingProgress.setVisibility( View.VISIBLE );
				loadingViewSDV.setVisibility( View.GONE );
			}
			else
			{
				ImageRequest IMAGE_REQUEST = ImageRequestBuilder.newBuilderWithResourceId( R.drawable.loading ).build();
				AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri( IMAGE_REQUEST.getSourceUri() ).setAutoPlayAnimations( true ).build();
				loadingViewSDV.setController( controller );
				
				loadingProgress.setVisibility( View.GONE );
				loadingViewSDV.setVisibility( View.VISIBLE );
			}
		}
	}
	
	public View onCreateView( View parent, String name, Context context, AttributeSet attrs )
	{
		return super.onCreateView( parent, name, context, attrs );
	}
	
	public void setupToolbar()
	{
		if( toolbar != null )
		{
			setSupportActionBar( toolbar );
			
			ActionBar actionBar = getSupportActionBar();
			if( actionBar != null )
			{
				// The built-in title is hidden and home is shown as Up, which
				// onOptionsItemSelected turns into finish().
				actionBar.setDisplayShowTitleEnabled( false );
				actionBar.setHomeButtonEnabled( true );
				actionBar.setDisplayHomeAsUpEnabled( true );
			}
		}
	}
	
	public void toggleToolbarDivider( boolean toggle )
	{
		if( toolbarDivider != null )
			toolbarDivider.setVisibility( toggle ? View.VISIBLE : View.GONE );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			case android.R.id.home :
			{
				WRTools.hideKeyboard( this );
				// Up closes this activity after hiding the keyboard, instead of navigating to a
				// parent screen.
				finish();
				return true;
			}
			
			default :
				return super.onOptionsItemSelected( item );
		}
	}
	
	public void hideProgressIndicator()
	{
		if( loadingView != null )
			loadingView.setVisibility( View.GONE );
	}
	
	public void showProgressIndicator()
	{
		if( loadingView != null )
			loadingView.setVisibility( View.VISIBLE );
	}
	
	public void showSnackBar( String message )
	{
		showSnackBar( message, false );
	}
	
	public void showSnackBar( String message, boolean errorMessage )
	{
		WRTools.showSnackBar( findViewById( android.R.id.content ), message, errorMessage );
	}
	
	public void registerEventBus()
	{
		try
		{
			// EventBus throws EventBusException, for example on a second registration or when a
			// class has no subscriber methods. Swallowing it lets callers register without
			// tracking whether they already did.
			EventBus.getDefault().register( this );
		}
		catch( EventBusException ignored )
		{
		}
	}
	
	public void removeEventBus()
	{
		try
		{
			EventBus.getDefault().unregister( this );
		}
		catch( EventBusException ignored )
		{
		}
	}
	
	public void getDataFromIntent()
	{
	}
	
	public Context getContext()
	{
		return this;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Runs again on every resume, so the support action bar is re-attached each time.
		setupToolbar();
		
		WRTools.checkAndRunDirtyWineUpload();
		checkAndRunManagerDirtyWineUpload();
		
		// A null snackbar means none is showing, since onPause clears it. Resuming therefore
		// rebuilds it for repeatingWorkKey and restarts the dot timer.
		if( repeatingMessageSnackbar == null )
		{
			repeatingMessageSnackbar = WRTools.showRepeatingWorkSnackBar( repeatingWorkKey, findViewById( android.R.id.content ) );
			repeatWork();
		}
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Both fields are nulled so onResume knows to rebuild them. Cancelling the timer also ends
		// the self-rescheduling chain in repeatWork.
		if( repeatingMessageSnackbar != null )
		{
			repeatingMessageSnackbar.dismiss();
			repeatingMessageSnackbar = null;
		}
		if( repeatingMessageTimer != null )
		{
			repeatingMessageTimer.cancel();
			repeatingMessageTimer = null;
		}
	}
	
	public void checkAndRunManagerDirtyWineUpload()
	{
		WRTools.checkAndRunManagerDirtyWineUpload();
	}
	
	public void stopRepeatingWork()
	{
		// Teardown happens only when WRTools reports that it stopped work for this key.
		if( WRTools.stopRepeatingWork( repeatingWorkKey ) )
		{
			if( repeatingMessageSnackbar != null )
			{
				repeatingMessageSnackbar.dismiss();
				repeatingMessageSnackbar = null;
			}
			if( repeatingMessageTimer != null )
			{
				repeatingMessageTimer.cancel();
				repeatingMessageTimer = null;
			}
		}
	}
	
	public void startRepeatingWork()
	{
		WRTools.startRepeatingWork( repeatingWorkKey );
		// If a snackbar already exists, no second snackbar or timer chain is started.
		if( repeatingMessageSnackbar == null )
		{
			repeatingMessageSnackbar = WRTools.showRepeatingWorkSnackBar( repeatingWorkKey, findViewById( android.R.id.content ) );
			repeatWork();
		}
	}
	
	public void repeatWork()
	{
		if( repeatingMessageSnackbar != null && !isDestroyed() )
		{
			// A one-shot 300 ms timer. onFinish calls repeatWork again, so the chain goes on until
			// the snackbar is nulled, the timer is cancelled or the activity is destroyed.
			repeatingMessageTimer = new CountDownTimer( 300, 300 )
			{
				public void onTick( long millisUntilFinished )
				{
				}
				
				public void onFinish()
				{
					if( repeatingMessageSnackbar != null && !isDestroyed() )
					{
						// The dots cycle through lengths 2, 3, 4, 1: starting from ".", three
						// ticks give "....", and the next tick resets to ".".
						if( repeatingMessageDots.length() < 4 )
							repeatingMessageDots += ".";
						else
							repeatingMessageDots = ".";
						
						repeatingMessageSnackbar.setText( getString( R.string.refreshing_data ) + repeatingMessageDots );
					}
					repeatWork();
				}
			};
			repeatingMessageTimer.start();
		}
	}
	
	public void emptyButtonClicked()
	{
	}
}
