package com.galsanor.auctioneer.tools;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Keeps a list of strings under one preference key, stored as a JSON array.
 */
public class SpArrayHelper {
	SharedPreferences mSharedPreferences;
	Gson gson = new Gson();

	public SpArrayHelper(SharedPreferences sharedPreferences) {
		mSharedPreferences = sharedPreferences;
	}

	/**
	 * Returns the saved list, or an empty one when nothing is saved under the key yet.
	 */
	public ArrayList<String> getArray(String key) {
		// A missing key yields a null string, for which Gson returns null rather than throwing.
		// The anonymous TypeToken keeps the element type.
		ArrayList<String> array = gson.fromJson(mSharedPreferences.getString(key, null),
				new TypeToken<ArrayList<String>>() {
				}.getType());
		return array == null ? new ArrayList<String>() : array;
	}

	public void saveArray(String key, ArrayList<String> array) {
		// apply() writes to disk later, but reads through the same preferences see the list at
		// once.
		mSharedPreferences.edit().putString(key, gson.toJson(array)).apply();
	}
}
