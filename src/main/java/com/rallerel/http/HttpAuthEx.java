/*
 * A checked exception that adds no fields or constructors of its own.
 */
package com.rallerel.http;

public class HttpAuthEx extends Exception {

	private static final long serialVersionUID = -1071497926411127035L;
}
