/*
 * Settings screen for backups. It loads the preference layout and starts BackupService whenever
 * the backup checkbox changes. It lets the user choose the backup folder through DirectoryPicker
 * and restores places from myPlaces.json in that folder. The chosen folder is kept in the default
 * SharedPreferences under "backupFolder". setUp reads it and rebuilds the folder summary and the
 * restore entry, and it runs again after each successful folder pick so the screen follows the new
 * location. Restoring runs on a worker thread behind a progress dialog.
 */
package it.evrovex.myplaces;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dorvatec.Logger;
import com.dorvatec.util.DiskHelper;

import it.evrovex.util.DirectoryPicker;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPreferenceActivity extends PreferenceActivity {
	
	/**
	 * Request code that onActivityResult matches to recognise the DirectoryPicker result.
	 */
	final int REQUEST_selectFolder = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before anything else, so the caller receives RESULT_OK however the screen is left.
		this.setResult( Activity.RESULT_OK );
		
		this.addPreferencesFromResource( R.xml.preferences );
		
		
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("backup");
		checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Logger.debug("onPreferenceChange :" + newValue);
				
				// Starts the service on every change, whether the box is being ticked or cleared.
				// Returning true lets the new value be stored.
				startService( new Intent(MyPreferenceActivity.this, BackupService.class) );
				
				return true;
			}
			
		});
		
		setUp();
	}
	
	
	private void setUp() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( MyPreferenceActivity.this );
    	
		// Falls back to the external storage root when no folder has been picked yet.
		String sdFolder = pref.getString("backupFolder", Environment.getExternalStorageDirectory().getAbsolutePath() );
		
		Preference selectFolderPreference = findPreference("backupFolderPreference");
		Preference restoreBackupPreference = findPreference("restoreBackupPreference");
		
		selectFolderPreference.setSummary( "Current Folder : " +sdFolder );
		
		selectFolderPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference) {
				 Intent intent = new Intent(MyPreferenceActivity.this, DirectoryPicker.class);
				 intent.putExtra(DirectoryPicker.ONLY_DIRS, true);
				 intent.putExtra(DirectoryPicker.START_DIR, Environment.getExternalStorageDirectory().getAbsolutePath() );
				    
				 startActivityForResult(intent, REQUEST_selectFolder );
				    
				return false;
			}
			 
		 });
		
		// The backup is looked for only under this fixed name in the chosen folder. Whether the
		// file exists decides if the restore entry is enabled.
		final File backupFile = new File( sdFolder, BackupService.BACKUP_FILE_NAME);
		if( !backupFile.exists() ){
			
			// Not found: nothing to restore
			
			Logger.debug("No backup found in " +backupFile.getAbsolutePath() );
			restoreBackupPreference.setEnabled( false );
			restoreBackupPreference.setSummary( R.string.noBackupFound );
			
		}else{
			
			restoreBackupPreference.setEnabled( true );
			restoreBackupPreference.setSummary( "" );
			
			restoreBackupPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener(){
	
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Logger.debug("Restoring backup: "+backupFile.getAbsolutePath() );
					
					final Activity activity = MyPreferenceActivity.this;
					
					final ProgressDialog dialog = ProgressDialog.show(activity, getString(R.string.pleaseWait), getString(R.string.restoring), true);
					dialog.setCancelable( true );
					
					// Reading and saving happen off the UI thread. The dialog is dismissed after
					// the catch, so it closes on both success and failure; a failure is then told in
					// a toast.
					new Thread( new Runnable(){
						public void run() {
							final long MIN_TIME_MILLIS = 2500;
							
							final long startTime = System.currentTimeMillis();
							boolean restored = true;
							
							try {
								String json = DiskHelper.loadTextFile( new FileInputStream(backupFile) );
								
								JSONArray array = new JSONArray(json);
								
								DatabaseHelper db = new DatabaseHelper(activity);
								
								// Entries that fromJson rejects come back null and are skipped. An
								// exception anywhere stops the remaining entries, and entries
								// already saved stay saved.
								for( int i=0; i<array.length(); i++ ){
									JSONObject obj = array.getJSONObject(i);
									MyPlaceBean item = MyPlaceBean.fromJson(obj);
									
									if( null!=item ){
										db.savePlace( item );
										// savePlace gives the bean id -1 when its row was not stored.
										restored &= item.getId() != -1;
									}
								}
								
								final long endTime = System.currentTimeMillis();
								final long delta = endTime - startTime;
								// If the restore took 900 ms, the thread sleeps another 1600 ms so
								// the dialog stays visible for 2500 ms in total.
								if( delta < MIN_TIME_MILLIS ){
									// Minimum show time is 2.5 seconds
									Thread.sleep( MIN_TIME_MILLIS - delta );
								}
								
							} catch (Exception e) {
								Logger.error("Exception restoring backup: "+e.getMessage() );
								restored = false;
							}
							
							dialog.dismiss();
							if( !restored ){
								activity.runOnUiThread( new Runnable(){
									public void run() {
										Toast.makeText( activity, R.string.restoreError, Toast.LENGTH_LONG ).show();
									}
								});
							}
						}
					}).start();
					
					return true;
				}
			});
			
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if( requestCode==REQUEST_selectFolder  && resultCode==RESULT_OK ){
			String path = (String) data.getExtras().get(DirectoryPicker.CHOSEN_DIRECTORY);
			Logger.debug("onActivityResult() - Path = "+path);
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putString("backupFolder", path).commit();
			
			// Runs setUp again so the summary and the restore entry reflect the new folder.
			setUp();
		}
	}
	

	
}
