/*
 * Measures great-circle distances in metres with Location.distanceBetween between a user position
 * and places, pharmacies or cities. It either picks the single nearest place, builds maps from
 * item to distance, or sorts cities by distance. Coordinates carries the user position into the
 * lookup methods. Pharmacies without their own coordinates fall back to their locality's
 * coordinates, which are fetched through DatabaseHelper.
 */
package com.priviza.pharmacyguidecy.util;

import android.location.Location;

import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.data.Place;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class LocationTools {
	
	public static final String TAG = LocationTools.class.getName();
	/**
	 * Given in metres, the same unit distanceBetween writes into its results array, so the two
	 * compare directly.
	 */
	public static final float DEFAULT_NEAREST_DISTANCE = 10000;
	
	public static Coordinates getGeoPoint(Place place) {
		return new Coordinates(place.getLat(), place.getLng());
	}

	public static Coordinates getGeoPoint(double lat, double lng) {
		return new Coordinates(lat, lng);
	}
	
	public static Place findNearestPlace(Collection<Place> places, Coordinates coordinates) {
		return findNearestPlace(places, coordinates, DEFAULT_NEAREST_DISTANCE);
	}

	/**
	 * Gives Place.UNKNOWN_PLACE when no place lies strictly within maxDistance. When two places
	 * are equally near, the first one iterated is kept, because the test below is strict.
	 */
	public static Place findNearestPlace(Collection<Place> places, Coordinates coordinates, float maxDistance) {
		float minDistance = Float.MAX_VALUE;
		
		Place nearestPlace = Place.UNKNOWN_PLACE;
		
		//
		// Find user's coordinates
		double userLat = coordinates.lat;
		double userLng = coordinates.lng;
		
		//
		// Iterate over places
		float[] results = new float[1];
		float distance;
		for (Place place : places) {
			Location.distanceBetween(userLat, userLng, place.getLat(), place.getLng(), results);
			distance = results[0]; //distance in meters
			if (distance < minDistance && distance < maxDistance) {
				minDistance = distance;
				nearestPlace = place;
			}
		}
		return nearestPlace;
	}
	
	public static Map<Pharmacy, Float> getNearbyPharmaciesAndDistance(DatabaseHelper databaseHelper, Vector<Pharmacy> pharmacies, Coordinates coordinates) {
		return getNearbyPharmaciesAndDistance(databaseHelper, pharmacies, coordinates, DEFAULT_NEAREST_DISTANCE);
	}
	
	/**
	 * Every pharmacy in the input gets an entry, whatever its distance. Pharmacies lacking their
	 * own coordinates are measured to the centre of their locality, looked up by UUID in the
	 * database.
	 */
	public static Map<Pharmacy, Float> getNearbyPharmaciesAndDistance(DatabaseHelper databaseHelper, Vector<Pharmacy> pharmacies, Coordinates coordinates, float maxDistance) {
		Map<Pharmacy, Float> nearbyPharmacies = new HashMap<Pharmacy, Float>();
		
		//
		// Find user's coordinates
		double userLat = coordinates.lat;
		double userLng = coordinates.lng;
		
		//
		// Iterate over pharmacies
		float distance;
		float[] results = new float[1];
		for (Pharmacy pharmacy : pharmacies) {
			if (pharmacy.containsCoordinates()) {
				Location.distanceBetween(userLat, userLng, pharmacy.getLat(), pharmacy.getLng(), results);
				distance = results[0]; //distance in meters
			} else {
				Locality locality = databaseHelper.getLocalityByUUID(pharmacy.getLocalityUUID());
				Location.distanceBetween(userLat, userLng, locality.getLat(), locality.getLng(), results);
				distance = results[0]; //distance in meters
			}
			nearbyPharmacies.put(pharmacy, distance);
		}
		return nearbyPharmacies;
	}

	/**
	 * Keeps only cities at or within maxDistance. The bound is inclusive here, unlike the strict
	 * bound in findNearestPlace.
	 */
	public static Map<City, Float> getNearbyCitiesAndDistance(DatabaseHelper databaseHelper, Collection<City> cities, Coordinates coordinates, float maxDistance) {
		//
		// Initialize map
		Map<City, Float> nearbyCities = new HashMap<City, Float>();

		//
		// Find user's coordinates
		double userLat = coordinates.lat;
		double userLng = coordinates.lng;
		
		//
		// Iterate over cities
		float distance;
		float[] results = new float[1];
		for (City city : cities) {
			Location.distanceBetween(userLat, userLng, city.getLat(), city.getLng(), results);
			distance = results[0]; //distance in meters
			if (distance <= maxDistance) {
				nearbyCities.put(city, distance);
			}
		}
		
		return nearbyCities;
	}

	/**
	 * Sorts the vector in place, nearest city to the user first, with distances taken in
	 * kilometres. If userLocation is null, the order is left unchanged. For example, city A at 3
	 * km and city B at 1.5 km makes compare(A, B) return 1, so B goes first.
	 */
	public static void sort(Vector<City> cities, final Location userLocation) {
		final float[] results = new float[1];
		if(userLocation != null){
		Collections.sort(cities, new Comparator<City>() {
				  @Override
				  public int compare(City city1, City city2) {
					  
					  Location.distanceBetween(city1.getLat(), city1.getLng(), userLocation.getLatitude(), userLocation.getLongitude(), results);
					  float distance1 =  results[0] / 1000f;
					  Location.distanceBetween(city2.getLat(), city2.getLng(), userLocation.getLatitude(), userLocation.getLongitude(), results);
					  float distance2 =  results[0] / 1000f;
					  int distanceComparison = 0;
					  if (distance1 < distance2) {
						  distanceComparison = -1;
					  } else if (distance1 > distance2) {
						  distanceComparison = 1;
					  }
					  
				      return distanceComparison;
				  }
				});
		}
	}
	
	/**
	 * Returns kilometres, not metres. A missing location gives positive infinity, which compares
	 * greater than any real distance.
	 */
	public static float distanceBetween(Pharmacy pharmacy, Location userLocation) {
		if (userLocation == null) {
			return Float.POSITIVE_INFINITY;
		}
		double userLat = userLocation.getLatitude();
		double userLng = userLocation.getLongitude();
		float[] results = new float[1];
		Location.distanceBetween(pharmacy.getLat(), pharmacy.getLng(), userLat, userLng, results);
		return results[0] / 1000f;
	}
	
	/**
	 * The fields are private but are read directly by LocationTools. The constructor is
	 * package-private, so code outside this package gets instances through getGeoPoint.
	 */
	public final static class Coordinates {
		private double lat;
		private double lng;
		
		Coordinates(double lat, double lng){
			this.lat = lat;
			this.lng = lng;
		}
	}
	
}
