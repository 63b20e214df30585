package com.dorvatec;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.widget.Toast;

import com.dorvatec.util.ActivityHelper;
import com.dorvatec.util.NetworkHelper;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * DorvaTec main class
 * <br><br>
 * Start monitoring incidents with DorvaTec
 */

public class DorvaTec implements DorvaTecConst
{

    /**
     * Feedback has been sent successfully
     */
    public static final int FEEDBACK_RESULT_OK	= 202;

    /**
     * Error sending feedback
     */
    public static final int FEEDBACK_RESULT_ERROR	= 400;

    static Context mContext;

    static String mAppKey;
    static int mAppVersionCode = 0;
    static boolean mDevelopMode=false;

    static boolean mIsInitialized;
    static boolean mUseLocalServerUrl;

    static Incident mIncidentBase;

    static Incident.IncidentListener mIncidentListener = null;


    /**
     * init the framework<br>
     * @param context Application context (usually 'this')
     * @param appKey Application key used to identify the app on the server side (CANNOT BE VOID)
     */
    public static void init(Context context,String appKey)
    {
        mContext=context;
        mAppKey=appKey;
        String appPackage = context.getPackageName();

        Logger.setTagName( appPackage );

        Logger.debug("DorvaTec version "+DORVATEC_VERSION);
        Logger.debug("For more info. Visit http://www.crashdesk.example");

        // check for Internet permission
        if(!ActivityHelper.isPermissionAvailable(mContext, "android.permission.INTERNET"))
        {
            String msg = "Missing permission 'android.permission.INTERNET' on AndroidManifest.xml";
            Logger.warn(msg);
            Toast.makeText(context, "DorvaTec: "+msg, Toast.LENGTH_LONG).show();

            Logger.warn("DorvaTec not initialized");
            return;
        }

        mIsInitialized = true;

        Logger.trace("Launching incident service monitor");

        //make sure that the DorvaTecService is started
        Intent serviceIntent = new Intent(mContext, DorvaTecService.class);
        ComponentName serviceCN = mContext.startService(serviceIntent);
        if(serviceCN==null)
        {
            Logger.warn("DorvaTecService not started. See your AndroidManifest.xml");			
            Logger.warn("DorvaTec not initialized");			
            mIsInitialized = false;
            return;				
        }

        Logger.trace("Creating incidentBase");

        // create the incident base
        mIncidentBase = DorvaTecHelper.createIncidentBase(mContext);
        if(mIncidentBase==null)
        {
            Logger.trace("Error creating incidentBase. Invalid incidentBase");
            mIsInitialized = false;
            return;
        }

        // load additional info needed from server (used in case of error).
        // info are loaded only if hostApp has Internet permission
        DorvaTecHelper.retrieveAppInfoAsync(mContext);

        Logger.trace("Registering exceptionHandler");

        // register the default exception handler
        DorvaTecUncaughtExceptionHandler.registerExceptionHandler(mContext);

        if(mIsInitialized)
            Logger.debug("DorvaTec successfully initialized");
        else
            Logger.warn("DorvaTec not initialized");

        if(mDevelopMode)
        {
            Toast.makeText(context, "DorvaTec is running in developMode", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Set the developMode.<br> 
     * <br>
     * In developMode, a message is displayed on screen<br>
     * <br>
     * The method MUST be called before the init method
     * 
     * @param mode If true set the developMode
     */
    public static void setDevelopMode(boolean mode)
    {
        if(mContext!=null)
            throw new IllegalStateException("The method setDevelopMode must be called before the init method");

        mDevelopMode = mode;
        if(mDevelopMode) 
            Logger.trace("DorvaTec is in developMode");
    }


    /**
     * Return true if DorvaTec has been initialized
     * @return boolean
     */
    public static boolean isInitialized()
    {
        return mIsInitialized;
    }


    /**
     * Return true if DorvaTec is in developMode
     * @return boolean
     */
    public static boolean isDevelopMode()
    {
        return mDevelopMode;
    }


    /**
     * Get current application key
     * @return The application key
     */
    public static String getApplicationKey()
    {
        return mAppKey;
    }


    /**
     * Get the DorvaTec folder. Return the reference to the folder and optionally create the folder, if it doesn't exist
     * 
     * @param createMode  if true the folder will be created if it doesn't exist
     * @return reference to the folder
     */
    static File getDorvaTecFolder(boolean createMode)
    {
        File f = new File(mContext.getFilesDir(), "DorvaTec");
        if(createMode)
        {
            if(!f.exists())
                f.mkdir();
        }

        return f;
    }


    /**
     * Return the installation ID (unique for any
     * 		application-publicKey-application version tuple
     *
     * If it doesn't exist, it's created
     *
     * @return The installationId
     */
    public static String getInstallationId()
    {
        // see if Ids are already installed
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        String installationId = sp.getString(PREF_INSTALLATION_ID, null);

        // create new Ids if not existing
        if(installationId==null)
        {
            installationId = createInstallationId();

            Logger.trace("Created new insallationId : " + installationId);
            SharedPreferences.Editor edit = sp.edit();
            long installationTimestamp = System.currentTimeMillis();
            edit.putLong(PREF_INSTALLATION_TIMESTAMP, installationTimestamp);
            edit.putString(PREF_INSTALLATION_ID, installationId);
            edit.commit();
        }

        return installationId;
    }


    /**
     * Create the installation ID.<br>
     * It's saved in user preferences by getInstallationId
     *
     * @return The installationId installation ID
     */
    private static String createInstallationId()
    {
        Logger.trace("+-- Creating new InstallationId");

        StringBuilder sb = new StringBuilder();

        int _appSpec1 = mAppKey.hashCode();
        int _appSpec2 = mAppVersionCode;

        if(_appSpec1<0)_appSpec1=-_appSpec1;
        if(_appSpec2<0)_appSpec2=-_appSpec2;

        String _deviceSpec = mIncidentBase.getIncidentData(__ABT_deviceBrand)+"/"+mIncidentBase.getIncidentData(__ABT_deviceModel)+"/"+mIncidentBase.getIncidentData(__ABT_deviceVersion);
        String _timestamp = Long.toString(System.currentTimeMillis(), 16);
        String _appSpec = Integer.toString(_appSpec1, 16) + Integer.toString(_appSpec2, 16);
        if(_appSpec.startsWith("-"))_appSpec = _appSpec.substring(1);	//omit - sign
        _deviceSpec = Integer.toString(_deviceSpec.hashCode(),16);
        if(_deviceSpec.startsWith("-"))_deviceSpec = _deviceSpec.substring(1);	//omit - sign

        sb.append(_appSpec).append("-").append(_deviceSpec).append("-").append(_timestamp);

        String installationId = sb.toString();

        return installationId;
    } 


    /**
     * Set an incidentListener. The listener will be called of any incident that occurs
     * @param listener
     */
    public static void setIncidentListener(Incident.IncidentListener listener)
    {
        mIncidentListener = listener;
    }


    /**
     * send a feedback to the applicationBugTracker team
     * <br>
     * @param ctx context used to check the network and read the application info
     * @param userEmail optional e-mail to link the feedback to
     * @param message feedback message to send
     * @param requestCode The identifier for this request
     * @param callbackHandler optional callback handler used to receive a response if the feedback has been sent (202) or some error occurred (400). <Br>
     * If null no message is sent
     */
    public static void sendUserFeedback(final Context ctx,final String userEmail,String message,final int requestCode,final Handler callbackHandler)
    {
        // the applicationBugTracker must be initialized
        if(!DorvaTec.isInitialized())
        {
            Logger.error("DorvaTec not initialized");
            ActivityHelper.sendAsyncMessage(callbackHandler, requestCode, "DorvaTec not initialized",FEEDBACK_RESULT_ERROR,0);
            return;
        }

        // here there must be Internet connection. In case of no connection don't send the feedback
        if(!NetworkHelper.isNetworkConnected(ctx))
        {			
            Logger.error("No network connection, feedback not sent");
            ActivityHelper.sendAsyncMessage(callbackHandler, requestCode, "No network connection",FEEDBACK_RESULT_ERROR,0);
            return;
        }

        if(message==null)
        {
            Logger.trace("Invalid message for feedback. The message can't be null");
            ActivityHelper.sendAsyncMessage(callbackHandler, requestCode, "The message can't be null",FEEDBACK_RESULT_ERROR,0);
            return;
        }

        if(message.length()>1024)
        {
            Logger.trace("The message is too long. The message has been truncated to 1024 characters");
            message = message.substring(0,1024);
        }

        PackageInfo packageInfo = ActivityHelper.getApplicationInfo(ctx);
        String appVersion = packageInfo.versionName + " - Code: " + packageInfo.versionCode;

        final Map<String, String> params = DorvaTecHelper.getMandatoryParams();
        params.put("appVersion", appVersion);
        params.put("feedbackMsg", message);

        // optional e-mail of the user
        if(userEmail != null)
        {
            params.put("email", userEmail);
        }

        // process online message
        Thread th = new Thread(new Runnable() {			
            public void run() 
            {
                String result;

                try
                {
                    // send the feedback
                    final String url = DorvaTecHelper.getDorvaTecRemoteUrl(ctx)+"/ewaf/ajax/sendFeedback";

                    try
                    {
                        result = NetworkHelper.postURL(new URL(url), params);

                        if(result==null){
                            throw new RuntimeException("The result is null");
                        }

                        if (result.startsWith("ERROR"))
                        {
                            throw new RuntimeException(result.substring(6));
                        }
                    }
                    catch(Exception e)
                    {
                        Logger.trace("Error sending info: "+e.getMessage());
                        result =null;
                    }

                    if(callbackHandler!=null)
                    {
                        if(result==null)
                        {
                            Logger.info("Feedback to user successfully sent: "+result);                 	
                            ActivityHelper.sendAsyncMessage(callbackHandler, requestCode, "",FEEDBACK_RESULT_ERROR,0);
                        }
                        else
                        {                     	
                            // save the application state returned by the server
                            DorvaTecHelper.saveApplicationStateInfo(ctx, result);
                            ActivityHelper.sendAsyncMessage(callbackHandler, requestCode, result,FEEDBACK_RESULT_OK,0);
                        }
                    }
                }
                catch(Exception e)
                {
                    String msg = "Exception calling dorvaTec service: "+e.getMessage();
                    Logger.error(msg);
                    ActivityHelper.sendAsyncMessage(callbackHandler, requestCode, e.getMessage(),FEEDBACK_RESULT_ERROR,0);
                }
            }
        });

        th.start();
    }


    /**
     * Get the current application version code
     * @return The current application version code
     */
    public static int getCurrentAppVersionCode()
    {
        PackageInfo pInfo = ActivityHelper.getApplicationInfo(mContext);
        return pInfo.versionCode;
    }


    /**
     * Get the application version code registered on the server
     * @return The application version code registered on the server
     */
    public static int getServerAppVersionCode()
    {
        // get data saved into preferences
        String _appVersionCode = "0";
        int serverVersion = -1;

        try
        {
            SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            _appVersionCode = sp.getString(PREF_appVersionCode,"0");
            serverVersion = Integer.parseInt(_appVersionCode);
        }
        catch(Exception e){}

        return serverVersion;
    }


    /**
     * check if a new version of application is available. <BR>
     * This method compare the version code of application with that registered
     * on the server
     *
     * @return true if new version is available, false otherwise
     */
    public static boolean checkNewVersion()
    {
        boolean isNewer = false;

        if(!DorvaTec.isInitialized())
        {
            Logger.warn("DorvaTec not initialized");
            return isNewer;
        }

        // get server version
        int currentVersion = getCurrentAppVersionCode();
        int serverVersion = getServerAppVersionCode();

        // check
        if(serverVersion>currentVersion)
        {
            isNewer = true;
        }

        return isNewer;
    }


    /**
     * Display the agreement dialog to ask if the user want to parteciapte to the dorvaTec
     * program (auto send the crash to DorvaTec server).<br>
     * the dialog is displayed only it is never currently asked to the user
     * 
     * @param context The activity in which show the dialog
     * @param forceMode Force display of the dialog also if the question is already made
     */
    public static void showDorvaTecAgreementDialog(Context context,boolean forceMode)
    {
        showDorvaTecAgreementDialog(context, null, null, null, null, forceMode);
    }


    /**
     * Display the agreement dialog to ask if the user want to parteciapte to the dorvaTec
     * program (auto send the crash to DorvaTec server).<br>
     * the dialog is displayed only it is never currently asked to the user
     * 
     * @param context The activity in which show the dialog
     * @param title dialog title. If null the TITLE is default specified
     * @param message message to show to user. if null the default message is shown
     * @param labelButtonOK label for OK button. if null the default LABEL is shown
     * @param labelButtonReject label for reject button. if null the default LABEL is shown
     * @param forceMode Force display of the dialog also if the question is already made
     */
    public static void showDorvaTecAgreementDialog(Context context,String title,String message,String labelButtonOK,String labelButtonReject,boolean forceMode)
    {
        // see if user has already accepted
        final SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        String agreementAccepted = pref.getString("DorvaTecAgreementAsked", null);

        // return immediately if user has already been asked or to show dialog
        if(agreementAccepted!=null && !forceMode)
            return;

        if(title==null)
            title = "Enable automatic crash reporting";

        if(message==null)
            message = "To improve stability, this app can automatically send crashes using DorvaTec. You are free to partecipate if you want to by pressing \"Yes\" \nEither way you won't be asked again.";

        if(labelButtonOK==null)
            labelButtonOK = "Yes";

        if(labelButtonReject==null)
            labelButtonReject = "No thanks";

        final SharedPreferences.Editor edit = pref.edit();


        ActivityHelper.showDialog(
                context
                ,0
                ,title
                ,message
                ,labelButtonOK
                ,new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        edit.putString(PREF_acceptedAgreement, "true");
                        edit.putString("DorvaTecAgreementAsked", "true");
                        edit.commit();
                        dialog.dismiss();
                    }
                }
        , null
        , null
        ,labelButtonReject
        ,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                edit.putString(PREF_acceptedAgreement, "false");
                edit.putString("DorvaTecAgreementAsked", "true");
                edit.commit();
                dialog.dismiss();
            }
        }
        );

    }


    /**
     * called by application after an exception occurred in onError() method
     * of any activities<br>
     * 
     * The developer must override the onError event on BaseActivity class like:
     * 
     * public void onError(Throwable e, String message, Map<String, String> customData)
     * {
     *     DorvaTec.registerIncident(e, message, customData);
     * }
     * 
     * @param e Exception to register
     * @param message user info message
     */
    public static void registerIncident(Throwable e,String message,Map<String, String> customData)
    {
        if(!mIsInitialized)
        {
            Logger.trace("DorvaTec not initialized !!");
            return;
        }

        //create incident
        Incident incident = new Incident();

        //set exception
        incident.setException(e);

        // save Installation data (device, bundle, ecc..) into incident
        incident.incidentData = new HashMap<String, String>(mIncidentBase.incidentData);

        // user message
        String incidentMessage = e.getMessage();

        // In case the incidentMessage is null (i.e. NullPointerException) add "NULL"
        if(incidentMessage==null)
            incidentMessage = "NULL (NullPointerException)";

        incident.addIncidentData(__ABT_exceptionMessage,incidentMessage);

        // compute the actual line (try/catch in case of incompatibility)
        try{
            incident.addIncidentData(__ABT_exceptionLine,Incident.getExceptionLine(e));
        }
        catch(Exception lineException){
            incident.addIncidentData(__ABT_exceptionLine,"Not Available");
        }

        incident.addIncidentData(__ABT_exceptionType,e.getClass().getCanonicalName());

        // user message
        incident.addIncidentData(__ABT_userNote,message);

        // add custom data passed by application
        if(customData!=null && customData.size()>0)
        {
            for(Map.Entry<String,String> cData : customData.entrySet())
                incident.addCustomData(cData.getKey(), cData.getValue());
        }

        // encode stacktrace
        incident.addIncidentData(__ABT_exceptionStackTrace,Incident.getStackTrace(e));

        //add logs to incident
        incident.addIncidentData("LOGS", Logger.getLatestMessages());

        // send incident to listener (if available)
        if(mIncidentListener!=null)
        {
            try{
                mIncidentListener.incidentOccurred(incident);
            }
            catch(Exception ex)
            {
                Logger.error("Error calling incident listener. The incident will be propagated: "+ex.getMessage());

                incident.addCustomData("incidentListenerExceptionType",ex.getClass().getCanonicalName());
                incident.addCustomData("incidentListenerExceptionMessage",ex.getMessage());
                incident.addCustomData("incidentlistenerStackTrace",Incident.getStackTrace(ex));
            }
        }

        //store the incident so that DorvaTecService can process it
        DorvaTecUncaughtExceptionHandler.saveIncident(incident);

        //start DorvaTecService to process the incident stored in file
        Intent serviceIntent = new Intent(mContext, DorvaTecService.class);
        mContext.startService(serviceIntent);

    }

    /**
     * called by application after an exception occurred in onError() method
     * of any activities<br>
     * 
     * The developer must override the onError event on BaseActivity class like:
     * 
     * public void onError(Throwable e, String message)
     * {
     *     DorvaTec.registerIncident(e, message);
     * }
     * 
     * @param e Exception to register
     * @param message user info message
     */
    public static void registerIncident(Throwable e,String message)
    {
        registerIncident(e, message, null);

    }


    /**
     * get appCustomProperties saved by User
     * @return Map between key and value of custom App (saved by user)
     */
    public static Map<String,String> getAppCustomProperties()
    {
        // function to retrieve custom properties as String=String
        Map<String,String> appCustomProperties = new HashMap<String,String>();

        try
        {
            SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME_CUSTOM_PROPERTIES, Context.MODE_PRIVATE);

            if(pref!=null)
            {
                Map<String, ?> all = pref.getAll();
                for(String key : all.keySet())
                {
                    String val = all.get(key).toString();
                    appCustomProperties.put(key, val);

                }

                return appCustomProperties;
            }
        }
        catch(Exception e){
            Logger.debug("Exception getting AppCustomProperties: %s",e.getMessage());
        }  


        return appCustomProperties;		
    }

}
