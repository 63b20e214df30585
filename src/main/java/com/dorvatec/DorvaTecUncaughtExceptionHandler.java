package com.dorvatec;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.DiskHelper;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Handler class called by Android when the current thread propagate an
 * exception outside, one of his methods. This specific implementation add a
 * log, then sends the incident details to the provider's servers, starting a
 * service for a later sending if that fails.
 */
public class DorvaTecUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler, DorvaTecConst {
	
	/**
	 * Static so the handler installed as the process default can reach the context and the
	 * previous handler without holding state of its own.
	 */
	private static Context        mContext             = null;
	private static Thread.UncaughtExceptionHandler mOldExceptionHandler = null;
	private static int            savedIncidents       = 0;

	public static void registerExceptionHandler(Context appContext) {
		// Recupero l'handler settato e lo salvo per richiamarlo
		// in seguito
		Thread.UncaughtExceptionHandler instance = new DorvaTecUncaughtExceptionHandler();
		mContext = appContext;
		// The previous default is captured before replacement so every exit path can chain to it;
		// calling register twice would capture this handler itself as the previous one.
		mOldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(instance);
	}
	
	private DorvaTecUncaughtExceptionHandler(){
	}
	
	@Override
	/**
	 * Gestione della segnalazione di una eccezione rilevata ma non gestita dall'applicazione.
	 * 
	 * Registrato mediante registerExceptionHandler
	 * 
	 */
	public void uncaughtException(Thread t, Throwable e) {
		
		// mContext is set only by registerExceptionHandler, so this handler must never become the
		// default without that call or this line throws inside the crash path.
		SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		
		// Only the exact stored string "false" blocks reporting; a missing key or any other value
		// lets the incident through.
		if ("false".equals(pref.getString(PREF_acceptedAgreement, null))){
			Logger.trace("DorvaTec agreement not accpeted by user. Incident not reported");
			// Lancia il precedente exception handler, se presente
			if (mOldExceptionHandler != null) 
				mOldExceptionHandler.uncaughtException(t, e);
			
			// Termino il processo dell'applicativo
			android.os.Process.killProcess(android.os.Process.myPid());
			// Both paths end the process after chaining, so nothing below runs when the agreement
			// is refused or the tracker is not initialized.
			System.exit(99);
		}
		
		if (!DorvaTec.mIsInitialized){
			// Lancia il precedente exception handler, se presente
			Logger.trace("DorvaTec not initialized. Calling default exception handler");
			if (mOldExceptionHandler != null) 
				mOldExceptionHandler.uncaughtException(t, e);
			
			// Termino il processo dell'applicativo
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(99);
		}
		Logger.trace("Staring DorvaTec exception handler");
		
		// =====================================================================
		// Questa parte di codice serve per catturare i riferimenti a dati "interni"
		// all'eccezione. Gli opportuni dati sono inglobati nell'oggetto "Incident"
		// e verranno utilizzati nei passi successivi
		// =====================================================================
		Incident incident = updateIncident(e);
		
		// Setto l'exception all'interno dell'incidente
		incident.setException(e);
		
		//-----------------------------------------------------------------------
		// Gestione incident listener ::: INIZIO
		//-----------------------------------------------------------------------
		
		boolean propagateIncident = true;
		// A listener returning false suppresses sending but still falls through to the status
		// check and the chain to the previous handler.
		if (DorvaTec.mIncidentListener!=null){
			try{
				Logger.debug("Calling incident callback");
				propagateIncident = DorvaTec.mIncidentListener.incidentOccurred(incident);
				
				if (propagateIncident)
					Logger.debug("Callback incident listerner return true, the incident will be reported");
				else
					Logger.debug("Callback incident listerner return false, the incident will NOT be reported");
				
			}catch (Exception ex){
				// A failing listener never blocks the report; its own failure is attached to the
				// incident as custom data so it reaches the server too.
				Logger.error("Error calling incident listener. The incident will be propagated: " + ex.getMessage());

				incident.addCustomData("incidentListenerExceptionType", ex.getClass().getCanonicalName());
				incident.addCustomData("incidentListenerExceptionMessage", ex.getMessage());
				incident.addCustomData("incidentlistenerStackTrace", Incident.getStackTrace(ex));
				
				propagateIncident = true;
			}
		}
		
		//-----------------------------------------------------------------------
		// Gestione incident listener ::: FINE
		//-----------------------------------------------------------------------
		
		String appStatus= pref.getString("appStatusCode", "");
		
		// An empty status, the default when the key is missing, is treated like an allowed status.
		if ( appStatus.equals("FREE") || 
			 appStatus.equals("TRIAL") || 
			 appStatus.equals("PAYED") || 
			 appStatus.equals("")){
			// Stato che consente la segnalazione: si prosegue
		}else{
			// This exit chains to the previous handler but, unlike the others, does not kill the
			// process.
			Logger.trace("Incident not propagated because the incident status is : %s", appStatus);
			// Lancio il precedente exception Handler
			if (mOldExceptionHandler != null) 
				mOldExceptionHandler.uncaughtException(t, e);
			
			return; //uscita
		}
		
		if (propagateIncident){
			// =====================================================================
			// Invio le segnalazioni al server
			// =====================================================================
			boolean mustSaveForLaterSending = false;
			
			try{
				// A false return and a thrown exception both mean the send failed; either way the
				// incident goes to disk for the service to retry.
				if (!DorvaTecService.sendIncident(mContext, incident))
					mustSaveForLaterSending = true;
			}catch (Exception ex){
				// FAIL send incident
				mustSaveForLaterSending = true;
			}
			
			//-----------------------------------------------------------------------
			// Gestisco l'errore (se non è riuscito l'invio) salvando e aggiungendo
			// l'incidente alla lista
			// =====================================================================
			if (mustSaveForLaterSending){
				// Saved before the service starts so the service's scan can find the file.
				saveIncident(incident);
				
				Logger.trace("Starting service for incident scanning");
				//Starto il servizio di segnalazione
				Intent intentService = new Intent(mContext, DorvaTecService.class);
				mContext.startService(intentService);
			}
		}
		
		// =====================================================================
		// Lancio il precedente exception Handler
		// =====================================================================
		if (mOldExceptionHandler != null) {
			// Process termination happens only when a previous handler exists; with none, the
			// method simply returns.
			mOldExceptionHandler.uncaughtException(t, e);
			
			// Termino il processo dell'applicativo
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(99);
		}
	}

	
	
