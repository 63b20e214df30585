package it.evrovex.myplaces;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.dorvatec.Logger;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes every stored place as one JSON array to a fixed file in the folder chosen in preferences;
 * each run overwrites the previous backup.
 */
public class BackupService extends IntentService {

    public static final String BACKUP_FILE_NAME = "myPlaces.json";

    public BackupService() {
        super("BackupService");
    }

    /**
     * Creates the service with a name for the worker thread.
     */
    public BackupService(String name) {
        super(name);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("Starting backupService");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Backup defaults to on when the user has never set the preference.
        boolean doBackup = pref.getBoolean("backup", true);

        if (!doBackup) {
            Logger.debug("Backup disabled by user preference");
            return;
        }

        // No configured folder means no backup at all; nothing is created or logged.
        String backupFolderPath = pref.getString("backupFolder", null);
        if (backupFolderPath == null) {
            return;
        }
        // the backup folder must already exist and be writable
        File backupFolder = new File(backupFolderPath);
        // A missing or read-only folder silently skips the backup rather than creating the folder.
        if (backupFolder==null || !backupFolder.exists() || !backupFolder.canWrite()) {
            return;
        }

        Logger.debug("Backup folder: " + backupFolderPath);

        // get JSON data
        JSONArray json = new JSONArray();
        DatabaseHelper db = new DatabaseHelper(this);
        List<MyPlaceBean> allPlaces = db.getAllPlaces();
        for (MyPlaceBean item : allPlaces) {
            JSONObject obj = item.toJson();
            // Places whose toJson returns null are left out of the array, so the file may hold
            // fewer entries than the table.
            if (obj!=null) {
                json.put(obj);
            }
        }
        String jsonValue = json.toString();
        // This charset is never passed to the writer; FileWriter uses the platform default
        // encoding.
        Charset utf = Charset.forName("US-ASCII");

        // backup file
        File backupFile = new File(backupFolderPath, BACKUP_FILE_NAME);
        // Opening the writer truncates any existing backup before the new content is written.
        try (FileWriter fos = new FileWriter(backupFile)) {
            fos.write(jsonValue);
        } catch (Exception e) {
            Logger.error("Error writing file : " + backupFile.getAbsolutePath() + " - Exception: " + e.getMessage());
        }
        // Logged even when the write above failed, since the catch does not return.
        Logger.info("Backup created successfully. ");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }
}
