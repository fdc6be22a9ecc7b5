/*
 * Turns images into files the API can take and sends them. A picked URI or raw camera bytes is
 * decoded to a Bitmap, optionally cropped to the label frame, scaled so its longest side is at
 * most MAX_UPLOAD_SIZE, and written as a JPEG into a temp file. That file is then sent as a
 * multipart part by startUploadingImage, which returns the stored Media. Every file it creates
 * comes from getTempMediaFile, so camera captures, copies of picked content and upload files all
 * sit in the app's external pictures or movies folder, and nothing here deletes them. The uploads
 * call Retrofit's execute(), so they block the calling thread until the server answers.
 */
package image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import api.APISingleton;
import api.WRException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import models.Media;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Response;

import tools.WRTools;
import tools.WineRingApp;

/**
 * Image files of the app: temp files for the camera and for picked or captured labels, and the
 * upload of an image file to the API's media endpoint.
 */
public class ImageTools {

    // Longest side, in pixels, of an image prepared for upload.
    private static final int MAX_UPLOAD_SIZE = 1600;

    // JPEG quality of an image prepared for upload.
    private static final int UPLOAD_QUALITY = 90;

    /**
     * Creates a new empty file in the app's pictures folder (movies folder for a video), named by
     * the current time; the FileProvider shares this folder with the camera app.
     */
    public static File getTempMediaFile(boolean isImage) throws IOException {
        // The application context is used, so this works from any caller without an Activity.
        Context context = WineRingApp.getAppContext();
        // The timestamp is only precise to the second, but createTempFile still adds its own
        // unique part, so two files made in the same second get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        // getExternalFilesDir returns null when shared storage is not available, and that case is
        // turned into an IOException.
        File storageDir = context.getExternalFilesDir(isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        if (storageDir == null) {
            throw new IOException("No storage for media files.");
        }
        // mkdirs returns false when the folder already exists, which is why existence is tested
        // first; only a real failure to create it throws.
        if (!storageDir.exists() && !storageDir.mkdirs()) {
            throw new IOException("Cannot create " + storageDir);
        }

        // The name starts with "JPEG_" or "MP4_" and the yyyyMMdd_HHmmss stamp, and ends with
        // ".jpg" or ".mp4", so the type follows the isImage flag.
        return File.createTempFile((isImage ? "JPEG_" : "MP4_") + timeStamp + "_", isImage ? ".jpg" : ".mp4", storageDir);
    }

    /**
     * The file path behind a content or file URI. When the media store gives no readable path, the
     * content is copied into a new temp image file and that file's path is returned.
     */
    public static String getRealPathFromURI(Uri contentUri) throws ImageException {
        // A null URI becomes an ImageException with a user-facing message rather than a
        // NullPointerException further down.
        if (contentUri == null) {
            throw new ImageException("No image was chosen.");
        }

        // A URI with no scheme, or a file URI, already holds the path, so it is returned without
        // any query or copy.
        if (contentUri.getScheme() == null || "file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }

        // Only the media store's DATA column, the on-disk path, is asked for.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = WineRingApp.getAppContext().getContentResolver().query(contentUri, projection, null, null, null);
            // Only the first row is read; a null cursor or an empty result falls through to
            // copying the content.
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the provider has no such column, which also leads
                // to the copy.
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex != -1) {
                    String path = cursor.getString(columnIndex);
                    // The path is used only when it is non-blank and the app can actually read it;
                    // otherwise the bytes are copied so the caller always gets a readable file.
                    if (!WRTools.isNullOrWhitespace(path) && new File(path).canRead()) {
                        return path;
                    }
                }
            }
        }
        catch (RuntimeException e) {
            // A provider without the data column; the content is copied below.
        }
        finally {
            // The cursor is closed on every path, including the early return of a found path.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Fallback: the content is streamed into a new temp image file under the app's own
        // pictures folder.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = WineRingApp.getAppContext().getContentResolver().openInputStream(contentUri);
            // A null stream counts as unreadable. This ImageException is not an IOException, so it
            // leaves the method unchanged and is not caught by the catch below.
            if (in == null) {
                throw new ImageException("Cannot read the image.");
            }
            // The copy is named like a camera capture. It is never removed here, so each call that
            // reaches this point leaves one more file in the folder.
            File copy = getTempMediaFile(true);
            out = new FileOutputStream(copy);
            // The content is copied in 8 KB chunks. read returns -1 only at the end of the stream,
            // and write uses the count actually read so the last partial chunk is not padded.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The absolute path of the copy is returned, so the caller gets a path it can open
            // directly.
            return copy.getAbsolutePath();
        }
        catch (IOException | SecurityException e) {
            // IOException from opening, creating or copying, and SecurityException when the app
            // lacks permission for the URI, both reach the caller as ImageException.
            throw new ImageException("Cannot read the image: " + e.getMessage());
        }
        finally {
            // Both streams are closed whether or not the copy finished; each one is closed only if
            // it was opened.
            if (in != null) {
                WRTools.closeStream(in);
            }
            if (out != null) {
                WRTools.closeStream(out);
            }
        }
    }

    /**
     * Decodes the image behind a content or file URI (or a plain path) and writes it as a JPEG,
     * its longest side at most MAX_UPLOAD_SIZE, into a new temp image file.
     */
    public static File getFileForUpload(Uri uri) throws ImageException {
        // Opening the stream follows the same scheme rule as getRealPathFromURI: no scheme or
        // "file" reads the path directly, anything else goes through the content resolver.
        InputStream in = null;
        try {
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                in = new FileInputStream(uri.getPath());
            } else {
                in = WineRingApp.getAppContext().getContentResolver().openInputStream(uri);
            }
            // A null stream from the resolver is reported as unreadable, like a missing file.
            if (in == null) {
                throw new ImageException("Cannot read the image.");
            }
            // The whole image is decoded at full size before any scaling. decodeStream returns
            // null for data that is not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new ImageException("The file is not an image.");
            }
            // Scaling and JPEG writing are shared with the camera path in writeForUpload.
            return writeForUpload(bitmap);
        }
        catch (IOException | SecurityException e) {
            // A missing path shows up here as FileNotFoundException, an IOException, and is
            // reported as unreadable.
            throw new ImageException("Cannot read the image: " + e.getMessage());
        }
        finally {
            if (in != null) {
                WRTools.closeStream(in);
            }
        }
    }

    /**
     * Decodes a camera picture and keeps the centred part that has the shape of the label frame
     * (frame width and height less the borders on each side), written like getFileForUpload(Uri).
     */
    public static File getFileForUpload(byte[] data, int borderX, int borderY, int frameWidth, int frameHeight) throws ImageException {
        // Null camera data is rejected before decoding.
        if (data == null) {
            throw new ImageException("No picture data.");
        }
        // decodeByteArray returns null for bytes it cannot decode, which is checked next.
        Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (picture == null) {
            throw new ImageException("The picture could not be decoded.");
        }

        // The inner frame is the frame less a border on both sides. For example, a 1080x1920 frame
        // with borders 40 and 200 leaves 1000x1520.
        int innerWidth = frameWidth - 2 * borderX;
        int innerHeight = frameHeight - 2 * borderY;
        // When the borders use up the whole frame there is no shape to match, so the picture is
        // written uncropped.
        if (innerWidth <= 0 || innerHeight <= 0) {
            return writeForUpload(picture);
        }

        // The largest centred rectangle of the picture with the frame's proportions.
        float frameRatio = (float) innerWidth / innerHeight;
        // The crop starts at the full picture width and the height that keeps the frame ratio. If
        // that is too tall, it falls back to the full height instead. For example, ratio 1000/1520
        // on a 3000x4000 picture gives height 4560, which exceeds 4000, so the crop becomes
        // 2632x4000.
        int cropWidth = picture.getWidth();
        int cropHeight = Math.round(cropWidth / frameRatio);
        if (cropHeight > picture.getHeight()) {
            cropHeight = picture.getHeight();
            cropWidth = Math.round(cropHeight * frameRatio);
        }
        // Rounding can push a side one pixel past the picture, so both sides are clamped to the
        // picture and to at least 1, which createBitmap needs.
        cropWidth = Math.max(1, Math.min(cropWidth, picture.getWidth()));
        cropHeight = Math.max(1, Math.min(cropHeight, picture.getHeight()));

        // The crop is centred. For the 2632x4000 example on 3000x4000 the offsets are 184 and 0;
        // with integer division, an odd leftover pixel ends up on the right or bottom.
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - cropWidth) / 2, (picture.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        return writeForUpload(cropped);
    }

    /**
     * Writes a bitmap, scaled down if needed, as a JPEG temp file. The scale keeps the aspect
     * ratio, and images already within the limit are never enlarged. For example, 2632x4000 gives
     * scale 0.4 and becomes 1053x1600.
     */
    private static File writeForUpload(Bitmap bitmap) throws ImageException {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_UPLOAD_SIZE) {
            float scale = (float) MAX_UPLOAD_SIZE / longest;
            // Each scaled side is at least 1, so a very thin image does not round down to zero
            // width or height.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }

        OutputStream out = null;
        try {
            File file = getTempMediaFile(true);
            out = new FileOutputStream(file);
            // compress reports failure by returning false rather than throwing, so that is checked
            // and turned into an ImageException.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, UPLOAD_QUALITY, out)) {
                throw new ImageException("The image could not be written.");
            }
            // The caller owns the returned file; nothing here removes it after upload.
            return file;
        }
        catch (IOException e) {
            // IOException from creating the temp file or opening its stream is reported with its
            // message.
            throw new ImageException("The image could not be written: " + e.getMessage());
        }
        finally {
            if (out != null) {
                WRTools.closeStream(out);
            }
        }
    }

    /**
     * Uploads the image file to the media endpoint for the current user and returns the stored
     * media (its id and its http path).
     */
    public static Media startUploadingImage(File file) throws WRException, IOException, ImageException {
        // The file is checked before any request is built, so a missing file fails without a
        // network call.
        checkFile(file);
        // execute() runs the call on this thread. A network failure surfaces as the declared
        // IOException.
        Response<Media> response = APISingleton.getService().uploadImages(getUserIdPart(), getFilePart(file)).execute();
        // A non-success HTTP status becomes a WRException built from the error body.
        if (!response.isSuccessful()) {
            throw new WRException(response.errorBody());
        }
        return response.body();
    }

    /**
     * Same as startUploadingImage(File), with the side of the bottle the image shows ("front",
     * "back").
     */
    public static Media startUploadingImage(File file, String position) throws WRException, IOException, ImageException {
        // The same file check as the single-argument upload.
        checkFile(file);
        // The position goes as its own plain-text multipart part, next to the user id and the
        // file.
        RequestBody positionPart = RequestBody.create(MediaType.parse("text/plain"), position);
        // The user id part and file part are built exactly as in the single-argument upload.
        Response<Media> response = APISingleton.getService().uploadImage(positionPart, getUserIdPart(), getFilePart(file)).execute();
        // A non-success status is reported the same way as in the single-argument upload.
        if (!response.isSuccessful()) {
            throw new WRException(response.errorBody());
        }
        return response.body();
    }

    private static void checkFile(File file) throws ImageException {
        // Null, a directory and an unreadable file all fail the same way; the message shows the
        // path, or "null".
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new ImageException("Image file not found: " + file);
        }
    }

    private static RequestBody getUserIdPart() {
        // The current user's id is sent as decimal text.
        return RequestBody.create(MediaType.parse("text/plain"), Long.toString(WRTools.getUserId()));
    }

    private static RequestBody getFilePart(File file) {
        // The media type comes from the file name. When it cannot be resolved, image/jpeg is
        // assumed, which matches the .jpg files this class writes.
        String mimeType = WRTools.getMimeType(file.getName());
        return RequestBody.create(MediaType.parse(mimeType != null ? mimeType : "image/jpeg"), file);
    }
}