	/**
	 * Fills the shared base incident in place, so values left from a previous call stay unless
	 * overwritten here.
	 */
	private Incident updateIncident(Throwable e) {
		// =====================================================================
		// Completo il dizionario con i dati relativi all'accadimento
		// dell'incidente
		// =====================================================================
		
		Incident incident = DorvaTec.mIncidentBase;
		Throwable nestedException = e;
		
		// The innermost cause supplies the message, type and line, while the stack trace below is
		// taken from the outermost throwable and includes every cause.
		while(nestedException.getCause()!=null) 
			nestedException = nestedException.getCause();
		
		String msg = nestedException.getMessage();
		if (msg == null) msg = "NULL (NullPointerException)";
			
		incident.addIncidentData(__ABT_exceptionMessage,    msg);
		incident.addIncidentData(__ABT_exceptionStackTrace, Incident.getStackTrace(e));
		incident.addIncidentData(__ABT_exceptionType,       nestedException.getClass().getCanonicalName());
		
		try {
			incident.addIncidentData(__ABT_exceptionLine,   Incident.getExceptionLine(nestedException));
		}catch (Exception ex) {
			incident.addIncidentData(__ABT_exceptionLine,   "Unknown line");
		}
		
		// Overrides the message taken from the innermost cause when the outer throwable has none,
		// so a wrapper without text reports an empty message.
		if (e.getMessage() == null || e.getMessage().length() == 0) {
			incident.addIncidentData(__ABT_exceptionMessage, "");
		}
		
		String deviceInfo = incident.getIncidentData("DEVICE_INFO");
		
		// If DEVICE_INFO was never set, string concatenation starts this value with "null".
		deviceInfo += "\nExternalStorageState="+ Environment.getExternalStorageState();
		deviceInfo += "\nTotalMemorySize="+ Long.toString(ActivityHelper.getTotalInternalMemorySize());
		deviceInfo += "\nAvailableMemorySize="+Long.toString( ActivityHelper.getAvailableInternalMemorySize());
		
		SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String appInfo = incident.getIncidentData("APPLICATION_INFO");
		appInfo += "\ninstallationTimeStamp="+ pref.getLong(PREF_INSTALLATION_TIMESTAMP, 0);

		incident.addIncidentData("INCIDENT_TIMESTAMP",         ""+new Date());
		incident.addIncidentData("DEVICE_INFO",                deviceInfo);
		incident.addIncidentData("APPLICATION_INFO",           appInfo);
		incident.addIncidentData(__ABT_installationId,  pref.getString(PREF_INSTALLATION_ID, "N/A"));
		incident.addIncidentData("LOGS",                       Logger.getLatestMessages());
		
		String locale = Locale.getDefault().getLanguage();
		incident.addIncidentData(__ABT_language, locale);
		
		try{
			if (ActivityHelper.isPermissionAvailable(mContext, "ACCESS_NETWORK_STATE")){
				ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
				// Without an active network the device is not connected.
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
				StringBuilder networkInfo = new StringBuilder();
				networkInfo.append(new StringBuilder("isConnected=").append(isConnected));
				
				NetworkInfo.State state= cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			
			    boolean isWiFiActive = (state == NetworkInfo.State.CONNECTED ||  state == NetworkInfo.State.CONNECTING);
			    
			    networkInfo.append(new StringBuilder("\nisWifiConnected=").append(isWiFiActive));
			    incident.addIncidentData("NETWORK", networkInfo.toString());
			}else
				incident.addIncidentData("NETWORK", "Permission 'ACCESS_NETWORK_STATE' not available");
		}catch (Exception nextException){
			// Le informazioni di rete sono facoltative: errori ignorati
		}
		
		return incident;
	}

	/**
	 * Salva sul file system un oggetto della classe "Incident"
	 * 
	 * @param _incident Oggetto della classe incident da salvare su memoria persistente
	 */
	static synchronized void saveIncident(Incident _incident){
		Logger.trace("Saving incident ...");
		
		String incidentFileName ="" + System.currentTimeMillis() + "-" + (savedIncidents++) + ".incident";
		
		File incidentFolder = DorvaTec.getDorvaTecFolder(true);
		Logger.trace("Working folder for saved incident: %s", incidentFolder.getAbsolutePath());
		
		File incidentFile = new File(incidentFolder,incidentFileName);
		
		String text = DorvaTecHelper.convertIncidentToText(_incident);
		
		try {
			DiskHelper.saveTextFile(incidentFile.getAbsolutePath(), text);
		} catch (Exception e) {
			Logger.error("Error saving incident: exception : " + e.getMessage());
		}
	}
}
