/*
 * Rewrites paths for display. normalizePath replaces a leading external storage root with /sdcard
 * and adds a separator when the remainder lacks one. It then adds or strips one trailing separator
 * to match endWithSlash.
 */
package com.taldetor.keygen.util

import android.annotation.SuppressLint
import android.os.Environment
import java.io.File

object StoragePaths {
    @SuppressLint("SdCardPath")
    fun normalizePath(path: String, endWithSlash: Boolean = false): String {
        var result = path
        val externalRoot = Environment.getExternalStorageDirectory().path
        if (result.startsWith(externalRoot)) {
            val ending = result.substring(Environment.getExternalStorageDirectory().path.length)
            // For root R, R plus "/Download/" leaves the remainder "/Download/", which becomes
            // "/sdcard/Download/" here and "/sdcard/Download" after trimming.
            result = if (ending.isNotEmpty() && ending[0] != File.separatorChar) {
                "/sdcard/" + ending
            } else {
                "/sdcard" + ending
            }
        }
        // Paths shorter than two characters are left as they are, so "/" is never trimmed to an
        // empty string.
        if (result.length >= 2) {
            if (endWithSlash && result.last() != File.separatorChar) {
                result = "$result${File.separatorChar}"
            } else if (!endWithSlash && result.last() == File.separatorChar) {
                result = result.substring(0, result.length - 1)
            }
        }
        return result
    }
}
