// Stand-in for the Android licensing library's callback type, which no registry serves:
// only the members that CubeWallpaper2 uses.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	/**
	 * The library's enum holds more codes, such as INVALID_PACKAGE_NAME and MISSING_PERMISSION.
	 */
	enum ApplicationErrorCode {
		NOT_MARKET_MANAGED
	}
}
