package com.dorvatec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvatec.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Class to assist with network connection, connecting, downloading and uploading data.
 * 
 */
public class NetworkHelper {

    /**
     * Checks if the device is connected to the network (WiFi or Mobile ISP).
     */
    public static boolean isNetworkConnected(Context mContext) {
        boolean isOnLine = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network getActiveNetworkInfo returns null, which throws here and is
            // caught, giving false.
            isOnLine = cm.getActiveNetworkInfo().isConnected();
        } catch (Exception ex) {
            Logger.warn("NetworkHelper.isNetworkConneceted() - Exception: %s", ex.getMessage());
        }
        return isOnLine;
    }

    /**
     * Checks if the device is connected (or connecting) in WiFi mode.
     * 
     * @return true if it is connected in WiFi mode; otherwise false.
     */
    public static boolean isWiFiConnected(Context mContext) {
        boolean isWiFiConnected = false;
        try {
            ConnectivityManager cnnm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A device without WiFi may return null here; the exception is caught and false is
            // returned.
            NetworkInfo info = cnnm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifi = info.getState();
            // CONNECTING counts as connected, so traffic may still fail right after a true result.
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
                isWiFiConnected = true;
        } catch (Exception ex) {
            Logger.warn("NetworkHelper.isWiFiConnected() - Exception: %s", ex.getMessage());
        }
        return isWiFiConnected;
    }

    /**
     * Get a text URL.
     * 
     * @param url Remote url location.
     * @return Data from remote location in text format.
     * @throws Exception
     */
    public static String getUrlAsText(String url) throws Exception {
        String htmlBody = null;
        HttpClient client = new DefaultHttpClient();
        HttpGet getHttp = new HttpGet(url);
        HttpResponse response = client.execute(getHttp);
        int returnCode = response.getStatusLine().getStatusCode();
        // The body is always read so the connection is consumed, then dropped if the status is not
        // 200.
        htmlBody = EntityUtils.toString(response.getEntity());
        // Only exactly 200 counts as success; other 2xx codes also return null.
        if (returnCode != 200) {
            Logger.error("NetworkHelper.getUrl() - Network error reading URL: %s", url);
            Logger.error("NetworkHelper.getUrl() - Network error: HttpStatusCode : %s", response.getStatusLine().getStatusCode());
            htmlBody = null;
        }
        return htmlBody;
    }

    /**
     * Get a binary URL.
     * 
     * @param url Remote url location.
     * @return Data from remote location.
     * @throws Exception
     */
    public static byte[] getUrlAsBinary(String url) throws Exception {
        byte[] result;
        HttpClient client = new DefaultHttpClient();
        // prepare a request object
        HttpGet getHttp = new HttpGet(url);
        // execute the request
        HttpResponse response = client.execute(getHttp);
        int returnCode = response.getStatusLine().getStatusCode();
        // Read before the status check for the same reason as the text variant; non-200 yields
        // null.
        result = EntityUtils.toByteArray(response.getEntity());
        // check for a failure
        if (returnCode != 200) {
            Logger.error("NetworkHelper.getBinaryData() - Network error reading URL %s", url);
            Logger.error("NetworkHelper.getBinaryData() - Network error: HttpStatusCode : %s", response.getStatusLine().getStatusCode());
            result = null;
        }
        return result;
    }

    /**
     * Method that sends data as POST method to a URL.
     * 
     * @return The response body, or null on failure.
     */
    public static String postURL(URL url, Map<String, String> data) {
        // Create a new HttpClient and Post Header
        String responseBody = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url.toString());
        // A null map is treated as empty, so the POST is sent with no form body.
        if (data == null)
            data = new HashMap<String, String>();
        try {
            // add the extra form field values
            if ((data != null) && (data.size() > 0)) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(data.size());
                for (Map.Entry<String, String> e : data.entrySet()) {
                    String key = e.getKey();
                    String value = e.getValue();
                    nameValuePairs.add(new BasicNameValuePair(key, value));
                }
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            }
            // execute and handle the response
            HttpResponse response = httpclient.execute(httppost);
            // A non-200 reply returns null; its body is consumed so the connection is released.
            if (response.getStatusLine().getStatusCode() != 200) {
                Logger.error("NetworkHelper.postURL() - Network error reading URL: " + url.toString());
                Logger.error("NetworkHelper.postURL() - Network error: HttpStatusCode : " + response.getStatusLine().getStatusCode());
                EntityUtils.consume(response.getEntity());
            } else {
                responseBody = EntityUtils.toString(response.getEntity());
            }
        } catch (IOException e) {
            Logger.trace("NetworkHelper.postUrl() - Error sending data: " + e.getMessage());
        }
        return responseBody;
    }
}
