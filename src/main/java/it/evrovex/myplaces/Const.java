/*
 * Declares a shared constant holding the Google Drive API key string.
 */
package it.evrovex.myplaces;

public interface Const {
    public static final String googleDriveApiKey = "YOUR_GOOGLE_DRIVE_API_KEY";
}
