/*
 * Stores and reads cached area and hospital JSON strings in a caller-supplied SharedPreferences.
 * Area data uses one fixed key plus a boolean flag. Each hospital gets its own key, built by
 * getCacheKeyByPer from a shared prefix and the hospital code. Readers parse the stored string and
 * return null when parsing fails.
 */
package com.rallerel.cache;

import android.content.SharedPreferences;
import android.util.Log;

import com.rallerel.app.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheService {

	private static final String TAG = "CacheService";

	/**
	 * 缓存地区
	 * @param preferences
	 * @param val
	 */
	public void setCacheArea(SharedPreferences preferences, String val) {

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Preferences.CACHE_AREA_KEY, val);
		// The flag is what hasCacheArea checks, so callers can tell a stored area apart from no
		// area at all.
		editor.putBoolean(Preferences.CACHE_AREA_STATE, true);
		// commit writes synchronously, so a read right after this call sees the new value.
		editor.commit();

		Log.i(TAG, "缓存 [地区] 值[" + val + "]");
	}

	/**
	 * 检查地区否已经缓存
	 * @param preferences
	 * @return
	 */
	public boolean hasCacheArea(SharedPreferences preferences) {

		boolean bResult = preferences.getBoolean(Preferences.CACHE_AREA_STATE, false);
		Log.i(TAG, "检查地区是否已经缓存[" + bResult +"]");
		
		return bResult;
	}

	/**
	 * 获取缓存地区
	 * @param preferences
	 * @return
	 */
	public JSONArray getCacheArea(SharedPreferences preferences) {

		JSONArray areaJSON = null;
		// With nothing stored, the default "[]" parses to an empty array rather than null. A
		// stored string that is not valid JSON yields null instead.
		String strAreaJSON = preferences.getString(Preferences.CACHE_AREA_KEY, new JSONArray().toString());

		try 
		{
			areaJSON = new JSONArray(strAreaJSON);
			Log.i(TAG, "获取地区缓存 值[" + strAreaJSON + "]");
		} catch (JSONException e) {
			Log.i(TAG, "获取地区缓存失败");
			Log.e(TAG, e.getMessage(), e);
		}

		return areaJSON;
	}

	/**
	 * 缓存医院
	 * @param preferences
	 * @param val
	 */
	public void setCacheHospital(SharedPreferences preferences, String hospitalCode, String val) {

		SharedPreferences.Editor editor = preferences.edit();
		// For example, hospital code "H01" is stored under "cache_hos_key_H01".
		editor.putString(getCacheKeyByPer(Preferences.CACHE_HOSPITAL_KEY, hospitalCode), val);
		editor.commit();

		Log.i(TAG, "缓存医院,医院代码[" + hospitalCode +"],值[" + val + "]");
	}

	/**
	 * 获取医院缓存
	 * @param preferences
	 * @param hospitalCode
	 * @return
	 */
	public JSONObject getCacheHospital(SharedPreferences preferences, String hospitalCode) {

		JSONObject hospitalJSON = null;
		// A null default separates "never cached", logged as not found, from a stored value that
		// fails to parse; both cases return null.
		String strHospitalJSON = preferences.getString(getCacheKeyByPer(Preferences.CACHE_HOSPITAL_KEY, hospitalCode), null);
		if (null != strHospitalJSON) 
		{
			try 
			{
				hospitalJSON = new JSONObject(strHospitalJSON);
				Log.i(TAG, "获取医院缓存成功,医院代码[" + hospitalCode + "],值[" + strHospitalJSON + "]");
			} catch (JSONException e) {
				Log.i(TAG, "获取医院缓存失败,医院代码[" + hospitalCode + "]");
				Log.e(TAG, e.getMessage(), e);
			}
		}
		else
		{
			Log.i(TAG, "医院缓存未找到,医院代码[" + hospitalCode + "]");
		}
		
		return hospitalJSON;
	}
	
	/**
	 * Joins the prefix and key with "_"; a null key becomes the text "null" through string
	 * concatenation.
	 */
	public String getCacheKeyByPer( String per, String key) {
		return per + "_" + key;
	}
}
