package com.dorvatec;

import static it.evrovex.myplaces.TestSupport.press;
import static it.evrovex.myplaces.TestSupport.shownDialog;
import static it.evrovex.myplaces.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.dorvatec.util.ActivityHelper;

import it.evrovex.myplaces.TestMyPlacesApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's public calls against the DorvaTec server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DorvaTecServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences dorvaTec = app.getSharedPreferences("dorvaTec", Context.MODE_PRIVATE);

    /** What the server stored under folder with the given field value, or null. */
    private static Properties received(String folder, String key, String value) throws Exception {
        File[] files = new File(TestMyPlacesApplication.serverData, folder).listFiles();
        for (File file : files == null ? new File[0] : files) {
            Properties record = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                record.load(in);
            }
            if (value.equals(record.getProperty(key))) {
                return record;
            }
        }
        return null;
    }

    private void runIncidentService() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent intent = started.get(started.size() - 1);
        assertEquals(DorvaTecService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(DorvaTecService.class, intent).create().startCommand(0, 1);
    }

    // jobs 13, 18, 20
    @Test
    public void initPostsTheInstallationAndTheServerStateGivesVersionsAndProperties() throws Exception {
        waitFor(() -> "2".equals(dorvaTec.getString("appVersionCode", null)));
        assertNotNull(received("installations", "__ABT_CORE_installationId", DorvaTec.getInstallationId()));
        assertEquals(1, DorvaTec.getCurrentAppVersionCode());
        assertEquals(2, DorvaTec.getServerAppVersionCode());
        assertTrue(DorvaTec.checkNewVersion());
        assertTrue(ActivityHelper.checkNewVersion(app));
        assertEquals("myPlaces.json", DorvaTec.getAppCustomProperties().get("backupFileName"));

        // a frequency that the server sent, 1 hour, is followed
        DorvaTecHelper.saveApplicationStateInfo(app, "{\"updateConfigFrequence\":\"1\"}");
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600000;
        dorvaTec.edit().putString("_lastDownload", "" + twoHoursAgo).commit();
        DorvaTecHelper.retrieveAppInfoAsync(app);
        waitFor(() -> Long.parseLong(dorvaTec.getString("_lastDownload", null)) > twoHoursAgo);

        // an icon that is not a bitmap is uploaded too
        File icon = new File(new File(TestMyPlacesApplication.serverData, "icons"), DorvaTec.getApplicationKey() + ".png");
        icon.delete();
        GradientDrawable layer = new GradientDrawable();
        layer.setColor(Color.BLUE);
        layer.setSize(108, 108);
        shadowOf(app.getPackageManager()).addDrawableResolution(app.getPackageName(), app.getApplicationInfo().icon,
                new AdaptiveIconDrawable(layer, layer));
        DorvaTecHelper.sendAppIcon(app);
        assertTrue(icon.exists());
    }

    // job 13: the base incident
    @Test
    public void baseIncidentCarriesTheDeviceIdAndDisplays() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
        DorvaTec.init(app, DorvaTec.getApplicationKey());
        assertTrue(DorvaTec.mIncidentBase.getIncidentData("DEVICE_INFO").contains("deviceUUID=device-42"));
        String displays = DorvaTec.mIncidentBase.getIncidentData("DISPLAY_INFO");
        assertTrue(displays, displays.contains("display0.width=" + app.getResources().getDisplayMetrics().widthPixels));
    }

    // jobs 15, 16
    @Test
    public void savedIncidentsAreSentAndDeletedAndAnUnknownAppsIncidentIsDropped() throws Exception {
        // two incidents registered before DorvaTecService has ever run
        DorvaTec.registerIncident(new IllegalStateException("handled failure"), "user note", Collections.singletonMap("screen", "settings"));
        DorvaTec.registerIncident(new IllegalStateException("second failure"), "other note", Collections.singletonMap("placeCount", "3"));
        File folder = new File(app.getFilesDir(), "DorvaTec");

        HashMap<String, String> wear = new HashMap<String, String>();
        wear.put("__ABT_CORE_appKey", DorvaTec.getApplicationKey());
        wear.put("__ABT_CORE_exceptionMessage", "failure on the watch");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, "1-wear.incident")))) {
            out.writeObject(wear);
        }
        Incident unknown = new Incident();
        unknown.addIncidentData("__ABT_CORE_appKey", "UNKNOWN_APP");
        unknown.addIncidentData("__ABT_CORE_exceptionMessage", "failure of an unknown app");
        Files.write(new File(folder, "2.incident").toPath(), DorvaTecHelper.convertIncidentToText(unknown).getBytes(StandardCharsets.UTF_8));

        runIncidentService();
        waitFor(() -> folder.list().length == 0);

        Properties handled = received("incidents", "__ABT_CORE_exceptionMessage", "handled failure");
        assertEquals("settings", handled.getProperty("__ABT_CUSTOM_DATA_screen"));
        assertEquals("user note", handled.getProperty("__ABT_CORE_userNote"));
        assertEquals(IllegalStateException.class.getName(), handled.getProperty("__ABT_CORE_exceptionType"));
        assertNull(handled.getProperty("__ABT_CUSTOM_DATA_placeCount"));
        Properties second = received("incidents", "__ABT_CORE_exceptionMessage", "second failure");
        assertEquals("3", second.getProperty("__ABT_CUSTOM_DATA_placeCount"));
        assertEquals("other note", second.getProperty("__ABT_CORE_userNote"));
        assertNull(second.getProperty("__ABT_CUSTOM_DATA_screen"));
        assertNotNull(received("incidents", "__ABT_CORE_exceptionMessage", "failure on the watch"));
        assertNull(received("incidents", "__ABT_CORE_exceptionMessage", "failure of an unknown app"));
    }

    // job 14
    @Test
    public void uncaughtExceptionReachesTheServerWithTheListenersDataUnlessExpired() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalArgumentException("crash on a worker");
        });
        worker.start();
        worker.join();
        Properties crash = received("incidents", "__ABT_CORE_exceptionMessage", "crash on a worker");
        assertEquals("true", crash.getProperty("__ABT_CUSTOM_DATA_isGPSEnabled"));
        assertEquals("false", crash.getProperty("__ABT_CUSTOM_DATA_isNetworkEnabled"));
        assertTrue(crash.getProperty("__ABT_CORE_exceptionStackTrace").contains("IllegalArgumentException"));

        dorvaTec.edit().putString("appStatusCode", "EXPIRED").commit();
        worker = new Thread(() -> {
            throw new IllegalArgumentException("crash while expired");
        });
        worker.start();
        worker.join();
        assertNull(received("incidents", "__ABT_CORE_exceptionMessage", "crash while expired"));
    }

    // job 17
    @Test
    public void feedbackAnswers202WithTheServerStateAnd400WithoutNetwork() throws Exception {
        final List<Message> answers = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(Message.obtain(msg));
            }
        };
        DorvaTec.sendUserFeedback(app, "user@example.com", "Nice app", 7, handler);
        waitFor(() -> answers.size() == 1);
        assertEquals(7, answers.get(0).what);
        assertEquals(DorvaTec.FEEDBACK_RESULT_OK, answers.get(0).arg1);
        assertTrue(answers.get(0).obj.toString().contains("\"appVersionCode\":\"2\""));
        assertEquals("user@example.com", received("feedback", "feedbackMsg", "Nice app").getProperty("email"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DorvaTec.sendUserFeedback(app, null, "Offline", 8, handler);
        waitFor(() -> answers.size() == 2);
        assertEquals(DorvaTec.FEEDBACK_RESULT_ERROR, answers.get(1).arg1);
    }

    // job 19
    @Test
    public void agreementDialogStoresTheAnswerAndAsksOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DorvaTec.showDorvaTecAgreementDialog(activity, false);
        AlertDialog dialog = shownDialog();
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("false", dorvaTec.getString("AcceptedAgreement", null));

        DorvaTec.showDorvaTecAgreementDialog(activity, false);
        assertSame(dialog, shownDialog());

        DorvaTec.showDorvaTecAgreementDialog(activity, true);
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("true", dorvaTec.getString("AcceptedAgreement", null));
    }
}
