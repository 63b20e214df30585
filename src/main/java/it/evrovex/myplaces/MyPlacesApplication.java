/*
 * Starts the DorvaTec reporting library when the process starts. It then registers a listener
 * that adds the device's location-provider state to every reported incident.
 */
package it.evrovex.myplaces;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.dorvatec.DorvaTec;
import com.dorvatec.Incident;

public class MyPlacesApplication extends Application {
	@Override
	public void onCreate() {
	    super.onCreate();
	    
		String appKey = "YOUR_DORVATEC_APP_KEY";
	    DorvaTec.init( this, appKey );
	    
	    // Runs once per incident. When the location service is available, it attaches the GPS and
	    // network provider flags as "true" or "false" strings. With no LocationManager, the
	    // incident goes on without them, and the listener always returns true.
	    DorvaTec.setIncidentListener( new Incident.IncidentListener(){

			@Override
			public boolean incidentOccurred(Incident incident) {
		        LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		        
		        if( null!=locationManager ){
		        	boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
			        // getting network status
			        boolean isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );

			        incident.addCustomData("isGPSEnabled", ""+isGPSEnabled );
			        incident.addCustomData("isNetworkEnabled", ""+isNetworkEnabled );
			        
			        
			        incident.addCustomData("isNetworkProviderEnabled", ""+locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) ;
			        incident.addCustomData("isGPSProviderEnabled", ""+locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) ;
		        }
		        
				return true;
			}
	    	
	    });
	}

}
