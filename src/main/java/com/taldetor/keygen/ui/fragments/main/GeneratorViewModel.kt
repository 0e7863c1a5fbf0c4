/*
 * Turns user actions on the generator screen into LiveData updates. Each public method checks its
 * input, calls a SettingsStore built from the application, and then posts either data or an
 * integer message code from the companion, sometimes with a path string. The mutable holders stay
 * private behind read-only views. Creation posts the length options and the saved settings, so
 * observers receive them once they subscribe.
 */
package com.taldetor.keygen.ui.fragments.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.taldetor.keygen.items.ItemPasswordConfig
import com.taldetor.keygen.items.ItemState
import com.taldetor.keygen.util.ConsumableValue
import com.taldetor.keygen.util.asLiveData
import java.io.File
import java.io.IOException

class GeneratorViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        // message types posted through messages
        const val MSG_PASSWORD_COPIED = 1
        const val MSG_NO_CHARS_SELECTED = 2
        const val MSG_UNABLE_TO_READ_DICT = 3
        const val MSG_UNABLE_TO_PARSE_DICT = 4
        const val MSG_UNABLE_TO_COPY_DICT = 5
        const val MSG_TOO_MANY_ITEMS = 6
        /**
         * Codes 10 to 12 come from validateConfig and prepareDictionary; only MSG_SELECT_DICT
         * carries a string, which is the dictionary path.
         */
        const val MSG_ASK_PERMISSION = 10
        const val MSG_ASK_COUNT = 11
        const val MSG_SELECT_DICT = 12

        /**
         * Checked in postResult: a count of 1000 is published, while 1001 gets MSG_TOO_MANY_ITEMS.
         */
        private const val MAX_ITEMS = 1000
    }

    private val passwordResultEvents = MutableLiveData<ConsumableValue<Pair<ItemPasswordConfig, Int>>>()
    private val dictionaryPathData = MutableLiveData<String>()
    private val loadingState = MutableLiveData<Boolean>()
    private val generatedPasswordData = MutableLiveData<String>()
    private val lengthOptionsData = MutableLiveData<List<Int>>()
    private val messageEvents = MutableLiveData<ConsumableValue<Pair<Int, String?>>>()
    private val settingsStateEvents = MutableLiveData<ConsumableValue<ItemState>>()

    val passwordResults = passwordResultEvents.asLiveData()
    val generatedPassword = generatedPasswordData.asLiveData()
    val lengthOptions = lengthOptionsData.asLiveData()
    val messages = messageEvents.asLiveData()
    val loading = loadingState.asLiveData()
    val dictionaryPath = dictionaryPathData.asLiveData()
    val settingsState = settingsStateEvents.asLiveData()

    private val settingsStore = SettingsStore(application)

    init {
        lengthOptionsData.postValue(settingsStore.lengthOptions)
        val settings = settingsStore.loadSettings()
        settingsStateEvents.postValue(ConsumableValue(settings))
    }

    /**
     * An empty selection and an empty built charset both stop with MSG_NO_CHARS_SELECTED before
     * loading starts. Every return after setLoading(true) clears the flag again.
     */
    fun generatePassword(passConfig: ItemPasswordConfig) {
        if (!passConfig.hasAnyChars()) {
            postMessage(MSG_NO_CHARS_SELECTED)
            return
        }
        val chars = settingsStore.buildCharset(passConfig)
        if (chars.isEmpty()) {
            postMessage(MSG_NO_CHARS_SELECTED)
            return
        }
        setLoading(true)
        val dictWords = ArrayList<String>()
        // A blank path means characters only. A dictionary that yields no words posts
        // MSG_UNABLE_TO_PARSE_DICT, and an IOException posts MSG_UNABLE_TO_READ_DICT.
        if (passConfig.dictonaryPath.isNotEmpty()) {
            try {
                val words = settingsStore.loadWords(passConfig.dictonaryPath, passConfig.maximumLength)
                if (words.isEmpty()) {
                    postMessage(MSG_UNABLE_TO_PARSE_DICT)
                    setLoading(false); return
                }
                dictWords.addAll(words)
            } catch (e: IOException) {
                postMessage(MSG_UNABLE_TO_READ_DICT)
                setLoading(false)
                e.printStackTrace()
                return
            }
        }

        val password = settingsStore.generatePassword(chars, passConfig.minimumLength, passConfig.maximumLength, dictWords)
        generatedPasswordData.postValue(password)
        setLoading(false)
    }

    /**
     * An empty password copies nothing and posts no message; the else branch only gives the
     * expression a Unit value.
     */
    fun copyPassword(password: String) = if (password.isNotEmpty()) {
        settingsStore.copyToClipboard(password)
        postMessage(MSG_PASSWORD_COPIED)
    } else {}

    private fun setLoading(isLoading: Boolean) = this.loadingState.postValue(isLoading)

    fun postResult(count: Int, config: ItemPasswordConfig) = if (count > MAX_ITEMS) {
        postMessage(MSG_TOO_MANY_ITEMS)
    } else {
        passwordResultEvents.postValue(ConsumableValue(Pair(config, count)))
    }

    private fun postMessage(type: Int, message: String? = null) = messageEvents.postValue(ConsumableValue(Pair(type, message)))

    /**
     * Only the character selection is checked here; a usable config leads to MSG_ASK_COUNT.
     */
    fun validateConfig(config: ItemPasswordConfig) {
        if (config.hasAnyChars()) {
            postMessage(MSG_ASK_COUNT)
        } else {
            postMessage(MSG_NO_CHARS_SELECTED)
        }
    }

    /**
     * File.length() is 0 both for an empty file and for a missing one, so either case posts
     * MSG_UNABLE_TO_PARSE_DICT and keeps the old path. Otherwise the path is published and
     * persisted.
     */
    fun selectDictionary(path: String) {
        val dictFile = File(path)
        val isValidFile = dictFile.length() > 0
        if (isValidFile) {
            dictionaryPathData.postValue(path)
            settingsStore.setDictionaryPath(path)
        } else {
            postMessage(MSG_UNABLE_TO_PARSE_DICT)
        }
    }

    /**
     * Without storage permission, only MSG_ASK_PERMISSION is posted. With it, the stored path is
     * sent as MSG_SELECT_DICT. If no path is stored, the bundled sample is copied, saved and sent,
     * or MSG_UNABLE_TO_COPY_DICT is posted when copying returns null.
     */
    fun prepareDictionary() {
        if (settingsStore.hasStoragePermission()) {
            val currentDict = settingsStore.getDictionaryPath()
            if (currentDict.isEmpty()) {
                setLoading(true)
                val newPath = settingsStore.copySampleDictionary()
                if (newPath == null) {
                    postMessage(MSG_UNABLE_TO_COPY_DICT)
                } else {
                    settingsStore.setDictionaryPath(newPath)
                    postMessage(MSG_SELECT_DICT, newPath)
                }
                setLoading(false)
            } else {
                postMessage(MSG_SELECT_DICT, currentDict)
            }
        } else {
            postMessage(MSG_ASK_PERMISSION)
        }
    }

    fun saveSettings(config: ItemState) = settingsStore.saveSettings(config)
}
