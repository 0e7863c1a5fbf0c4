/*
 * Starts app-wide logging once per process, in Application.onCreate, before any activity is
 * created.
 */
package com.taldetor.keygen

import android.app.Application
import timber.log.Timber

class KeygenApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Timber warnings and errors become Crashlytics non-fatal reports.
        Timber.plant(CrashlyticsTree())
    }
}
