/*
 * Drives FirstActivity through Robolectric and checks its behaviour from the outside. Location
 * fixes go in through the shadow LocationManager, dialogs are fetched and pressed through
 * TestSupport, and places are written or read with a DatabaseHelper on the same application
 * context the activity uses. Each test builds a fresh activity. Database rows and shared
 * preferences the activity must see at creation are written before it is built. The test then
 * asserts on views, started intents, toasts and the stored places.
 */
package it.evrovex.myplaces;

import static it.evrovex.myplaces.TestSupport.press;
import static it.evrovex.myplaces.TestSupport.shownDialog;
import static it.evrovex.myplaces.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    /** A host Geocoder that knows one address for every position. */
    @Implements(Geocoder.class)
    public static class GeocoderWithAddress {
        /**
         * Returned unchanged for every query, whatever the coordinates or maxResults. The static
         * field is the only way into the shadow, so a test assigns it before starting the activity
         * that will ask.
         */
        static List<Address> answer;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is what locationFix feeds and what preferredProviderIsUsedByName
     * inspects for registered listeners.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    private FirstActivity start() {
        // setup() takes the activity through create, start and resume, so it is already in the
        // foreground and any start-up dialog is pending on the main looper.
        return Robolectric.buildActivity(FirstActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity activity) {
        // The activity's list uses the framework id android.R.id.list.
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private void save(String description, double latitude, double longitude, String address) {
        MyPlaceBean place = new MyPlaceBean(0, latitude, longitude, description, address);
        // A new helper writes the row straight away, so a test saves before start() when the
        // activity must list the place on creation.
        new DatabaseHelper(app).savePlace(place);
    }

    private void locationFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix only to listeners registered for the GPS provider.
        shadowOf(locationManager).simulateLocation(location);
    }

    /** The row's long-press choices: 0 delete, 1 rename, 2 maps, 3 share. */
    private AlertDialog longPress(FirstActivity activity, int position) {
        ListView list = list(activity);
        // The row view is built from the adapter, so the listener gets a real row whatever
        // children the list has created.
        View row = list.getAdapter().getView(position, null, list);
        // The position also serves as the id. The listener must return true, consuming the long
        // press, before the dialog it opened is fetched.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, position));
        return shownDialog();
    }

    private static String lastStartedService(Application app) {
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // Only the most recent start counts, so earlier services started in the same test do not
        // matter; with no started service the index becomes -1 and the call throws.
        return services.get(services.size() - 1).getComponent().getClassName();
    }

    // job 2
    @Test
    @Config(shadows = GeocoderWithAddress.class)
    public void locationFixShowsPositionFabAndAddressOfThePlace() {
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, "Via Roma 1");
        address.setLocality("Torino");
        address.setCountryName("Italia");
        GeocoderWithAddress.answer = Collections.singletonList(address);
        FirstActivity activity = start();
        // The save button stays hidden until the first fix arrives.
        assertEquals(View.GONE, activity.findViewById(R.id.mainFAB).getVisibility());

        locationFix(45.07, 7.68);
        // The address is filled in asynchronously, so the main looper is run until the first line
        // is no longer empty.
        waitFor(() -> text(activity, R.id.mainAddress1).length() > 0);

        assertEquals("45.07 / 7.68", text(activity, R.id.mainLatitudeLongitude));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainFAB).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mainProgressBarPanel).getVisibility());
        assertEquals("Via Roma 1", text(activity, R.id.mainAddress1));
        assertEquals("Torino, Italia", text(activity, R.id.mainAddress2));

        activity.findViewById(R.id.mainFAB).performClick();
        AlertDialog dialog = shownDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Office");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        MyPlaceBean saved = new DatabaseHelper(app).getAllPlaces().get(0);
        assertEquals("Via Roma 1, Torino, Italia", saved.getAddress());
        assertEquals(45.07, saved.getLatitude(), 0);

        // a place saved before the next fix's address arrives takes none of the previous one
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        shadowOf(activity).clickMenuItem(R.id.action_reload);
        locationFix(43.77, 11.25);
        activity.findViewById(R.id.mainFAB).performClick();
        dialog = shownDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Florence");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        saved = new DatabaseHelper(app).getAllPlaces().get(0);
        assertEquals("Florence", saved.getDescription());
        // The reload must have dropped the Turin address, because the Florence place is stored
        // with no address rather than the previous one.
        assertNull(saved.getAddress());
    }

    @Test
    public void withoutAnAddressTheErrorStringsShow() {
        FirstActivity activity = start();
        locationFix(45.07, 7.68);
        // Without GeocoderWithAddress no address is found, and both lines fall back to their error
        // strings.
        waitFor(() -> text(activity, R.id.mainAddress1).length() > 0);
        assertEquals(app.getString(R.string.address1_error), text(activity, R.id.mainAddress1));
        assertEquals(app.getString(R.string.address2_error), text(activity, R.id.mainAddress2));
    }

    @Test
    public void preferredProviderIsUsedByName() {
        // commit() writes synchronously, so the activity reads "network" when it is created. The
        // value matches the name of LocationManager.NETWORK_PROVIDER.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locationProvider", "network").commit();
        // The network provider must be enabled; when it is off, the activity offers the location
        // settings instead (see optionsMenuStartsWhatItNames).
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        FirstActivity activity = controller.get();
        // no updates while the activity is paused
        controller.pause();
        // Pausing must unregister every location listener, leaving none behind.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(41.9);
        location.setLongitude(12.5);
        // The fix comes only from the network provider, so it reaches the activity only if resume
        // registered for that provider by name.
        shadowOf(locationManager).simulateLocation(location);
        waitFor(() -> text(activity, R.id.mainLatitudeLongitude).equals("41.9 / 12.5"));
    }

    // job 3
    @Test
    public void fabSavesThePlaceUnderTheTypedDescription() {
        FirstActivity activity = start();
        // performClick fires even though the button is still hidden with no fix, so the save
        // dialog opens without a location.
        activity.findViewById(R.id.mainFAB).performClick();
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.dialog_savelocation_title), shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("Home");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        // The list refreshes right after the save, without rebuilding the activity.
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("Home", ((MyPlaceBean) list(activity).getAdapter().getItem(0)).getDescription());
        // Saving starts BackupService.
        assertEquals(BackupService.class.getName(), lastStartedService(app));
    }

    // job 4
    @Test
    public void savedPlacesAreListedWithAddressOrCoordinates() {
        save("Beach", 44.1, 9.8, "");
        // The first place has an empty address and the second has one, which covers both row
        // subtitle cases.
        save("Alps", 45.9, 6.9, "Courmayeur, Italia");
        FirstActivity activity = start();
        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Alps", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Courmayeur, Italia", ((TextView) first.findViewById(R.id.row_subtitle)).getText().toString());
        assertEquals("Beach", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        // With an empty address the subtitle shows latitude and longitude joined by "/" without
        // spaces, here "44.1/9.8". The header instead uses " / ".
        assertEquals("44.1/9.8", ((TextView) second.findViewById(R.id.row_subtitle)).getText().toString());
    }

    // job 5
    @Test
    public void tappingARowOpensTheMapsLinkOfThePlace() {
        save("Beach", 44.1, 9.8, "");
        FirstActivity activity = start();
        ListView list = list(activity);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The link puts latitude and longitude, comma-separated, into the q parameter.
        assertEquals("http://maps.google.com/maps?q=44.1,9.8", maps.getDataString());
    }

    // job 6
    @Test
    public void longPressDeletesOnlyAfterConfirmation() {
        save("Beach", 44.1, 9.8, "");
        FirstActivity activity = start();
        // Choice 0 (delete) only opens a confirmation dialog.
        shadowOf(longPress(activity, 0)).clickOnItem(0);
        AlertDialog confirm = shownDialog();
        // Nothing is removed until the confirmation is pressed.
        assertEquals(1, new DatabaseHelper(app).getAllPlaces().size());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, new DatabaseHelper(app).getAllPlaces().size());
        assertEquals(0, list(activity).getAdapter().getCount());
        // Deleting starts the backup service, as saving does.
        assertEquals(BackupService.class.getName(), lastStartedService(app));
    }

    @Test
    public void longPressRenamesButRefusesAnEmptyName() {
        save("Beach", 44.1, 9.8, "");
        FirstActivity activity = start();
        shadowOf(longPress(activity, 0)).clickOnItem(1);
        AlertDialog rename = shownDialog();
        ((EditText) shadowOf(rename).getView()).setText("");
        // An empty name is refused with a toast, and the stored description stays unchanged.
        press(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.rename_error_title_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Beach", new DatabaseHelper(app).getAllPlaces().get(0).getDescription());

        // The list menu is opened again for the second rename attempt.
        shadowOf(longPress(activity, 0)).clickOnItem(1);
        rename = shownDialog();
        ((EditText) shadowOf(rename).getView()).setText("Sea");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        List<MyPlaceBean> places = new DatabaseHelper(app).getAllPlaces();
        assertEquals(1, places.size());
        assertEquals("Sea", places.get(0).getDescription());
        assertEquals(app.getString(R.string.rename_message_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOpensMapsAndShares() {
        save("Beach", 44.1, 9.8, "");
        FirstActivity activity = start();
        shadowOf(longPress(activity, 0)).clickOnItem(2);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(longPress(activity, 0)).clickOnItem(3);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Beach", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the same maps link as a row tap, and the subject is the place's
        // description.
        assertEquals("http://maps.google.com/maps?q=44.1,9.8", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // job 7
    @Test
    public void optionsMenuStartsWhatItNames() {
        FirstActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        Menu menu = shadow.getOptionsMenu();
        // The maps item stays disabled until a fix gives it coordinates.
        assertFalse(menu.findItem(R.id.action_googlemaps).isEnabled());

        locationFix(45.07, 7.68);
        waitFor(() -> text(activity, R.id.mainAddress1).length() > 0);
        assertTrue(menu.findItem(R.id.action_googlemaps).isEnabled());

        shadow.clickMenuItem(R.id.action_googlemaps);
        // The link uses the coordinates of the current fix.
        assertEquals("http://maps.google.com/maps?q=45.07,7.68", shadow.getNextStartedActivity().getDataString());
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(MyPreferenceActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_gpsOptions);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
        shadow.clickMenuItem(R.id.action_share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share item wraps an ACTION_SEND intent in a chooser under EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        shadow.clickMenuItem(R.id.action_reload);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainProgressBarPanel).getVisibility());
        // Reloading shows the progress panel and hides the save button again until the next fix.
        assertEquals(View.GONE, activity.findViewById(R.id.mainFAB).getVisibility());
        // the network provider is off, so the reload offers the location settings
        assertEquals(app.getString(R.string.gpsOptionTitle), shadowOf(shownDialog()).getTitle().toString());
    }

    // job 8
    @Test
    public void locationOffPromptCancelFinishesAndOkOpensSettings() {
        // GPS is turned off before the activity is built, so the prompt is shown at start-up.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        FirstActivity activity = start();
        // With no provider on, the coordinates view is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.mainLatitudeLongitude).getVisibility());
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // OK opens the location settings and keeps the activity running.
        assertFalse(activity.isFinishing());

        // A second activity is needed because the first prompt has been used; GPS is still off, so
        // the prompt appears again.
        FirstActivity other = start();
        press(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
    }

    // job 9
    @Test
    public void googleDriveConnectsOnResumeAndDisconnectsOnPause() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useGoogleDrive", true).commit();
        // A Google-type account lets the client connect without a resolution.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        // Idling the main looper runs the connection callbacks and the start-up dialog; the dialog
        // itself is not checked.
        shownDialog();
        // The client is read from the private field by reflection, since the activity does not
        // expose it.
        GoogleApiClient client = ReflectionHelpers.getField(controller.get(), "mGoogleApiClient");
        assertTrue(client.isConnected());
        controller.pause();
        assertFalse(client.isConnected());
        controller.resume();
        shownDialog();
        // Resume reconnects the same client instance rather than building a new one.
        assertSame(client, ReflectionHelpers.getField(controller.get(), "mGoogleApiClient"));
        assertTrue(client.isConnected());
    }

    @Test
    public void googleDriveWithoutAccountGoesThroughTheResolution() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useGoogleDrive", true).commit();
        FirstActivity activity = start();
        shownDialog();
        // With no account, the failed connection starts the add-account screen for a result.
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.intent.getAction());

        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        // A cancelled resolution ends in a toast and no connection.
        assertEquals("GoogleDrive integration not authorized", ShadowToast.getTextOfLatestToast());

        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        // Once an account exists, an OK result triggers a new connection attempt, and this time it
        // succeeds.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        shownDialog();
        GoogleApiClient client = ReflectionHelpers.getField(activity, "mGoogleApiClient");
        assertTrue(client.isConnected());
    }
}
