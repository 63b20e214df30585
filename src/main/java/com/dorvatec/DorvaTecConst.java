package com.dorvatec;

/**
 * Interface that contains constant value used in DorvaTec applicationBugTracker
 */

public interface DorvaTecConst
{

    // DorvaTec version
    public static final String DORVATEC_VERSION	= "300";

    // "protected" options here
    public static final String DORVATEC_SERVER_URL	= "http://203.0.113.10:8080";
    public static final String DORVATEC_REMOTE_LINK	= "/ewaf/addIncidentReport";

    // tag used to print message in LOG. Each dorvaTec message start with this tag
    public static final String LOG_TAG			= "dorvaTec";

    public static final String ABT_CUSTOM_DATA		    = "__ABT_CUSTOM_DATA_";

    public static final String PREFERENCE_NAME		    = "dorvaTec";
    public static final String PREFERENCE_NAME_CUSTOM_PROPERTIES			= "dorvaTec-customProp";

    //preference keys
    public static final String PREF_INSTALLATION_ID		    = "installationId";		// String
    public static final String PREF_INSTALLATION_TIMESTAMP	    = "installationTime";		// long


    /**
     * used to keep track of the application version code registered on the server
     */
    public static final String PREF_appVersionCode		    = "appVersionCode";//String

    public static final String PREF_acceptedAgreement	        = "AcceptedAgreement";	// String
    public static final String PREF_SEND_INSTALLATION_DATA      	= "sendInstallationData";	// boolean
    public static final String PREF_updateConfigFrequence	= "updateConfigFrequence";	// int

    //system specific info key
    public static final String __ABT_deviceBrand	= "__ABT_CORE_deviceBrand";
    public static final String __ABT_deviceModel	= "__ABT_CORE_deviceModel";
    public static final String __ABT_deviceVersion	= "__ABT_CORE_deviceVersion";
    public static final String __ABT_deviceType	    = "__ABT_CORE_deviceType";

    //application specific info key
    public static final String __ABT_appVersion	    = "__ABT_CORE_appVersion";
    public static final String __ABT_appBuildVersion 	= "__ABT_CORE_appBuildVersion";
    public static final String __ABT_appKey			= "__ABT_CORE_appKey";
    public static final String __ABT_devMode		= "__ABT_CORE_devMode";

    //DorvaTec businness key
    public static final String __ABT_installationId	= "__ABT_CORE_installationId";
    public static final String __ABT_userNote		= "__ABT_CORE_userNote";	//note by user

    // This key contain the version of the ApplicationBugTracker application used to build the software
    public static final String __ABT_dorvaTecVersion	= "__ABT_CORE_dorvaTecVersion";

    public static final String __ABT_language	        	= "__ABT_CORE_language";	//device languages

    //exceptions info
    public static final String __ABT_exceptionMessage	= "__ABT_CORE_exceptionMessage";
    public static final String __ABT_exceptionType		= "__ABT_CORE_exceptionType";
    public static final String __ABT_exceptionStackTrace= "__ABT_CORE_exceptionStackTrace";
    public static final String __ABT_exceptionLine 	    = "__ABT_CORE_exceptionLine";

    // name of field passed to server method into incident object
    public static final String ABT_SERVER_PARAM_userNote= "__ABT_userNote";

}
