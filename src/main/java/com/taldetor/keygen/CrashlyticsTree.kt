/*
 * Timber tree that forwards warnings and above to Crashlytics, drops verbose and debug logs, and
 * wraps a message with no throwable in a RuntimeException.
 */
package com.taldetor.keygen

import android.util.Log
import com.crashlytics.android.Crashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return
        }

        if (t == null) {
            Crashlytics.logException(RuntimeException(message))
        } else {
            Crashlytics.logException(t)
        }
    }
}
