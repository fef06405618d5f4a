package renbedor.LiCore;

import android.location.Location;

import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;

/**
 * Extends the android objects, 
 *<br>
 *Class created to support float and integer (micro degree) coordinates and a Json representation
 *
 */
public final class LiLocation extends Location {
	float longitude;
	float latitude;
	
	/**
	 * Degrees times 1E6 gives micro degrees. For example, 12.5 becomes 12500000, and the int cast
	 * truncates toward zero, so -0.0000015 becomes -1.
	 */
	private  float microDegreeFactor =  1E6f;
     
    String TAG = LiLocation.class.getSimpleName();

	/**
	 * constructor from two floats; out of range values are reset to 0
	 * @param inLongitude
	 * @param inLatitude
	 */
	public LiLocation(float inLongitude, float inLatitude){
		// Created with an empty provider name.
		super("");
		// If either value is out of range, both are reset to 0.
		if (inLongitude < -180 || inLongitude > 180 || inLatitude < -90 || inLatitude > 90 ) {
			LiLogger.LogWarning(TAG, "Longitude values need to be between -90 to 90."+"/n" +"Latitude values need to be between -180 to 180.");
			inLatitude = 0;
			inLongitude =0;
		}
		setLongitude(inLongitude);
		setLatitude(inLatitude);
		// The float copies are kept apart from the double values held by Location.
		this.longitude = inLongitude;
		this.latitude = inLatitude;
	}

	/**
	 * Android Location Constructor 
	 * @param l
	 */
	public LiLocation(Location l) {
		super(l);
		// The cast to float keeps only about seven significant digits.
		longitude = (float) (l.getLongitude());
		latitude = (float) (l.getLatitude());
	}
	
	public float getLongitudeFloat(){
		return longitude;
	}

	
	public float getLatitudeFloat(){
		return latitude;
	}
	

	
	/**
	 * Gets AS integer geoPoints 
	 */
	public int getLongitudeInt()       { return (int) (getLongitude() *  microDegreeFactor); }
	
	/**
	 * Gets AS integer geoPoints 
	 */
    public int getLatitudeInt()        { return (int) (getLatitude() * microDegreeFactor); }
    
    /**
     * Create Json array(long, lat)
     * @return
     */
    public LiJSONArray getJsonArrayRepresentation(){
    	LiJSONArray jarray = new LiJSONArray();
    	try {
			// Order is longitude then latitude. On error, the array built so far is returned.
			jarray.put(longitude);
	    	jarray.put(latitude);
		} catch (LiJSONException e) {
			e.printStackTrace();
		}
    	return jarray;
    }
    
}
