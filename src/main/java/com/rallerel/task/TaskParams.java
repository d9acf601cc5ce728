/*
 * A string-keyed bag of task inputs. getString returns a value's toString, or null for an absent
 * key or a null value.
 */
package com.rallerel.task;

import java.util.HashMap;

import org.apache.http.HttpException;

/**
 * Named values handed to a GenericTask.
 */
public class TaskParams {

	private HashMap<String, Object> params = new HashMap<String, Object>();

	public void put(String key, Object value) {
		params.put(key, value);
	}

	public String getString(String key) throws HttpException {
		Object value = params.get(key);
		return value == null ? null : value.toString();
	}
}
