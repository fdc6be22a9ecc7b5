/*
 * Carries an API failure either as a plain message or as a code and message parsed from a response
 * body, and getMessage, toString and printStackTrace all report whichever one is present.
 */
package api;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.ringit.wineringsdk.R;

import java.io.IOException;

import okhttp3.ResponseBody;

import tools.WRTools;
import tools.WineRingApp;

public class WRException extends Exception
{
	private String message;
	
	private APIError apiError;
	
	public static class APIError
	{
		private int code;
		private String message;
		
		public APIError( int code, String message )
		{
			this.code = code;
			this.message = message;
		}
		
		public int getCode()
		{
			return code;
		}
		
		public String getMessage()
		{
			// A null or blank server message is returned as an empty string, so callers never get
			// null here.
			if( WRTools.isNullOrWhitespace( message ) )
				return "";
			
			return message;
		}
	}
	
	public WRException( String message )
	{
		this.message = message;
	}
	
	public WRException( ResponseBody response )
	{
		try
		{
			// The body is read and parsed once. A null body or bad JSON ends in the catch below,
			// which stores code 400.
			this.apiError = (APIError) WRTools.convertJsonToObject( response.string(), APIError.class );
		}
		catch( JsonSyntaxException | IOException | NullPointerException e )
		{
			// In this case parse throws exception and the message is not stored.
			this.apiError = new APIError( 400, WineRingApp.getAppContext().getString( R.string.api_error ) );
		}
	}
	
	public APIError getApiError()
	{
		return apiError;
	}
	
	@Override
	public String toString()
	{
		return getMessage();
	}
	
	@Override
	public String getMessage()
	{
		// A parsed error wins over the plain message, even when its own message is blank.
		if( apiError != null )
			return apiError.getMessage();
		else if( !WRTools.isNullOrWhitespace( this.message ) )
			return this.message;
		
		return "";
	}
	
	@Override
	public void printStackTrace()
	{
		// Only the message is logged, under the class's simple name; no stack trace is written.
		Log.e( getClass().getSimpleName(), getMessage() );
	}
}
