/*
 * Static shortcuts for getting the no-cellar fragment and for returning to the initial activity,
 * each delegating to one other class.
 */
package tools;

import android.content.Context;

import androidx.fragment.app.Fragment;

import classes.NoCellarFragment;

public class Constants
{
    public static Fragment getNoCellarFragment()
    {
        return NoCellarFragment.newInstance();
    }

    public static void goToInitialActivity(Context context)
    {
        WRTools.goToInitial(context);
    }
}
