/*
 * Persists the generator's settings and dictionary path in a private SharedPreferences file. It
 * also does the Android-side work around generation: clipboard access, the storage permission
 * check, and copying a bundled sample dictionary to external storage. It extends
 * PasswordGenerator, so the view model reaches generation calls through the same object. The
 * dictionary path is kept in memory and mirrored under its own preference key, separate from the
 * path saved with the other settings.
 */
package com.taldetor.keygen.ui.fragments.main

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.taldetor.keygen.R
import com.taldetor.keygen.generator.PasswordGenerator
import com.taldetor.keygen.items.ItemState
import java.io.File
import java.io.IOException

class SettingsStore(private val appContext: Context) : PasswordGenerator() {
    companion object {
        private const val PERM_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"

        // save value keys
        private const val KEY_BIG_CHARS = "SET_BIG_CHARS"
        private const val KEY_SMALL_CHARS = "SET_SMALL_CHARS"
        private const val KEY_DIGITAL_CHARS = "SET_DIGITAL_CHARS"
        private const val KEY_SYMBOLS_CHARS = "SET_SYMBOLS_CHARS"
        private const val KEY_IS_CUSTOM_CHARS = "SET_IS_CUSTOM_CHARS"
        private const val KEY_CUSTOM_CHARS = "SET_CUSTOM_CHARS"
        private const val KEY_IS_DICTONARY_PATH = "SET_IS_DICTONARY_PATH"
        private const val KEY_DICTONARY_PATH = "SET_DICTONARY_PATH"
        private const val KEY_MIN_LENGTH = "SET_MIN_LENGTH"
        private const val KEY_MAX_LENGTH = "SET_MAX_LENGTH"
        private const val KEY_SAVED_PATH = "SETTINGS_DICTONARY_PATH"
    }

    /**
     * Fetched from the context on every access, under the file name appSettings.
     */
    private val prefs : SharedPreferences
        get() = appContext.getSharedPreferences("appSettings", Context.MODE_PRIVATE)
    /**
     * In-memory copy of the saved path; empty means either not loaded yet or never set.
     */
    private var dictionaryPath = ""
    /**
     * Thirty-two choices, 1 through 32 inclusive.
     */
    val lengthOptions = (1..32).toList()

    /**
     * Copies the text to the clipboard with the app context.
     */
    fun copyToClipboard(text: String) = copyToClipboard(appContext, text)
    fun hasStoragePermission() = ContextCompat.checkSelfPermission(appContext, PERM_WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /**
     * Writes the raw test_dict resource to dict_sample.txt in a tmp folder on external storage,
     * overwriting any earlier copy, and returns that path. An IOException yields null instead.
     * Both streams are closed by use.
     */
    fun copySampleDictionary() : String? {
        try {
            val dir = File(Environment.getExternalStorageDirectory(), "tmp")
            dir.mkdirs()
            val dictFile = File(dir, "dict_sample.txt")
            dictFile.outputStream().use { currentOut ->
                appContext.resources.openRawResource(R.raw.test_dict).use { dictIn ->
                    dictIn.copyTo(currentOut)
                }
            }
            return dictFile.path
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * A non-empty cached path is returned without touching preferences. Otherwise the stored
     * value, or empty when absent, is cached and returned, so an unset path is re-read on each
     * call.
     */
    fun getDictionaryPath(): String {
        if (dictionaryPath.isNotEmpty()) {
            return dictionaryPath
        }
        val storedPath = prefs.getString(KEY_SAVED_PATH, null)
        dictionaryPath = storedPath ?: ""
        return dictionaryPath
    }

    fun setDictionaryPath(path: String) {
        this.dictionaryPath = path
        prefs.edit { this.putString(KEY_SAVED_PATH, path) }
    }

    /**
     * Written in one edit block, so all ten values are applied together.
     */
    fun saveSettings(state: ItemState) {
        prefs.edit {
            putBoolean(KEY_BIG_CHARS, state.bigChars)
            putBoolean(KEY_SMALL_CHARS, state.smallChars)
            putBoolean(KEY_DIGITAL_CHARS, state.digitalChars)
            putBoolean(KEY_SYMBOLS_CHARS, state.symbolsChars)
            putBoolean(KEY_IS_CUSTOM_CHARS, state.customCharsEnabled)
            putString(KEY_CUSTOM_CHARS, state.customChars)
            putBoolean(KEY_IS_DICTONARY_PATH, state.dictonaryPathEnabled)
            putString(KEY_DICTONARY_PATH, state.dictonaryPath)
            putInt(KEY_MIN_LENGTH, state.minimumLength)
            putInt(KEY_MAX_LENGTH, state.maximumLength)
        }
    }

    fun loadSettings() : ItemState {
        val bigChars = prefs.getBoolean(KEY_BIG_CHARS, false)
        val smallChars = prefs.getBoolean(KEY_SMALL_CHARS, false)
        val digitalChars = prefs.getBoolean(KEY_DIGITAL_CHARS, false)
        val symbolsChars = prefs.getBoolean(KEY_SYMBOLS_CHARS, false)
        val isCustomChars = prefs.getBoolean(KEY_IS_CUSTOM_CHARS, false)
        val customChars = prefs.getString(KEY_CUSTOM_CHARS, "") ?: ""
        val isDictionaryPath = prefs.getBoolean(KEY_IS_DICTONARY_PATH, false)
        val dictionaryPath = prefs.getString(KEY_DICTONARY_PATH, "") ?: ""
        // With nothing saved, both lengths default to 6 and every flag defaults to false.
        val minLength = prefs.getInt(KEY_MIN_LENGTH, 6)
        val maxLength = prefs.getInt(KEY_MAX_LENGTH, 6)
        return ItemState(
            bigChars, smallChars, digitalChars, symbolsChars,
            isCustomChars, customChars, isDictionaryPath, dictionaryPath,
            minLength, maxLength
        )
    }
}
