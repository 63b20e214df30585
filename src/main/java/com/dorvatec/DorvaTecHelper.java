/*
 * Builds the common device and app data attached to incidents, and syncs app configuration with
 * the remote server. createIncidentBase gathers package, device, display, system-setting and
 * build.prop data into an Incident and stores it in DorvaTec.mIncidentBase. getMandatoryParams and
 * the installation report later read that object, so it has to be built first.
 * retrieveAppInfoAsync runs on its own thread: it sends the installation report once, downloads
 * configuration when due and uploads the app icon, with saveApplicationStateInfo writing each
 * server reply into SharedPreferences. Incidents are stored as JSON text through
 * convertIncidentToText and convertIncidentFromText.
 */
package com.dorvatec;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.dorvatec.security.SecurityHelper;
import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.DiskHelper;
import com.dorvatec.util.DisplayAnalizer;
import com.dorvatec.util.NetworkHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class DorvaTecHelper implements DorvaTecConst {

    /**
     * Returns null, storing nothing, when the package info cannot be read. Otherwise it also sets
     * DorvaTec.mAppVersionCode and DorvaTec.mIncidentBase as side effects, and other methods of
     * this class depend on those.
     */
    static Incident createIncidentBase(Context mContext) {
        Incident baseIncident = new Incident();
        PackageInfo packageInfo = null;
        try {
            // A ComponentName built from this class yields the context's package name, so the info
            // read is that of the host app.
            ComponentName comp = new ComponentName(mContext, DorvaTecHelper.class);
            packageInfo = mContext.getPackageManager().getPackageInfo(comp.getPackageName(), 0);

        } catch (Exception e) {
            Logger.error("Error retrieving application info: %s", e.getMessage());
        }
        if (packageInfo == null) {
            return null;
        }
        DorvaTec.mAppVersionCode = packageInfo.versionCode;
        String appVersionName = packageInfo.versionName;
        baseIncident.addIncidentData(__ABT_appKey, DorvaTec.mAppKey);
        baseIncident.addIncidentData(__ABT_appVersion, appVersionName);
        baseIncident.addIncidentData(__ABT_appBuildVersion, "" + packageInfo.versionCode);
        baseIncident.addIncidentData(__ABT_deviceBrand, Build.BRAND);
        baseIncident.addIncidentData(__ABT_deviceModel, Build.MODEL);
        baseIncident.addIncidentData(__ABT_deviceType, "ANDROID");
        baseIncident.addIncidentData(__ABT_deviceVersion, Build.VERSION.RELEASE);
        baseIncident.addIncidentData(__ABT_devMode, "" + DorvaTec.mDevelopMode);
        baseIncident.addIncidentData(__ABT_language, "" + Locale.getDefault().getLanguage());
        baseIncident.addIncidentData(__ABT_dorvaTecVersion,
        						     DORVATEC_VERSION);
        // The start time stamp is taken when the base is built, not when a later incident happens.
        StringBuilder deviceInfo = new StringBuilder();
        String applicationInfo = "packageName="+packageInfo.packageName+
	        					 "\n" +  		
	        					 "applicationVersionCode="+packageInfo.versionCode+
	        					 "\n" +  		
	        					 "applicationVersionName="+packageInfo.versionName+
	        					 "\n" +  		
	        					 "applicationStartTimeStamp="+(new Date()).toString();
        baseIncident.addIncidentData("APPLICATION_INFO", applicationInfo);
        deviceInfo.append("androidVersion="+Build.VERSION.RELEASE);
        deviceInfo.append("\n");
        deviceInfo.append("deviceRooted="+ActivityHelper.isDeviceRooted());
        deviceInfo.append("\n");
        deviceInfo.append("deviceBrand="+Build.BRAND);
        deviceInfo.append("\n");
        deviceInfo.append("deviceModel="+Build.MODEL);
        deviceInfo.append("\n");
        deviceInfo.append("deviceUUID="+SecurityHelper.getUniqueDeviceId(mContext));
        baseIncident.addIncidentData("DEVICE_INFO", deviceInfo.toString());
        // The empty prefix leaves ENVIRONMENT lines as plain NAME=value, while VERSION lines read
        // as VERSION.NAME=value.
        baseIncident.addIncidentData("ENVIRONMENT",extractConstants(Environment.class,""));
        baseIncident.addIncidentData("VERSION",extractConstants(Build.VERSION.class,"VERSION"));
        baseIncident.addIncidentData("DISPLAY_INFO",DisplayAnalizer.collectDisplays(mContext));
    	baseIncident.addIncidentData("System settings",getSystemSettings(mContext));
    	try{
    		// Try access build.prop settings. Not allowed on  all devices  
        	String buildPropSettings = DiskHelper.loadTextFile(new FileInputStream("/system/build.prop"));
        	baseIncident.addIncidentData("build.prop",buildPropSettings);
    	}catch (Exception e) {
    		// Cannot read /system/build file
		}
        // The base is published before the installation id is added. Since both names refer to the
        // same object, the id also ends up in the returned incident.
        DorvaTec.mIncidentBase = baseIncident;
		String installationId = DorvaTec.getInstallationId();
        if (installationId!=null){
            DorvaTec.mIncidentBase.addIncidentData(__ABT_installationId, installationId);
        }

        return baseIncident;
    }

    
    /**
     * Common request fields for the server calls. The installation id is put even when it is null,
     * and the app version is read from DorvaTec.mIncidentBase, so createIncidentBase must have
     * succeeded first.
     */
    static Map<String, String> getMandatoryParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(__ABT_appKey, DorvaTec.mAppKey);
        params.put(__ABT_installationId, DorvaTec.getInstallationId());
        params.put(__ABT_deviceBrand, Build.BRAND);
        params.put(__ABT_deviceModel, Build.MODEL);
        params.put(__ABT_deviceVersion, Build.VERSION.RELEASE);
        params.put(__ABT_devMode, "" + DorvaTec.mDevelopMode);
        // The "" + prefix turns a missing version into the text null rather than a null map value.
        params.put(__ABT_appVersion, "" + DorvaTec.mIncidentBase.getIncidentData(__ABT_appVersion));
        params.put(__ABT_deviceType, "ANDROID");
        params.put(__ABT_language, "" + Locale.getDefault().getLanguage());
        params.put(__ABT_dorvaTecVersion,DORVATEC_VERSION);
        return params;
    }
       
    // ======================================================================================= //
    // ====================================== Server Url ====================================== //
    // ======================================================================================= //

	static String getDorvaTecRemoteUrl(Context ctx){
		  // Precedence is the local-server flag, then an ABTServerUrl saved in preferences, then
		  // the built-in DORVATEC_SERVER_URL. With a null context only the flag and the built-in
		  // value are considered.
		  String GENYMOTION_DORVATEC_REMOTE_HOST ="http://192.168.56.1:8080/dorvatec";
		  String DORVATEC_REMOTE_HOST = DORVATEC_SERVER_URL;
		  if (ctx != null){
				SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
				String remoteUrl = settings.getString("ABTServerUrl", null);
				if (remoteUrl != null)
					DORVATEC_REMOTE_HOST = remoteUrl;
		  }
		  if(DorvaTec.mUseLocalServerUrl)
			  DORVATEC_REMOTE_HOST = GENYMOTION_DORVATEC_REMOTE_HOST;
		  return DORVATEC_REMOTE_HOST;
	}

	/**
	 * This class only ever sets the flag to true, so once called the local host is used for every
	 * later URL in the process.
	 */
	public static void setUseLocalServerUrl() {
		DorvaTec.mUseLocalServerUrl = true;
	}
		  
    // ======================================================================================= //
	// ====================================== Incident Base =================================== //
    // ======================================================================================= //

	static String convertIncidentToText(Incident incident){
		// Wraps the flat incident map under one incidentData key, e.g. {"incidentData":{"k":"v"}},
		// which is the shape convertIncidentFromText expects. A failing put skips only that entry.
		JSONObject json = new JSONObject();
        JSONObject incidentData = new JSONObject();        
		Map<String, String> dataMapping = incident.incidentData;
		Set<Map.Entry<String, String>> entrySet = dataMapping.entrySet();
		for (Map.Entry<String, String> entry : entrySet) {
			String key = entry.getKey();
			String val = entry.getValue();
		    try {
		        incidentData.put(key, val);
		    } catch (Exception e) {}
		}
		
		try {
			json.put("incidentData", incidentData);
		} catch (Exception e) {}		
		return json.toString();
	}
	
	
	/**
	 * Reverse of convertIncidentToText. Returns null, after a trace log, when the text is not JSON
	 * or lacks an incidentData object.
	 */
	public static Incident  convertIncidentFromText(String text){
		try {
			JSONObject json = new JSONObject(text);
	        JSONObject incidentData = json.getJSONObject("incidentData");
			Incident incident = new Incident();
			Iterator<?> it = incidentData.keys();
			while( it.hasNext() ){
				 String key = (String)it.next();
				 String val = incidentData.getString(key);
				 incident.addIncidentData(key, val );
			}
			return incident;
		} catch (Exception e) {
			Logger.trace("Error recreating incident data: %s",e.getMessage());
		}
		return null;
	}	
	
	/**
	 * Syncs with the server off the calling thread in up to three steps: the one-time installation
	 * report, a configuration download when due, and an icon upload if none is recorded. A
	 * successful installation report ends the run early, because its reply has already been saved
	 * as configuration.
	 */
	static void retrieveAppInfoAsync(final Context ctx) {
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Check if Installation Data has already been sent
				SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
				boolean sentInstallationData = pref.getBoolean(PREF_SEND_INSTALLATION_DATA,false);
				if (!sentInstallationData){
					// Missing installation report
			        Map<String, String> params = DorvaTecHelper.getMandatoryParams();
			        // appVersionCode comes from the cached incident base, so createIncidentBase
			        // must have run before this thread does.
			        params.put("appVersionCode", DorvaTec.mIncidentBase.getIncidentData(__ABT_appBuildVersion));
			        String url = DorvaTecHelper.getDorvaTecRemoteUrl(ctx) +"/ewaf/ajax/saveInstallationData"; 
					try{
				        String json = NetworkHelper.postURL(new URL(url), params);
				        // The sent flag is set only after a non-null reply that does not start
				        // with ERROR. On failure the run falls through to the normal download
				        // step, and the report is tried again on the next call.
				        if (json!=null && !json.startsWith("ERROR")){
							Editor edit = pref.edit();
							edit.putBoolean(PREF_SEND_INSTALLATION_DATA,true);
							edit.commit();
				        	DorvaTecHelper.saveApplicationStateInfo(ctx, json);
				        	return;
				        }
					}catch (Exception e) {
					}
				}		
				
                
                long lastDownload = 0;
                long nowMillis = System.currentTimeMillis();
                try{
                    // A missing _lastDownload defaults to now, so on that pass the interval check
                    // below does not trigger. saveApplicationStateInfo writes this value after
                    // each accepted reply.
                    lastDownload = Long.parseLong(pref.getString("_lastDownload",""+nowMillis));
                    Logger.trace("Last configuration dowloaded at "+new Date(lastDownload).toString());
                }catch ( Exception e){
                }
                int frequenceHours = 12;
                try{
                    // saveApplicationStateInfo stores every reply value as a string
                    frequenceHours = Integer.parseInt(pref.getString(PREF_updateConfigFrequence, "12"));
                }catch (Exception e) {
                }
                boolean updateInfo = false;
                // Example: with the default 12 hours the threshold is 12 × 3,600,000 = 43,200,000
                // ms, so a download 13 hours ago is due and one 11 hours ago is not. The int hours
                // times the long constant is computed in long.
                long HOURS_MILLS = 60*60*1000;
                if (lastDownload <= nowMillis - frequenceHours * HOURS_MILLS)
                	updateInfo = true;
                
                String appStatusCode = pref.getString("appStatusCode", null);
                // A disabled or expired status suppresses the download, but the develop-mode check
                // comes after it and forces a download anyway.
                if ("DISABLED".equals(appStatusCode) || "EXPIRED".equals(appStatusCode)){
                	updateInfo = false;
    				Logger.trace("Invalid appStatusCode : current status is "+appStatusCode);
                }
                
                if (DorvaTec.mDevelopMode)
                	updateInfo = true;
                
                if(updateInfo){
            		Logger.trace("Downloading appInfo ...");
	        		String url = DorvaTecHelper.getDorvaTecRemoteUrl(ctx) +	"/ewaf/ajax/getAppConfigInfo";
	        		Map<String, String> params = getMandatoryParams();
	        		try{
	        			String content = NetworkHelper.postURL(new URL(url), params);
	        			// The reply is passed on even if it is error text;
	        			// saveApplicationStateInfo rejects such replies and returns null.
	        			saveApplicationStateInfo(ctx, content);
	        		}catch (Exception e) {
	        			Logger.trace("Error loading applicationInfo: "+e.getMessage());
					}
                }
                
                // hasIcon can also arrive from a server reply via saveApplicationStateInfo. Here
                // it becomes true only when sendAppIcon returns without throwing, which includes
                // develop mode, where sendAppIcon returns at once.
                String hasIcon = pref.getString("hasIcon", "false");
                if ("false".equalsIgnoreCase(hasIcon)){
                	try{
	                	sendAppIcon(ctx);
	                    pref.edit().putString("hasIcon","true").commit();
                	}catch (Exception e) {
            			Logger.trace("Exception sending icon: "+e.getMessage());
					}
                }
			}
		});
		th.setName("DorvaTec-retrieveAppInfo");
		th.start();
	}


	/**
	 * Parses a server reply into preferences and returns the general entries. It returns null when
	 * the reply is null, starts with ERROR (quoted or not) or is not a JSON object. Keys with the
	 * custom-properties prefix lose that prefix and go to a separate preferences file; all other
	 * keys, plus a fresh _lastDownload time stamp, go to the main one.
	 */
	protected static Map<String, String> saveApplicationStateInfo(Context ctx, String jsonResult) {
         Map<String,String> appInfo = new HashMap<String, String>();
         Map<String,String> appCustomProperties = new HashMap<String, String>();
         // The prefix is 24 characters long, so a key __APP_CUSTOM_PROPERTIES_theme is stored as
         // theme.
         int customAppPropertiesLen = "__APP_CUSTOM_PROPERTIES_".length();

         SharedPreferences pref = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
         try{
             if (jsonResult==null || jsonResult.startsWith("\"ERROR") || jsonResult.startsWith("ERROR")){
            	 throw new IllegalStateException(jsonResult);
             }
             JSONObject jsonObj = new JSONObject(jsonResult);
             Iterator<?> it = jsonObj.keys();
             while (it.hasNext()) {
            	 String key = (String) it.next();
            	 String val = jsonObj.getString(key);
            	 
            	 if (key.startsWith("__APP_CUSTOM_PROPERTIES_")){
            		 String k = key.substring(customAppPropertiesLen);
            		 appCustomProperties.put(k,val);
            	 }else{
            		 appInfo.put(key,val);
            	 }
             }
             appInfo.put("_lastDownload",""+System.currentTimeMillis());
         }catch (Exception e) {
        	 Logger.trace("Error loading applicationInfo: "+e.getMessage());
        	return null;
		}
         
         // For an accepted reply appInfo holds at least _lastDownload here, so this block runs
         // every time parsing succeeds.
         if (appInfo != null && appInfo.size() > 0 ){
             try{
                 Editor edit = pref.edit();
                 for (Entry<String, String> e : appInfo.entrySet()) {
                     // the server URL is this app's own setting, never the server's to change
                     if (!"ABTServerUrl".equals(e.getKey()))
                         edit.putString(e.getKey(), e.getValue());
                 }
                 edit.commit();
                 Logger.trace("Saved applicationInfo");
                 
                 // update Icon
                 String appInfoHasIcon = appInfo.get("hasIcon");
                 boolean hasIcon = ("true".equalsIgnoreCase(appInfoHasIcon));
                 if (!hasIcon)
                	 sendAppIcon(ctx);
             }catch (Exception e) {
                 Logger.trace("Exception : %s",e.getMessage());
             }
         }   
         
         // Update appCustomProperties
         if (appCustomProperties.size()>0){
	         try{
	         	 // Custom properties go to their own preferences file, apart from the SDK's own
	         	 // entries in PREFERENCE_NAME.
	         	 SharedPreferences prefCustomProp = ctx.getSharedPreferences(PREFERENCE_NAME_CUSTOM_PROPERTIES, Context.MODE_PRIVATE);
	             Editor edit = prefCustomProp.edit();
	             for (Entry<String, String> e : appCustomProperties.entrySet()) {
	                 edit.putString(e.getKey(), e.getValue());
	             }
	             edit.commit();	        	 
	         }catch (Exception e) {
			}
	        Logger.trace("Updated %d appCustomProperties", appCustomProperties.size());
         }
         return appInfo;
	}
	
	/**
	 * Uploads the host app's launcher icon as a PNG in a multipart POST to iconUpload, along with
	 * appKey and appVersionCode form fields. Does nothing in develop mode; any failure is thrown
	 * to the caller.
	 */
	static void sendAppIcon(Context mContext) throws Exception {
		if(DorvaTec.mDevelopMode)
			return;
	    Logger.trace("Uploading application ICON");
	    String lineEnd = "\r\n";
	    String twoHyphens = "--";
	    String boundary = "*****";
	    int bytesRead, bytesAvailable, bufferSize, maxBufferSize = 1024*1024;
	    byte[] buffer;

		PackageManager pkgManager = mContext.getPackageManager();
		PackageInfo packageInfo = ActivityHelper.getApplicationInfo(mContext);
	    String packageName = mContext.getPackageName();
		// e.g. package com.example.app is sent as com_example_app.png.
		String fileName = packageName.replace('.', '_') +".png";
	   
		//Find the package where the icon is to be retrieved.
		List<PackageInfo> packageInfoList = pkgManager.getInstalledPackages(0);
		Drawable icon = null;
		
		// Scans the installed packages for this app's own package name and loads its icon from
		// that entry.
		for (PackageInfo p : packageInfoList) {
			if(p.packageName.equals(packageName) ){
				icon = p.applicationInfo.loadIcon(pkgManager);
			}
		}
	    // drawn into a bitmap, as the icon may be adaptive or a vector rather than a BitmapDrawable
	    Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    icon.draw(new Canvas(bitmap));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bitmapdata = stream.toByteArray();
	    
	    URL url = new URL(DorvaTecHelper.getDorvaTecRemoteUrl(mContext) +"/ewaf/ajax/iconUpload"); 
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setDoInput(true);
	    conn.setDoOutput(true);
	    conn.setUseCaches(false);
	    conn.setRequestMethod("POST");
	    conn.setRequestProperty("Connection", "Keep-Alive");
	    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
	    // Parts below are separated by --***** lines, and the body is closed with --*****--.
	    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
	    conn.setRequestProperty("uploaded_file", fileName);
	    
	    DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
	    
	    // Send Request Params
	    Map<String,String> httpParams = new HashMap<String,String>();
	    httpParams.put("appKey", DorvaTec.mAppKey);
	    httpParams.put("appVersionCode", ""+packageInfo.versionCode);
	    for (Entry<String,String> httpParamsEntry : httpParams.entrySet()){
		    dos.writeBytes(twoHyphens + boundary + lineEnd);
	        dos.writeBytes("Content-Disposition: form-data; name=\""+httpParamsEntry.getKey()+"\""+ lineEnd);
	        dos.writeBytes(lineEnd);
	        dos.writeBytes(httpParamsEntry.getValue());
		    dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
	    }
	    
	    dos.writeBytes(twoHyphens + boundary + lineEnd);
	    dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\""+fileName +"\"" + lineEnd);
	    dos.writeBytes(lineEnd);
	    
	    // The PNG bytes are copied into the form in chunks of at most maxBufferSize, 1 MiB.
	    InputStream is = new ByteArrayInputStream(bitmapdata);
	    
	    bytesAvailable = is.available();
	     
	    bufferSize = Math.min(bytesAvailable, maxBufferSize);
	    buffer = new byte[bufferSize];
	     
	    // read file and write it into form...
	    bytesRead = is.read(buffer, 0, bufferSize);  
	    while (bytesRead > 0){
	      dos.write(buffer, 0, bufferSize);
	      bytesAvailable = is.available();
	      bufferSize = Math.min(bytesAvailable, maxBufferSize);
	      bytesRead = is.read(buffer, 0, bufferSize);   
	    }
	     
	    // send multipart form data necesssary after file data...
	    dos.writeBytes(lineEnd);
	    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
	     
	    // Reading the response code completes the request; the code and message are only logged.
	    int serverResponseCode=conn.getResponseCode();
	    String serverResponseMessage=conn.getResponseMessage();

	    Logger.trace("sendAppIcon - Server response -code:%d, message:%s", serverResponseCode,serverResponseMessage);
	    // close streams
	    is.close();
	    dos.flush();
	    dos.close();
	    conn.disconnect();
	}
	
	/**
	 * Lists a class's public fields, inherited ones included, as one name=value line each,
	 * prefixed as prefix.name when the prefix is non-empty. Values are read with get(null), so
	 * instance fields and null values fall back to N/A.
	 */
	static public String extractConstants(Class<?> someClass, String prefix){
		StringBuilder result = new StringBuilder();
		Field[] fields = someClass.getFields();
		for (Field field: fields) {
		        if (prefix!=null && prefix.length()>0){
		        	result.append(prefix);
		        	result.append('.');
		        }
		        result.append(field.getName()+"=");
		        try {
		        	result.append(field.get(null).toString());
		        } catch (Exception e) {
		            result.append("N/A");
		        }
		        result.append("\n");
		}
		return result.toString();
	}
	
	static String getSystemSettings(Context ctx){
	    StringBuilder result = new StringBuilder();
	    // Each public String constant of Settings.System names a setting. Its current value is
	    // looked up and written as CONSTANT_NAME=value; deprecated constants, non-String fields
	    // and settings without a value are skipped.
	    Field[] keys = Settings.System.class.getFields();
	    for (Field key :keys){
	    	// @Deprecated has runtime retention, so reflection sees it here.
	    	if (key.isAnnotationPresent(Deprecated.class))
	    		continue;
	    	
	    	if (key.getType() != String.class)
	    		continue;
	    	
	    	try{
		    	String value = Settings.System.getString(ctx.getContentResolver(), (String)key.get(null));
		    	if (value != null)
		    		result.append(key.getName()).append("=").append(value).append("\n");
	    	}catch (Exception e) {
    			Logger.error("Error retrieving SystemSettings: "+e.getMessage());
			}
	    }
	    return result.toString();
	}
	
}
