/*
 * Stand-in for the AMap location SDK's error of a fix: 0 means the fix is good.
 */
package com.amap.api.location;

public class AMapLocException extends Exception {
	private final int mErrorCode;

	public AMapLocException(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
