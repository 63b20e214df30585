package it.evrovex.myplaces;

import static it.evrovex.myplaces.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import it.evrovex.util.DirectoryPicker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupAndSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private File newFolder() throws Exception {
        return Files.createTempDirectory("backup").toFile();
    }

    private void useBackupFolder(File folder) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("backupFolder", folder.getAbsolutePath()).commit();
    }

    private void runBackupService() {
        Robolectric.buildIntentService(BackupService.class, new Intent(app, BackupService.class)).create().handleIntent();
    }

    private void writeBackup(File folder, String... names) throws Exception {
        JSONArray array = new JSONArray();
        double latitude = 40;
        for (String name : names) {
            latitude++;
            array.put(new MyPlaceBean(1, latitude, 9.5, name, "").toJson());
        }
        Files.write(new File(folder, BackupService.BACKUP_FILE_NAME).toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
    }

    // job 11
    @Test
    public void backupWritesEveryPlaceUnlessTurnedOff() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app);
        db.savePlace(new MyPlaceBean(0, 44.1, 9.8, "Beach", null));
        db.savePlace(new MyPlaceBean(0, 45.9, 6.9, "Alps", "Courmayeur"));
        File folder = newFolder();
        useBackupFolder(folder);
        File backup = new File(folder, BackupService.BACKUP_FILE_NAME);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("backup", false).commit();
        runBackupService();
        assertFalse(backup.exists());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("backup", true).commit();
        runBackupService();
        JSONArray json = new JSONArray(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, json.length());
        assertEquals("Alps", MyPlaceBean.fromJson(json.getJSONObject(0)).getDescription());
        assertEquals("Courmayeur", MyPlaceBean.fromJson(json.getJSONObject(0)).getAddress());
        assertEquals("Beach", MyPlaceBean.fromJson(json.getJSONObject(1)).getDescription());
        assertNull(MyPlaceBean.fromJson(json.getJSONObject(1)).getAddress());
    }

    @Test
    public void backupNeedsAnExistingFolder() throws Exception {
        new DatabaseHelper(app).savePlace(new MyPlaceBean(0, 44.1, 9.8, "Beach", ""));
        File missing = new File(newFolder(), "missing");
        useBackupFolder(missing);
        runBackupService();
        assertFalse(missing.exists());
    }

    @Test
    public void updatePlaceChangesTheStoredPlaceAndAddsNoRow() {
        DatabaseHelper db = new DatabaseHelper(app);
        MyPlaceBean beach = new MyPlaceBean(0, 44.1, 9.8, "Beach", "");
        db.savePlace(beach);
        db.savePlace(new MyPlaceBean(0, 45.9, 6.9, "Alps", ""));
        MyPlaceBean place = db.getAllPlaces().get(1);
        place.setDescription("Sea");
        db.updatePlace(place);
        List<MyPlaceBean> places = db.getAllPlaces();
        assertEquals(2, places.size());
        assertEquals("Sea", places.get(1).getDescription());
        assertEquals(place.getId(), places.get(1).getId());
        // the saved bean carries the id of its row
        assertTrue(db.deletePlace(beach));
        assertEquals(1, db.getAllPlaces().size());
    }

    // job 10
    @Test
    public void folderPickedThroughTheDirectoryPickerIsStoredAndRestoreSavesEveryPlace() throws Exception {
        File folder = newFolder();
        writeBackup(folder, "One", "Two", "Three", "Four");
        MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        Preference restore = settings.findPreference("restoreBackupPreference");
        assertFalse(restore.isEnabled());

        Preference folderPreference = settings.findPreference("backupFolderPreference");
        folderPreference.getOnPreferenceClickListener().onPreferenceClick(folderPreference);
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryPicker.class.getName(), pick.getComponent().getClassName());
        pick.putExtra(DirectoryPicker.START_DIR, folder.getAbsolutePath());
        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick).setup().get();
        shadowOf(picker).clickMenuItem(201);
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(folder.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app).getString("backupFolder", null));
        assertEquals("Current Folder : " + folder.getAbsolutePath(), folderPreference.getSummary().toString());
        assertTrue(restore.isEnabled());

        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        waitFor(() -> new DatabaseHelper(app).getAllPlaces().size() == 4);

        Files.write(new File(folder, BackupService.BACKUP_FILE_NAME).toPath(), "[{".getBytes(StandardCharsets.UTF_8));
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        waitFor(() -> app.getString(R.string.restoreError).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backupCheckboxStartsTheBackupService() {
        MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        CheckBoxPreference backup = (CheckBoxPreference) settings.findPreference("backup");
        assertTrue(backup.getOnPreferenceChangeListener().onPreferenceChange(backup, false));
        assertEquals(BackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }
}
