package com.dorvatec;

import static it.evrovex.myplaces.TestSupport.press;
import static it.evrovex.myplaces.TestSupport.shownDialog;
import static it.evrovex.myplaces.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.MarketHelper;
import com.dorvatec.util.NetworkHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 21-26: the library's helpers, for the app that embeds it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    // job 21
    @Test
    public void installationIdIsKeptAndDevelopModeMustBeSetBeforeInit() {
        String id = DorvaTec.getInstallationId();
        assertEquals(id, DorvaTec.getInstallationId());
        assertEquals(id, app.getSharedPreferences("dorvaTec", Context.MODE_PRIVATE).getString("installationId", null));
        assertThrows(IllegalStateException.class, () -> DorvaTec.setDevelopMode(true));
        assertFalse(DorvaTec.isDevelopMode());
        assertTrue(DorvaTec.isInitialized());
        assertEquals("YOUR_DORVATEC_APP_KEY", DorvaTec.getApplicationKey());
    }

    // job 22
    @Test
    public void loggerKeepsTheLatestMessagesNewestFirstWithoutTraceOrLowerLevels() {
        try {
            Logger.setLevel(Logger.LoggerLevel.TRACE);
            Logger.trace("trace message");
            Logger.debug("debug %d", 1);
            Logger.setLevel(Logger.LoggerLevel.WARN);
            Logger.info("info message");
            Logger.error("error message");
            String latest = Logger.getLatestMessages();
            assertTrue(latest.indexOf("[ERROR] - error message") < latest.indexOf("[DEBUG] - debug 1"));
            assertFalse(latest.contains("trace message"));
            assertFalse(latest.contains("info message"));

            Logger.setQueueSize(2);
            for (int i = 0; i < 60; i++) {
                Logger.warn("message %d.", i);
            }
            latest = Logger.getLatestMessages();
            assertTrue(latest.contains("message 59.") && latest.contains("message 58."));
            assertFalse(latest.contains("message 57."));
        } finally {
            Logger.setQueueSize(50);
            Logger.setLevel(Logger.LoggerLevel.INFO);
        }
    }

    // job 23
    @Test
    public void incidentCustomDataInItsFourForms() {
        Incident incident = new Incident();
        incident.addCustomData("text", "value");
        Bundle bundle = new Bundle();
        bundle.putString("fruitName", "melon");
        incident.addCustomData("bundle", bundle);
        incident.addCustomData("map", Collections.singletonMap("fruitPrice", "10"));
        incident.addCustomData("map", new HashMap<String, String>());
        SharedPreferences pref = app.getSharedPreferences("custom", Context.MODE_PRIVATE);
        pref.edit().putInt("count", 3).commit();
        incident.addCustomData("pref", pref);

        assertEquals("value", incident.getCustomData("text"));
        assertEquals("fruitName=melon", incident.getCustomData("bundle"));
        assertEquals("fruitPrice=10", incident.getCustomData("map"));
        assertEquals("count=3", incident.getCustomData("pref"));
        assertEquals("value", incident.getIncidentData("__ABT_CUSTOM_DATA_text"));
        assertNull(incident.getCustomData("missing"));
    }

    // job 24
    @Test
    public void rateDialogWaitsForLaunchesAndDaysAndNeverReturnsAfterNoThanks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.rateApplication(activity, 1, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ActivityHelper.rateApplication(activity, 0, 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ActivityHelper.rateApplication(activity, 0, 3);
        AlertDialog dialog = shownDialog();
        assertEquals("Rate Application", shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);

        ActivityHelper.rateApplication(activity, 0, 3);
        assertSame(dialog, shownDialog());
    }

    @Test
    public void rateNowOpensTheStorePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.rateApplication(activity, 0, 1);
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=it.evrovex.myplaces", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void showDialogShowsOnlyTheButtonsWithLabelAndListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicked = new ArrayList<Integer>();
        ActivityHelper.showDialog(activity, 0, "Title", "Message", "Go", null, "Later", (d, which) -> clicked.add(which), "No", null);
        AlertDialog dialog = shownDialog();
        assertEquals(activity.getString(android.R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Collections.singletonList(AlertDialog.BUTTON_NEUTRAL), clicked);
    }

    @Test
    public void sendAsyncMessageDeliversToTheHandler() {
        final List<Message> received = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        };
        ActivityHelper.sendAsyncMessage(handler, 5, "payload", 202, 9);
        ActivityHelper.sendAsyncMessage(null, 6, "lost", 400, 0);
        waitFor(() -> received.size() == 1);
        assertEquals(5, received.get(0).what);
        assertEquals(202, received.get(0).arg1);
        assertEquals(9, received.get(0).arg2);
        assertEquals("payload", received.get(0).obj);
    }

    @Test
    public void permissionIsAvailableOnlyWhenDeclared() {
        assertTrue(ActivityHelper.isPermissionAvailable(app, "INTERNET"));
        assertTrue(ActivityHelper.isPermissionAvailable(app, "android.permission.ACCESS_FINE_LOCATION"));
        assertFalse(ActivityHelper.isPermissionAvailable(app, "CAMERA"));
        assertTrue(ActivityHelper.getTotalInternalMemorySize() >= ActivityHelper.getAvailableInternalMemorySize());
        assertEquals("1.0", ActivityHelper.getApplicationInfo(app).versionName);
    }

    // job 25
    @Test
    public void networkHelperReadsAndPostsAndReportsErrorStatusAsNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean found = !exchange.getRequestURI().getPath().equals("/missing");
            byte[] answer = (exchange.getRequestMethod() + " " + new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("GET ", NetworkHelper.getUrlAsText(base + "/page"));
            assertNull(NetworkHelper.getUrlAsText(base + "/missing"));
            assertArrayEquals("GET ".getBytes(StandardCharsets.UTF_8), NetworkHelper.getUrlAsBinary(base + "/data"));
            assertNull(NetworkHelper.getUrlAsBinary(base + "/missing"));
            assertEquals("POST name=a+b", NetworkHelper.postURL(new URL(base + "/form"), Collections.singletonMap("name", "a b")));
            assertNull(NetworkHelper.postURL(new URL(base + "/missing"), null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void networkConnectionFollowsTheActiveNetwork() {
        assertTrue(NetworkHelper.isNetworkConnected(app));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkHelper.isNetworkConnected(app));
    }

    // job 26
    @Test
    public void marketLinksNameThePackage() {
        assertEquals("market://details?id=it.evrovex.myplaces", MarketHelper.getGoogleMarketURI(app).toString());
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=it.evrovex.myplaces", MarketHelper.getAmazonMarketURI(app).toString());
    }
}
