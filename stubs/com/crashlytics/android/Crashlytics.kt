// Stand-in for the Crashlytics SDK, which is not served and whose service can't be reached here:
// it only writes each non-fatal report to the Android log under the tag Crashlytics.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    fun logException(throwable: Throwable) {
        Log.e("Crashlytics", "non-fatal report", throwable)
    }
}
