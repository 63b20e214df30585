/*
 * Holds one saved place (id, creation and update timestamps, coordinates, description, address)
 * and converts it to and from a JSONObject. toJson and fromJson use the same keys, so an object
 * written by one can be read back by the other. The description is stored under the key "name".
 * fromJson also checks its input and returns null instead of a bean when a key other than
 * "address" is missing or a check fails.
 */
package it.evrovex.myplaces;

import com.dorvatec.Logger;

import java.io.Serializable;

import org.json.JSONObject;

public class MyPlaceBean implements Serializable {
	private long id;
	private long creationTMS;
	private long updateTMS;
	private double latitude;
	private double longitude;
	private String description;
	private String address;

	public MyPlaceBean() {

	}

	/**
	 * Leaves creationTMS and updateTMS at 0, so callers must set them separately.
	 */
	public MyPlaceBean(long id, double lat, double lon, String descrizione,
			String address) {

		this.id = id;
		this.latitude = lat;
		this.longitude = lon;
		this.description = descrizione;

		this.address = address;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCreationTMS() {
		return creationTMS;
	}

	public void setCreationTMS(long creationTMS) {
		this.creationTMS = creationTMS;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public void setLatitude(double d) {
		this.latitude = d;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public void setLongitude(double d) {
		this.longitude = d;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String descrizione) {
		this.description = descrizione;
	}

	public long getUpdateTMS() {
		return updateTMS;
	}

	public void setUpdateTMS(long updateTMS) {
		this.updateTMS = updateTMS;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Joins the two values with a comma: 45.07 and 7.68 give "45.07,7.68".
	 */
	public String getCoordinate() {
		return latitude + "," + longitude;
	}

	/**
	 * True unless both coordinates are exactly 0. Unlike fromJson, it treats a place at latitude
	 * 0, longitude 12 as valid.
	 */
	boolean isValid() {
		if (this.latitude != 0 || this.longitude != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Logs the description and returns null if any put fails.
	 */
	public JSONObject toJson() {
		JSONObject ret = null;

		try {
			ret = new JSONObject();

			ret.put("id", this.id);
			ret.put("creationTMS", this.creationTMS);
			ret.put("updateTMS", this.updateTMS);
			ret.put("latitude", this.latitude);
			ret.put("longitude", this.longitude);
			ret.put("name", this.description);
			ret.put("address", this.address);

		} catch (Exception e) {
			Logger.error("Error persisting item: " + this.description);
			ret = null;
		}

		return ret;
	}

	/**
	 * A missing key other than "address" makes its getter throw; toJson leaves "address" out when
	 * it is null, so a missing address reads back as null. A throw and each explicit check below
	 * land in the catch, which logs the message and returns null.
	 */
	public static MyPlaceBean fromJson(JSONObject obj) {
		MyPlaceBean bean = new MyPlaceBean();
		try {
			bean.setId( obj.getLong("id") );
			bean.setCreationTMS( obj.getLong("creationTMS") );
			bean.setUpdateTMS( obj.getLong("updateTMS") );
			bean.setLatitude( obj.getDouble("latitude") );
			bean.setLongitude( obj.getDouble("longitude") );
			bean.setDescription( obj.getString("name") );
			bean.setAddress( obj.optString("address", null) );
			
			if( null==bean.getDescription() ){
				throw new RuntimeException("Invalid name");
			}
			
			// Rejects either coordinate being exactly 0, so a place on the equator or the prime
			// meridian cannot be read back.
			if( 0==bean.getLatitude() ){
				throw new RuntimeException("Invalid Latitude");
			}
			
			if( 0==bean.getLongitude() ){
				throw new RuntimeException("Invalid Longitude");
			}
		} catch (Exception e) {
			bean = null;
			Logger.error("Error creating PLACE from json: "+e.getMessage());
		}
		return bean;
	}

}
