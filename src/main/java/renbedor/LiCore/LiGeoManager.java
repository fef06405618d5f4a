package renbedor.LiCore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * Starting point of the Geo core.
 *<br> Manages automatic and single location updates from the network and GPS providers
 *and reports them to a LiLocationCallback.
 */
public final class LiGeoManager extends LiCoreManager implements LocationListener {
	/**
	 * A new object becomes the shared instance only if the permission check passes, a location
	 * manager is obtained and at least one provider is enabled.
	 */
	private static final String TAG = "LiGeoManager";
	private LocationManager mLocationManager;
	private boolean mIsGpsEnabled = true;
	private boolean mIsNetworkEnabled = true;
	private boolean mIsRunning;
	private boolean mIsSingleUpdate = false;
	private boolean mIsNetworkProviderAvailable;
	private boolean mIsGpsProviderAvailable;
	private boolean mRegisteredForAutomaticUpdates = false;
	private static LiLocationCallback callback = null;
	private long mMinTimeUpdate = 0 ;
	private float mMinDistance = 0;
	private Criteria criteria = null; 
	static LiGeoManager instance = null;
	String providers;
	/**
	 * Creates Instance of the LiGeoManager
	 * @param callback = listener for new location
	 */
	protected  LiGeoManager( LiLocationCallback callback) throws  LiErrorHandler {
		// make the context avilable
		LiCore.getLiCore();
		// Both fine and coarse location permissions must be granted; if either is missing,
		// construction throws MISSING_LOCATION_PERMISSION.
		if (cont.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED && cont.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// make sure we have proper permissions.
			if (instance!=null){
				// we have an instance alrady
				if (LiGeoManager.callback==null){
					// we don't have a valid callback set the newConstructor callback
					LiGeoManager.callback = callback;
				}
			}else{
				// we not have an instance yet
				LiGeoManager.callback=callback;
				// get the manager
				mLocationManager = (LocationManager) cont.getSystemService(Context.LOCATION_SERVICE);
				// see if there is a provider;
				mIsNetworkProviderAvailable =  mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				mIsGpsProviderAvailable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	
		        if (mLocationManager == null) {
		    		LiLogger.LogInfo(TAG,"Could not get location manager.");
		        } else {
		            // With neither provider enabled at construction, the instance stays null, so
		            // getInstance keeps returning null.
		            if (!mIsNetworkProviderAvailable && !mIsGpsProviderAvailable) {
					   // we have no proper location provider
					   LiLogger.LogInfo(TAG,"Could not get location manager.");
					   
		            }else{
		            	LiLogger.LogInfo(TAG,"mLocationManager "+mLocationManager.toString());
		            	LiLogger.LogInfo(TAG,"mIsNetworkProviderAvailable "+String.valueOf(mIsNetworkProviderAvailable));
		            	LiLogger.LogInfo(TAG,"mIsGpsEnabled "+String.valueOf(mIsGpsEnabled));
		            	  
						instance=this;
						LiLogger.LogInfo(TAG,"Created singeltone");
		            }
		        }
										
				   
			}
		} else {
			LiLogger.LogWarning(TAG,"Missing Permission Location "); 
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.MISSING_LOCATION_PERMISSION);
		}
	}
	
	/**
	 * Creates Instance of the LiGeoManager
	 * @param callback = listener for new location
	 */
	protected LiGeoManager( LiLocationCallback callback,long updateTime, float fupdateDistance)throws  LiErrorHandler {
		// Runs the permission and singleton checks first. The time and distance set below apply to
		// this object even when it did not become the shared instance.
		this(callback);
		// Passed to requestLocationUpdates as minimum distance in meters and minimum time in
		// milliseconds. 0 means updates arrive as often as the provider delivers them.
		setmMinDistance(fupdateDistance);
		setmMinTimeUpdate(updateTime);
	}

	/**
	 * 
	 * @return a refernce to the intsance of the manger
	 */
	protected   static LiGeoManager getInstance(){
		// Callers must handle null. It is returned until a construction has succeeded with at
		// least one provider enabled.
		if (instance ==null){
			LiLogger.LogInfo(TAG,"No LigeoManager Instance.\nYou Need to Initialize Location services." +
									"\nUse LiGeoManager(ILocationFinder listener) ");
		}
			return instance;
		  	
	}
	
	/**
	 * start automatic Updates
	 */
	protected void startAutomaticUpdates (){
		// The guard makes repeated starts no-ops, so this listener is not registered twice.
		if (!mIsRunning){
			// Set before registering so the first location received is forwarded to the callback.
			setmRegisteredForAutomaticUpdates (true);
			registerForLocationUpdates();
			mIsRunning = true;
			LiLogger.LogInfo(TAG,"Location service Started");
		}
		
	}
	/**
	 * stop Automatic updates
	 */
	protected void stopAutomaticUpdates (){
		if (mIsRunning){
			setmRegisteredForAutomaticUpdates (false);
			unregisterFromLocationUpdates();
			mIsRunning=false;
			LiLogger.LogInfo(TAG,"Location service Started");
		}
		
	}
	 /**
	  * 
	  * @param updateValues whether received locations are passed on to the callback
	  */
	private void setmRegisteredForAutomaticUpdates(
			boolean updateValues) {
		this.mRegisteredForAutomaticUpdates = updateValues;
		
	}
	/**
	 * if stopped, starts the GPS provider 
	 */
	protected void setEnableGps(){
	  // The flag changes only while the provider is available. When running, updates are removed
	  // and requested again so the new provider set takes effect.
	  if (!mIsGpsEnabled && mIsGpsProviderAvailable) {
		  // Check if location Provider Exist before starting it.
		  mIsGpsEnabled = true;
		  if (mIsRunning) {
			  unregisterFromLocationUpdates();
			  registerForLocationUpdates();
		  }
	  }
	  
	  return ;
	}
	  
	/**
	 * If stopped, start network Provider
	 *
	 */
	protected  void setEnableNetwork(){
		if (!mIsNetworkEnabled && mIsNetworkProviderAvailable) {
			mIsNetworkEnabled = true;
			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
		}
		
		return ;
	} 
	 
	/**
	 * if is Running, stops the GPS provider 
	 * @return true if the GPS provider was disabled
	 */
	protected boolean setDisableGps(){
		// Returns false when GPS is already disabled or the provider is not available. In that
		// case nothing changes.
		if (mIsGpsEnabled && mIsGpsProviderAvailable) {
			mIsGpsEnabled = false;
			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
			return true;
		}else{
			return false;
		}

	}
	 
	/**
	 * if is Running, stops the Network Provider
	 *
	 */
	protected boolean setDisableNetwork(){
		if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
			mIsNetworkEnabled = false;
			if (mIsRunning) {
				unregisterFromLocationUpdates();
				registerForLocationUpdates();
			}
			return true;
		}else{
			return false;
		}
	} 

	protected long getmMinTimeUpdate() {
		return mMinTimeUpdate;
	}


	protected void setmMinTimeUpdate(long mMinTimeUpdate) {
		this.mMinTimeUpdate = mMinTimeUpdate;
	}


	protected float getmMinDistance() {
		return mMinDistance;
	}


	protected void setmMinDistance(float mMinDistance) {
		this.mMinDistance = mMinDistance;
	}

	/**
	 * 
	 * @param listener callback for new locations
	 */
	protected  void setListener( LiLocationCallback listener) {
		LiGeoManager.callback = listener;
	}	
	
	protected void setCriteria (Criteria criteria){
		this.criteria=criteria;
	}

	/**
	 * Register for automatic Updates 
	 */
	private void registerForLocationUpdates() {

		try {
			// With a criteria set, the enable flags are ignored and the platform picks the
			// provider. A null looper means callbacks use the calling thread's looper.
			if (criteria!=null){
				LiLogger.LogInfo(TAG, "Registered Network adapter");
				mLocationManager.requestLocationUpdates(mMinTimeUpdate, mMinDistance, criteria, this, null);
				
			}else{
			
				
				// Register for Network location updates.
				if (mIsNetworkEnabled && mIsNetworkProviderAvailable) {
					LiLogger.LogInfo(TAG, "Registered Network adapter");
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mMinTimeUpdate,mMinDistance, this);
				}
				// Register for GPS location updates.
				if (mIsGpsEnabled && mIsGpsProviderAvailable) {
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mMinTimeUpdate,mMinDistance, this);
				}
			}
		}catch  (SecurityException e) {
			LiLogger.LogInfo(TAG, "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
		}

		
	}

	/**
	 * unregister Automatic Updates
	 */
	private void unregisterFromLocationUpdates()
    {
            // Removes every request made with this listener, including a pending single update.
            mLocationManager.removeUpdates(this);
    }

	
	/**
	 * Reports only while automatic updates run and both providers are unavailable. The enable
	 * flags are not considered.
	 */
	private void maybeReportError(String errorMessage)
    {
            // If updates are running and no provider is left, report an error now.
            if (mIsRunning && !mIsNetworkProviderAvailable && !mIsGpsProviderAvailable)
            {
                    if (callback !=null){
                    	callback.onFailure(new LiErrorHandler(LiErrorHandler.RenbedorResponse.LOCATION_FAILS, errorMessage, null));
                    }
            }
    }
	


	/**
	 * update single location update, ignoring the Automatic Updates
	 */
	protected void updateSingleLocation() {
		try {
			 mIsSingleUpdate=true;
			 // This makes onLocationChanged forward the single fix even when automatic updates
			 // were never started.
			 mRegisteredForAutomaticUpdates=true;
			if(criteria!=null){
				
				 mLocationManager.requestSingleUpdate(criteria, this, null);
			}else{
				// GPS takes priority and network is only the fallback. If neither can be used,
				// nothing is requested and mIsSingleUpdate stays true.
				if (mIsGpsEnabled && mIsGpsProviderAvailable){
					// We give priority to GPS location updates.
					mLocationManager.requestSingleUpdate( LocationManager.GPS_PROVIDER, this, null);
					 
				}else{
					if (mIsNetworkEnabled && mIsNetworkProviderAvailable){
						mLocationManager.requestSingleUpdate( LocationManager.NETWORK_PROVIDER, this, null);
					}
				}	
			}
		} catch (SecurityException e) {
			LiLogger.LogInfo(TAG, "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
		}
		
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Ignore updates received after we've disabled ourself.
		if (mIsRunning || mIsSingleUpdate) {
			LiLogger.LogInfo(TAG,"Do automatic Update "+ Boolean.toString(mRegisteredForAutomaticUpdates));
			if (mRegisteredForAutomaticUpdates) {
				try {
					UpdatedUsersLocation(loc, callback);
				}catch( LiErrorHandler e ){
					if (callback!=null)
					callback.onFailure(e);
				}
			}
			// removeUpdates also drops the automatic registrations of this listener, so they are
			// made again when automatic updates are running.
			if (mIsSingleUpdate) {
				mIsSingleUpdate = false;
				mLocationManager.removeUpdates( this);
				if (mIsRunning)
					registerForLocationUpdates();
			}
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status other than AVAILABLE, such as out of service or temporarily unavailable,
		// marks the provider unavailable.
		boolean statusOK = (status == LocationProvider.AVAILABLE);
		// Store the new availbility and report an error if no provider is left.
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                mIsNetworkProviderAvailable = statusOK;
                LiLogger.LogInfo(TAG, "No network provider");
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
                mIsGpsProviderAvailable = statusOK;
                LiLogger.LogInfo(TAG, "No GPS Provider");
        }

        maybeReportError("The last location provider is no longer available");
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Only the availability flag changes. Running updates are not re-registered here.
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            mIsNetworkProviderAvailable = true;
            LiLogger.LogInfo(TAG, " Network Provider Enabled");
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            mIsGpsProviderAvailable = true;
            LiLogger.LogInfo(TAG, " GPS Provider Enabled");
        }

	}

	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            mIsNetworkProviderAvailable = false;
            LiLogger.LogInfo(TAG, " Network Provider Disabled");
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            mIsGpsProviderAvailable = false;
            LiLogger.LogInfo(TAG, " GPS Provider Disabled");
        }

        maybeReportError("The last location provider was disabled");

	}
	/**
	 * Requests a single location update and passes it to the given callback,
	 *        or to the registered callback if none is given.
	 *       
	 */
	protected void getSingleLocation(final LiLocationCallback locationCallback){
		final LiLocationCallback lilocationCallback;
		
			// The shared callback is read once, now. A later setListener does not redirect this
			// request.
			if (locationCallback == null) {
				lilocationCallback = callback;
			} else {
				lilocationCallback = locationCallback;
			}
			
		// A separate listener, so this request bypasses mIsRunning, mIsSingleUpdate and the
		// automatic flag.
		LocationListener getSingleLocationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}

			@Override
			public void onLocationChanged(Location location) {
				
				LiLogger.LogInfo("Location", "Received Location");
				if (lilocationCallback != null) {
					lilocationCallback.getLastBestLocation(new LiLocation(
							location));
				}
				// The first fix removes this listener, so when both GPS and network were
				// requested, the second request is cancelled.
				mLocationManager.removeUpdates(this);
			}
		};
		try {
			if (criteria != null) {
				mLocationManager.requestSingleUpdate(criteria,
						getSingleLocationListener, null);
				LiLogger.LogInfo("Location", "Requested with Criteria Location");
			} else {
				if (mIsGpsEnabled && mIsGpsProviderAvailable) {
					mLocationManager.requestSingleUpdate(
							LocationManager.GPS_PROVIDER,
							getSingleLocationListener, null);
					LiLogger.LogInfo("Location", "Requested with GPS_PROVIDER Location");
				}
				// Network is requested whether or not it was disabled with setDisableNetwork, and
				// also alongside GPS.
				if (mIsNetworkProviderAvailable){
					mLocationManager.requestSingleUpdate(
							LocationManager.NETWORK_PROVIDER,
							getSingleLocationListener, null);
				}
					LiLogger.LogInfo("Location", "Requested with NETWORK_PROVIDER Location");
			}
		} catch (SecurityException e) {
			LiLogger.LogInfo(TAG, "Caught security exception registering for location updates from system. This should only happen in DumpRenderTree.");
		}

	}


}
