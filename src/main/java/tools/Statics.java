/*
 * Shared constants: paging limits, handler message codes, request codes and wine type strings.
 */
package tools;

public class Statics
{
    //'GENERAL STATICS'
    public static final int defaultLimit = 50;
    public static final int defaultLimitNoPagination = 9999;
    /**
     * Handler message codes. The password presenter sends API_ERROR with the error text and
     * GENERAL_ERROR without a payload.
     */
    public static final int API_ERROR = 0;
    public static final int GENERAL_ERROR = 1;
    public static final int IMAGE_ERROR = 2;
    public static final int REQUEST_TAKE_PHOTO = 500;
    public static final int SELECT_PHOTO = 501;
    public static final int REQUEST_LOCATION = 502;
    public static final int MAIN_PERMISSIONS = 200;

    public static final String WHITE = "white";
    /**
     * The Unicode escape keeps the accented spelling independent of the source file's encoding.
     */
    public static final String ROSE = "ros\u00e9";
    public static final String RED = "red";
    public static final String SPARKLING = "sparkling";
    public static final String FORTIFIED = "fortified";
}
