/*
 * Holds the font asset paths, client tag and API base URL as mutable statics, plus three empty
 * hook methods.
 */
package tools;

public class WRCustomization {
	public static String fontBoldName = "fonts/GT-Pressura-Bold.otf";
	public static String fontItalicName = "fonts/GT-Pressura-Regular-Italic.otf";
	public static String fontRegName = "fonts/GT-Pressura-Regular.otf";
	public static String clientInterface = "android_sdk";
	public static String baseURL = "https://api.cellarapp.example/api/5.0/";

	/**
	 * These hooks are static, so a subclass's same-named methods hide them rather than override;
	 * the class named in the call decides which body runs.
	 */
	public static void initialLoadFront(){}
	public static void clearAllDataFront(){}
	public static void addSDKPropertiesFront(){}
}
