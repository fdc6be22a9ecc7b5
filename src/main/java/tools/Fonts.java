/*
 * Process-wide holder of four typefaces loaded from the app's assets, built lazily with the
 * application context on the first getInstance call. Three asset paths come from WRCustomization;
 * the typewriter path is fixed here.
 */
package tools;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts
{
    private static Fonts ourInstance;
    public Typeface wrFontReg;
    public Typeface wrFontBold;
    public Typeface wrFontItalic;
    public Typeface typewriter;
    public String wrFontRegName = WRCustomization.fontRegName;
    public String wrFontBoldName = WRCustomization.fontBoldName;
    public String wrFontItalicName = WRCustomization.fontItalicName;
    public String typewriterName = "fonts/AmericanTypewriterBold.otf";

    public static Fonts getInstance()
    {
        // The first caller triggers all four asset loads, and later calls return the same
        // instance.
        if (ourInstance == null)
            ourInstance = new Fonts(WineRingApp.getAppContext());
        return ourInstance;
    }

    private Fonts(Context context)
    {
        // Field initialisers run before the constructor body, so the path fields are already set
        // here.
        wrFontReg = Typeface.createFromAsset(context.getResources().getAssets(), wrFontRegName);
        wrFontBold = Typeface.createFromAsset(context.getResources().getAssets(), wrFontBoldName);
        wrFontItalic = Typeface.createFromAsset(context.getResources().getAssets(), wrFontItalicName);
        typewriter = Typeface.createFromAsset(context.getResources().getAssets(), typewriterName);
    }

}
