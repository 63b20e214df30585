/*
 * Uploads queued incident files from the DorvaTec folder on a background thread, and stops the
 * service when none are left. Each onStart launches a new worker and retires the previous one by
 * renaming it to Removed. Workers check their own name at the start of each pass, so the static
 * runThread and the thread name together form the stop signal shared with onDestroy. A pass sends
 * each .incident file through sendIncident and deletes those sent, then sleeps 15 minutes (30
 * seconds in trace mode) while any remain.
 */
package com.dorvatec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.dorvatec.util.DiskHelper;
import com.dorvatec.util.NetworkHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.util.Map;
import java.util.Map.Entry;

public class DorvaTecService extends Service {
	
	/**
	 * The latest worker; only this thread is renamed when the service restarts or is destroyed.
	 */
	private static Thread runThread = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
		
		Logger.trace("Starting incident monitor service");
		
		if (runThread != null)
			runThread.setName("Removed");

		runThread = new Thread(new Runnable() {
								
			@Override
			public void run() {
				while (true) {
					Logger.trace("Running thread "+Thread.currentThread().getName());
					int sleep = 1000*60*15;
					if(Logger.isTraceMode())
						sleep = 1000*30;
					
					// The name check runs before any file work, so a retired thread exits on its
					// next wake-up rather than partway through a pass.
					if (Thread.currentThread().getName().contains("Removed")){
						Logger.trace("Stopping monitoring background thread");
					    break;
					}

					File folder = DorvaTec.getDorvaTecFolder(true);
					File[] incidents = folder.listFiles(new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(".incident");
						}
					});
					
					// Starts at the number of files found and drops by one per file sent; zero
					// means every file found this pass was sent.
					int incidentCountdown = incidents.length;
					for (File incidentFile : incidents) {
						boolean sent = sendIncidentFile(incidentFile);
						if (sent) {
							incidentFile.delete();
							incidentCountdown--;
						}
					}
					
					// e.g. with three files of which two are sent, the countdown ends at 1, so the
					// thread sleeps and retries the remaining file.
					if (incidents.length == 0 || incidentCountdown == 0) {
						Logger.trace("No incidents found. stopping service ...");
						Thread.currentThread().setName("Removed");
						DorvaTecService.this.stopSelf();
						break;
					}

					try {
						Thread.sleep(sleep);
					} catch (Exception e) {
					}
				}
			}
		});
		runThread.setName("IncidentServiceMonitor_" + SystemClock.uptimeMillis());
		runThread.start();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Logger.trace("Stopping incident monitor service");
		if (runThread != null)
			runThread.setName("Removed");
	}
	
	/**
	 * Files ending in -wear.incident hold a Java-serialized string map; other files hold the JSON
	 * text from convertIncidentToText. The result of sendIncident is returned, and it decides
	 * whether the file is deleted.
	 */
	private boolean sendIncidentFile(File incidentFile) {
		Logger.trace("Running incident monitor task for file "+incidentFile.getName());
					
		Incident incident = null;
		if (incidentFile.getName().endsWith("-wear.incident")){
			Logger.trace("Found incident from wereable device: %s", incidentFile.getName());
			incident = new Incident();
			try{
				byte[] buffer = new byte[2024];
				FileInputStream fileInputStream = new FileInputStream(incidentFile.getAbsolutePath());
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			    while (fileInputStream.available() > 0) {
			    	int len = fileInputStream.read(buffer, 0, buffer.length);
			    	bout.write(buffer, 0, len);
			    }
			
				fileInputStream.close();
			
			    byte[] data = bout.toByteArray();
				Logger.trace("Loaded incident data - Size : %d", data.length);
				 
				ByteArrayInputStream bin = new ByteArrayInputStream(data);
				ObjectInputStream oii = new ObjectInputStream(bin) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						// Only the listed map classes and String may be resolved. Any other class
						// in the stream fails the read, and the incident is left without data.
						if (!"java.util.HashMap".equals(name)
								&& !"java.util.LinkedHashMap".equals(name)
								&& !"java.util.TreeMap".equals(name)
								&& !"java.util.Hashtable".equals(name)
								&& !"java.lang.String".equals(name)) {
							throw new InvalidClassException(name, "Unexpected class in incident data");
						}
						return super.resolveClass(desc);
					}
				};
				Map<String,String> _map = (Map<String,String>) oii.readObject();
				Logger.trace("Create incident dataMap - Size : %d", _map.size());
				for (Entry<String,String> entry : _map.entrySet()){
					incident.addIncidentData(entry.getKey(), entry.getValue());
				}
			} catch (Exception e) {
				Logger.error("Exception reloading wear incident: %s",e.getMessage());
			}		
				
		}else{
			try{
				String text = DiskHelper.loadTextFile(new FileInputStream(incidentFile));
				// A load or parse failure leaves incident null; sendIncident reports null as sent,
				// so the file gets deleted.
				incident = DorvaTecHelper.convertIncidentFromText(text);
			}catch(Exception e){
				Logger.error("Error loading incident file:" + e.getMessage());
			}
		}

		return sendIncident(this, incident);
	}

	/**
	 * Returns true when the incident may be dropped: it was accepted, the server replied
	 * ERROR:404, or the incident is null. Returns false, which keeps the file for a retry, when
	 * DorvaTec is not initialized, an exception is thrown, or the reply starts with any other
	 * ERROR. Replies that are not errors are stored as configuration through
	 * saveApplicationStateInfo.
	 */
	static boolean sendIncident(Context ctx, Incident incident) {
		boolean incidentSent = true;
		if (incident != null) {
			if (!DorvaTec.isInitialized()) {
				Logger.warn("DorvaTec not initialized. Incident not sent");
				incidentSent = false;
			}else {
				try {
	            	Map<String, String> dataMapping = incident.incidentData;	
		            String url = DorvaTecHelper.getDorvaTecRemoteUrl(ctx)+DorvaTecConst.DORVATEC_REMOTE_LINK;
		            boolean saveConfiguration = true;
		            String html = NetworkHelper.postURL(new URL(url), dataMapping);
		            if (html == null){
		            	incidentSent = false;
		            	saveConfiguration = false;
		            }		            
  	            	if (html.startsWith("ERROR:404")){ 	            		
		            	Logger.trace("Fatal exception sending message :%s",html);
			            incidentSent = true; 	// Fatal error cannot recover. Delete message						
			            saveConfiguration = false;
  	            	}else if (html.startsWith("ERROR")){
			            incidentSent = false;
			            saveConfiguration = false;
  	            	}
	                if (saveConfiguration)
	                	DorvaTecHelper.saveApplicationStateInfo(ctx, html);	                
				} catch (Exception e) {
		            Logger.error("Error sending incident: "+e.getMessage());
		            incidentSent = false;
				}
			}
		}

		return incidentSent;
	}
}
