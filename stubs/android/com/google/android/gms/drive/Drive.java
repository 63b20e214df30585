/*
 * Stand-in for Google Play services' Drive API, which no reachable registry serves: only the API
 * and scope names that a GoogleApiClient is built with. It stores nothing.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appfolder");

    private Drive() {
    }
}
