/*
 * Key names for SharedPreferences; CACHE_AREA_STATE marks whether the value under CACHE_AREA_KEY
 * has been stored.
 */
package com.rallerel.app;

public class Preferences {

	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	public static final String CURRENT_USER_ID = "current_user_id";
	
	//缓存地区
	public static final String CACHE_AREA_STATE = "cache_area_state";
	public static final String CACHE_AREA_KEY = "cache_area_key";
	
	//缓存医院
	public static final String CACHE_HOSPITAL_KEY = "cache_hos_key";
}
