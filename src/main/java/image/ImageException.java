/*
 * Checked exception that carries a readable message for image read, write and upload-preparation
 * failures.
 */
package image;

/**
 * Thrown when an image cannot be read, written or prepared for upload.
 */
public class ImageException extends Exception {

    public ImageException(String message) {
        super(message);
    }
}
