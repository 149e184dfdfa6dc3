// Stand-in for the Android licensing library's checker, which no registry serves. There is no
// licence server here, so every check is refused.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		// Answers at once on the caller's thread, while the library's checker asks the licensing
		// service and answers later.
		callback.dontAllow();
	}
}
