/*
 * Shows the device's current position, turned into two address lines, above a list of places saved
 * through DatabaseHelper. onResume checks which location providers are on, and reloadPosition
 * registers for updates and seeds currentPlace from the last known fix. onLocationChanged then
 * shows the fix and starts GetAddressTask, whose onPostExecute stores the address and stops
 * updates. The floating button saves currentPlace under a typed description; tapping a row opens a
 * maps link, and a long press offers delete, rename, map or share, each change reloading the list
 * and starting BackupService. When the "useGoogleDrive" preference is on, a GoogleApiClient is
 * built once, connected on every resume and disconnected on pause, and failed connections go
 * through a resolution flow answered in onActivityResult.
 */
package it.evrovex.myplaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvatec.Logger;
import com.faizmalkani.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import it.evrovex.util.CustomDialog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FirstActivity extends Activity implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private TextView mTitleView;
	private TextView mPositionView;
	private TextView mAddressView1;
	private TextView mAddressView2;
	private FloatingActionButton mFABView;
	private LinearLayout mProgressBarPanel = null;
	/**
	 * The single bean that the location callbacks, GetAddressTask, the save dialog, the share
	 * action and the options menu all read and write. It is reused after a save rather than
	 * replaced, so later fixes and addresses overwrite its fields.
	 */
	private MyPlaceBean currentPlace = new MyPlaceBean();
	private Animation animation;
	private LocationManager locationManager = null;
	private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;// 10 meters
	private long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

	DatabaseHelper db = null;
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * Overwritten from the "useGoogleDrive" preference (default false) on every onResume, and set
	 * to false when the user declines the Drive resolution.
	 */
	private boolean useGoogleDrive = true;
	private ShareActionProvider mShareActionProvider = null;
	/**
	 * Links startResolutionForResult in onConnectionFailed to the matching case in
	 * onActivityResult.
	 */
	private final int RESOLVE_CONNECTION_REQUEST_CODE = 90987;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first);

		mTitleView = (TextView) findViewById(R.id.mainTitle);
		mPositionView = (TextView) findViewById(R.id.mainLatitudeLongitude);
		mFABView = (FloatingActionButton) findViewById(R.id.mainFAB);
		mAddressView1 = (TextView) findViewById(R.id.mainAddress1);
		mAddressView2 = (TextView) findViewById(R.id.mainAddress2);
		mProgressBarPanel = (LinearLayout) findViewById(R.id.mainProgressBarPanel);
		

		// +++ Initialize FloatingActionButton
		int fabColor = getResources().getColor(android.R.color.holo_red_light);
		mFABView.setColor( fabColor);
		
		mFABView.setDrawable(getResources().getDrawable(R.drawable.ic_content_new));

		// Listener storing the bug tracker choice; it is created but never attached to a dialog
		new CustomDialog.ClickListener() {
			@Override
			public void onNeutral() {
			}

			@Override
			public void onNegative() {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FirstActivity.this);
				pref.edit().putBoolean("dorvaTec", false).apply();
			}

			@Override
			public void onPositive(int which,View view) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(FirstActivity.this);
				pref.edit().putBoolean("dorvaTec", true).apply();
			}

		};

		// Must exist before onResume runs, because populateList reads db.getAllPlaces() there.
		db = new DatabaseHelper(this);

	}

	/**
	 * Removes this activity as the location listener so the LocationManager stops calling into it,
	 * and disconnects the Drive client only if it is still connected; onPause has usually
	 * disconnected it already.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			locationManager.removeUpdates(FirstActivity.this);
		}
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()){
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Disconnects on every pause but keeps the client instance in the field.
	 */
	@Override
	protected void onPause() {
		if (mGoogleApiClient != null){
			mGoogleApiClient.disconnect();
		}
		// onResume registers again through reloadPosition.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		

		// Read on each resume, so a value changed in MyPreferenceActivity takes effect when the
		// user comes back.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		useGoogleDrive = prefs.getBoolean("useGoogleDrive", false);

		// The client is built only while the field is null and connected on every resume; the
		// outcome of connect() arrives through onConnected or onConnectionFailed.
		if (useGoogleDrive && mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE)
																.addScope(Drive.SCOPE_APPFOLDER)
																.addConnectionCallbacks(this)
																.addOnConnectionFailedListener(this)
																.build();
		}
		if (useGoogleDrive) {
			mGoogleApiClient.connect();
			
		}

		debug("onResume()");

		mAddressView1.setText("");
		mAddressView2.setText("");

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// With both providers off no fix can arrive, so the spinner and position are hidden and
		// checkGPSStatus may prompt the user. Otherwise the FAB is hidden until onLocationChanged
		// calls showConfiguration, which fades it back in.
		if (!isGPSEnabled && !isNetworkEnabled) {
			mProgressBarPanel.setVisibility(View.GONE);
			mPositionView.setVisibility(View.GONE);
			checkGPSStatus();
		} else {
			mFABView.setVisibility(View.GONE);
			reloadPosition(false);
		}
		
		// Rebuilds the list from the database on every resume, so changes made while the activity
		// was away appear.
		populateList();


	}

	/**
	 * Puts the screen into its waiting state, chooses a provider, registers for updates and seeds
	 * currentPlace from the cached fix. forceGPS matters only when no provider name was found.
	 */
	private void reloadPosition(boolean forceGPS) {
		debug("relaodPosition()");
		mProgressBarPanel.setVisibility(View.VISIBLE);
		mPositionView.setVisibility(View.GONE);
		mAddressView1.setText("");
		mAddressView2.setText("");
		mFABView.setVisibility(View.GONE);
	    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
	    mFABView.startAnimation(animation);

		// getLocation
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}

		
		
		// With "auto", getBestProvider picks an enabled provider that meets the fine-accuracy,
		// no-cost criteria; any other preference value is used unchanged as the provider name.
		String preferredProvider = PreferenceManager.getDefaultSharedPreferences(this).getString("locationProvider",
				"auto");
		String locProviderName = null;
		if (preferredProvider.equals("auto")) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setCostAllowed(false);
			criteria.setSpeedRequired(false);
			locProviderName = locationManager.getBestProvider(criteria, true);
			Logger.debug("Suggested best Provider : " + locProviderName);
		} else {
			locProviderName = preferredProvider;
		}

		// Fallback when getBestProvider returned nothing. forceGPS (the reload menu item) always
		// takes GPS; otherwise GPS is taken if enabled, else the network provider. For example,
		// with GPS off, network off and forceGPS false, the result is NETWORK_PROVIDER.
		if (locProviderName == null) {
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (forceGPS) {
				locProviderName = LocationManager.GPS_PROVIDER;
			} else {
				if (isGPSEnabled) {
					locProviderName = LocationManager.GPS_PROVIDER;
				}
				if (locProviderName == null) {
					locProviderName = LocationManager.NETWORK_PROVIDER;
				}
			}
		}
		Logger.debug("Using locationProvider: " + locProviderName);

		// Asks for fixes no more often than 60,000 ms and 10 m apart, with this activity as
		// listener. The registration is removed after the first address lookup finishes in
		// GetAddressTask, or in onPause or onDestroy.
		locationManager.requestLocationUpdates(locProviderName, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
				this);
		// Without a cached fix both coordinates are set to 0, which showConfiguration displays as
		// the unknown string.
		Location location = locationManager.getLastKnownLocation(locProviderName);
		if (location != null) {
			currentPlace.setLatitude(location.getLatitude());
			currentPlace.setLongitude(location.getLongitude());
		} else {
			currentPlace.setLatitude(0);
			currentPlace.setLongitude(0);
		}

	}

	/**
	 * On OK, the description typed in the dialog is set on currentPlace. The place is then saved,
	 * the list reloaded and BackupService started so the stored data is backed up.
	 */
	public void onFabClicked(View v) {
		debug("Add position: " + currentPlace.getCoordinate());
		final EditText descView = new EditText(this);
		descView.setHint(R.string.dialog_savelocation_hint);
		CustomDialog.SimpleClickListener okListener = new CustomDialog.SimpleClickListener() {
			@Override
			public void onPositive(int which, View view) {
				String title = descView.getText().toString();
				currentPlace.setDescription(title);
				db.savePlace(currentPlace);
				debug("Added new item : " + currentPlace.getDescription());
				populateList();

					startService(new Intent(FirstActivity.this, BackupService.class));

			}
		};

		CustomDialog dialog = CustomDialog.createWithCustomView(this, 
				getString(R.string.dialog_savelocation_title), descView, android.R.string.ok, 0, 0, okListener);
		dialog.show(getFragmentManager(), "addTag");

	}

	/**
	 * The menu is rebuilt each time it is prepared, so the maps item's enabled state follows
	 * currentPlace's validity at that moment.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_first, menu);
		MenuItem menuItemOpenGoogleMaps = menu.findItem(R.id.action_googlemaps);
		if (!currentPlace.isValid()) {
			menuItemOpenGoogleMaps.setEnabled(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean performed = true;
		int id = item.getItemId();

		// The maps item always uses the live coordinates of currentPlace, not a saved row.
		if (id == R.id.action_googlemaps) {
			
			openGoogleMap(currentPlace.getLatitude(), currentPlace.getLongitude());
			
		} else {
			
			if (id == R.id.action_settings) {
				Intent preferencesIntent = new Intent(this, MyPreferenceActivity.class);
				startActivity(preferencesIntent);
			}
			
			if (id == R.id.action_gpsOptions) {
				// A failure to open the location settings is ignored, and the item still counts as
				// handled.
				try {
					launchGPSOptions();
				} catch (Exception e) {
				}
			
			} else if (id == R.id.action_reload) {
				// Reload first checks the network provider, possibly showing the settings prompt,
				// then forces GPS as the fallback provider.
				checkGPSStatus();
				reloadPosition(true);
			} else {
				// Share shows a chooser over the plain-text intent built by getShareIntent.
				if (id == R.id.action_share) {
					Intent shareIntent = getShareIntent(currentPlace);
		            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
				}
				// Every item other than maps, GPS options and reload returns the superclass
				// result, including settings and share after their activity has been started.
				performed = super.onOptionsItemSelected(item);
			}
		}

		return performed;

	}

	
	/**
	 * Moves the screen from waiting to showing the position, and fades the FAB back in so the
	 * place can be saved.
	 */
	private void showConfiguration() {
		debug("showConfiguration: " + currentPlace.getCoordinate());
		double latitude = currentPlace.getLatitude();
		double longitude = currentPlace.getLongitude();
		String strPosition = getString(R.string.unknown);
		// Either coordinate being exactly 0 shows the unknown string. For example, latitude 0.0
		// with longitude 12.5 shows unknown, while 41.9 and 12.5 show "41.9 / 12.5".
		if (latitude != 0 && longitude != 0) {
			strPosition = "" + latitude + " / " + longitude;
		}

		mPositionView.setVisibility(View.VISIBLE);
		mProgressBarPanel.setVisibility(View.GONE);
		mPositionView.setText(strPosition);

		mFABView.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
	    mFABView.startAnimation(animation);
	}


	
	/**
	 * Appends the coordinates as "latitude,longitude" to the maps query prefix using Java's
	 * default double formatting; for example, 41.9 and 12.5 give the query "41.9,12.5".
	 */
	private String getGoogleMapsLink(double latitude, double longitude) {
		StringBuffer builder = new StringBuffer();
		String latitudeText = "" + latitude;
		String longitudeText = "" + longitude;
		builder.append("http://maps.google.com/maps?q=");
		builder.append(latitudeText + "," + longitudeText);
		return builder.toString();
		
	}
	
	/**
	 * Starts an ACTION_VIEW intent on the maps link, to be handled by whichever app claims that
	 * URI. The list's click handler wraps this call in a try block.
	 */
	public void openGoogleMap(double latitude, double longitude){
		   Intent intent = new Intent(Intent.ACTION_VIEW);
		   intent.setData(Uri.parse(getGoogleMapsLink(latitude, longitude)));
		   startActivity(intent);
	}

	/**
	 * Each fix updates currentPlace, clears the previous fix's address, shows it and starts a new
	 * reverse-geocoding task. Updates stop once a task finishes, so usually only the first fix
	 * after reloadPosition is looked up.
	 */
	@Override
	public void onLocationChanged(Location location) {
		currentPlace.setLatitude(location.getLatitude());
		currentPlace.setLongitude(location.getLongitude());
		currentPlace.setAddress(null);
		mProgressBarPanel.setVisibility(View.GONE);
		mPositionView.setVisibility(View.VISIBLE);

		debug("onLocationChanged : " + currentPlace.getCoordinate());
		showConfiguration();
		GetAddressTask task = new GetAddressTask(this);
		task.execute(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.debug("onStatusChanged: %s - %d", provider, status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.debug("onProviderEnabled : %s", provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		debug("onProviderDisabled");
	}

	/**
	 * Only the network provider is checked. When it is off, a dialog offers the location settings;
	 * cancelling finishes the whole activity. Nothing happens while locationManager is still null.
	 */
	private void checkGPSStatus() {

		if (locationManager != null) {
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!isNetworkEnabled) {

				CustomDialog dialog = CustomDialog.create(this, getString(R.string.gpsOptionTitle), 
						getString(R.string.gpsOptionBody), android.R.string.ok, 0, android.R.string.cancel,
						new CustomDialog.ClickListener() {

					@Override
					public void onPositive(int which, View view) {
						launchGPSOptions();
					}

					@Override
					public void onNegative() {
						FirstActivity.this.finish();
					}

					@Override
					public void onNeutral() {
					}

				});

				dialog.show(getFragmentManager(), "gpsOption");
			}
		}
	}

	/**
	 * Opens the system location-source settings in a new task. Request code 0 is not handled by
	 * onActivityResult, so the new provider state is picked up by onResume when the user returns.
	 */
	private void launchGPSOptions() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, 0);
	}

	/**
	 * doInBackground runs the Geocoder off the UI thread and keeps the text in fields.
	 * onPostExecute, on the UI thread, applies that text to the views and to currentPlace. Only
	 * the first Location passed to execute is used.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, Boolean> {

		String addressText1 = null;
		String addressText2 = null;
		Context mContext;

		public GetAddressTask(Context context) {

			super();
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Location... params) {
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

			Location location = params[0];
			List<Address> addresses = null;
			debug("Retrieving address for location : " + location.getLatitude() + "," + location.getLongitude());

			try {
				// At most one address is requested. IOException and IllegalArgumentException both
				// end with false, which makes onPostExecute show the error strings.
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			} catch (IOException ioException) {
				debug("Exception retrieving address: " + ioException.getMessage());
				return false;
			} catch (IllegalArgumentException illegalArgumentException) {
				String errorString = "Illegal arguments " + Double.toString(location.getLatitude()) + " , "
						+ Double.toString(location.getLongitude()) + " passed to address service";
				debug("Exception retrieving address: " + errorString);
				return false;
			}

			Boolean retValue = false;

			// A null or empty result also returns false. addressText1 stays empty when the address
			// has no lines, because getMaxAddressLineIndex is then negative.
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				addressText1 = "";
				if (address.getMaxAddressLineIndex() >= 0) {
					addressText1 = address.getAddressLine(0);
				}

				// The second line is formatted as "locality, country", or the country alone
				// without a locality.
				addressText2 = address.getLocality() == null ? address.getCountryName()
						: String.format("%s, %s", address.getLocality(), address.getCountryName());
				retValue = true;
			}

			return retValue;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			debug("Found address: " + addressText1 + ", " + addressText2);
			if (success) {
				mAddressView1.setText(addressText1);
				mAddressView2.setText(addressText2);
				// save in currentPlace
				currentPlace.setAddress(addressText1 + ", " + addressText2);

			} else {
				mAddressView1.setText(R.string.address1_error);
				mAddressView2.setText(R.string.address2_error);
				currentPlace.setAddress(currentPlace.getCoordinate());
			}

			// Stops location updates once an address has been tried, so no further fixes arrive
			// until reloadPosition registers again.
			locationManager.removeUpdates(FirstActivity.this);

		}
	}

	private void debug(String msg) {
		Logger.debug(msg);
	}

	/**
	 * Both Drive connection callbacks only log; nothing else waits on the connection.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		debug("onConnected with googleDrive");
	    
	}


	@Override
	public void onConnectionSuspended(int cause) {
		debug("onConnectionSuspended with googleDrive");
	}

	/**
	 * When the failure has a resolution, its screen is started for a result handled in
	 * onActivityResult. Otherwise the Play services error dialog is shown with request code 0,
	 * which onActivityResult ignores.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		  // Called whenever the API client fails to connect.
		Logger.debug("onConnectionFailed :" + connectionResult);
		if (connectionResult.hasResolution()) {
			try {
			connectionResult.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
			}
			} else {
				int requestCode = 0;
				GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, requestCode).show();
			}
		}
			  
	/**
	 * Only the Drive resolution result is handled. Success connects the same client again; any
	 * other result turns Drive off until the next onResume reads the preference again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	        case RESOLVE_CONNECTION_REQUEST_CODE:
	            if (resultCode == RESULT_OK) {
	                mGoogleApiClient.connect();
	            } else {
	            	useGoogleDrive = false;
	    			Toast.makeText(this, "GoogleDrive integration not authorized", Toast.LENGTH_SHORT).show();
	            }
	            break;
	    }	
	}
	
	/**
	 * Installs a new adapter over db.getAllPlaces() on each call. The row resource id 0 is never
	 * used, because getView inflates listrow_first itself.
	 */
	private void populateList(){
		ListView listView = (ListView)findViewById(android.R.id.list);
		
		
		listView.setAdapter(new ArrayAdapter<MyPlaceBean>(this, 0, db.getAllPlaces()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(FirstActivity.this).inflate(R.layout.listrow_first, null);
				}
				ImageView view = (ImageView) convertView.findViewById(R.id.row_image);
				TextView row1 = (TextView) convertView.findViewById(R.id.row_title);
				TextView row2 = (TextView) convertView.findViewById(R.id.row_subtitle);
				MyPlaceBean item = getItem(position);
				row1.setText(item.getDescription());
				// The subtitle is the stored address, or "latitude/longitude" when the address is
				// null or empty.
				if (item.getAddress() != null && item.getAddress().length() != 0){
					row2.setText(item.getAddress());
				} else {
					row2.setText(item.getLatitude() + "/" + item.getLongitude());
				}
				
				// The tag carries the bean to the long-press handler, which reads it back from the
				// row view.
				convertView.setTag(item);
				return convertView;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			    // Taps look the bean up by adapter position, while long presses use the row tag
			    // instead.
			    final MyPlaceBean item = (MyPlaceBean) parent.getItemAtPosition(position); 
			    
			    	
				    double latitude = item.getLatitude();
				    double longitude = item.getLongitude();
				    try {
						openGoogleMap(latitude, longitude);
					} catch (Exception e) {
						debug("Error launching googleMap on location " + item.getDescription());
					}
			   }
			});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean retval = false;
				final String items[] = {
						getString(R.string.ctxmenu_delete),
						getString(R.string.ctxmenu_rename),
						getString(R.string.ctxmenu_openGoogleMaps),
						getString(R.string.ctxmenu_share)
				};
				// A row without a tag yields false, so the long press is not consumed.
				final MyPlaceBean item = (MyPlaceBean)view.getTag();
				if (item != null){
					CustomDialog dialog = CustomDialog.create(FirstActivity.this,
							item.getDescription(),
							items,
							new CustomDialog.SimpleClickListener() {
							
							@Override
							public void onPositive(int which, View view) {
								// The choice index follows the order of items: 0 delete, 1 rename,
								// 2 open maps, 3 share.
								if (which == 0){
									doDelete(item);
								} else if (which == 1){
									doRenamePlace(item);
								} else if (which == 3){
									 // Unlike the menu's share action, this one starts the send
									 // intent directly, without a chooser.
									 startActivity(getShareIntent(item));
								}
								
								else if (which == 2){
									openGoogleMap(item.getLatitude(), item.getLongitude());
								} else {
									Toast.makeText(getApplicationContext()," TO BE IMPLEMENTED", Toast.LENGTH_LONG).show();
								}
							}
					
		           
				});
				  
				dialog.show(getFragmentManager(), "optionDialog");
				retval = true;
				}
				return retval;
			}
		});
		
	}
	
	

	
	
	/**
	 * Asks for confirmation first. Only the positive button deletes the place, reloads the list
	 * and starts BackupService.
	 */
	private void doDelete(final MyPlaceBean item){
		CustomDialog dialog = new CustomDialog();
		dialog.setTitle(item.getDescription());
		dialog.setMessage("Do you want to remove this location ?");
		dialog.setCancelable(true);
		CustomDialog.SimpleClickListener okListener = new CustomDialog.SimpleClickListener() {
			@Override
			public void onPositive(int which, View view) {
				db.deletePlace(item);
				populateList();
				startService(new Intent(FirstActivity.this, BackupService.class));
			}
		  };
	   dialog.setPositiveClickListener(okListener);
	   dialog.show(getFragmentManager(), "removeItem");
	}
	
	/**
	 * Builds a plain-text send intent with the description as title and subject and the maps link
	 * for the place's coordinates as body.
	 */
	private Intent getShareIntent(MyPlaceBean item) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TITLE, item.getDescription());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getDescription());
		shareIntent.putExtra(Intent.EXTRA_TEXT, getGoogleMapsLink(item.getLatitude(), item.getLongitude()));
		shareIntent.setType("text/plain");
		return shareIntent;

	}
	
	/**
	 * The edit field is prefilled with the current description. Empty text only shows an error
	 * toast, and unchanged text does nothing.
	 */
	private void doRenamePlace(final MyPlaceBean item) {
		
		final EditText textView = new EditText(this);
	    textView.setHint(R.string.mainReplaceHint);
	    textView.setText(item.getDescription());
		CustomDialog dialog = CustomDialog.createWithCustomView(this, 
				getString(R.string.ctxmenu_rename), 
				textView, 
				android.R.string.ok, 0, 0, 
				new CustomDialog.ClickListener() {

					@Override
					public void onNeutral() {
					}
					
					@Override
					public void onPositive(int which, View view) {
		           String newDescription = textView.getText().toString();
		          
		            if (newDescription.length() == 0) {
		            	Toast.makeText(FirstActivity.this, getString(R.string.rename_error_title_empty), Toast.LENGTH_SHORT).show();
		            } else {
		            	if (!newDescription.equals(item.getDescription())) {
		            		// The record is deleted while the bean still carries its old
		            		// description, then saved again under the new one before the list and
		            		// backup are refreshed.
		            		db.deletePlace(item); 
		            		item.setDescription(newDescription);
		            		db.savePlace(item);
		    				populateList();
		    				startService(new Intent(FirstActivity.this, BackupService.class));
		    				Toast.makeText(FirstActivity.this,  getString(R.string.rename_message_ok), Toast.LENGTH_SHORT).show();
		            	}
		            } 
					}

					@Override
					public void onNegative() {
					}
			});
				

		dialog.show(getFragmentManager(), "renameDialog");
	}
	
	
}
