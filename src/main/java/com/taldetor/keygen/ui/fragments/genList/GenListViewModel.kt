/*
 * Keeps a list of generated passwords for a screen and reports its changes through LiveData.
 * Creation prepares the generator and fills the list with count passwords. Entries can then be
 * regenerated, copied or joined into one message, with a loading flag set around the background
 * work.
 */
package com.taldetor.keygen.ui.fragments.genList

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.taldetor.keygen.items.ItemPasswordConfig
import com.taldetor.keygen.util.ConsumableValue
import com.taldetor.keygen.util.asLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException

class GenListViewModel(application: Application, config: ItemPasswordConfig, count: Int)
    : AndroidViewModel(application) {
    private val job = Job()
    /**
     * Coroutines run on the main thread as children of job, so cancelling job in onCleared stops
     * any that are still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    private val generator = GenListModel(config)
    private val mutableChangedIndex = MutableLiveData<Int>()
    private val mutableMessageCodes = MutableLiveData<ConsumableValue<Int>>()
    private val mutableMessages = MutableLiveData<ConsumableValue<String>>()
    private val mutableLoading = MutableLiveData<Boolean>()
    
    val messageCodes: LiveData<ConsumableValue<Int>> = mutableMessageCodes.asLiveData()
    val messages: LiveData<ConsumableValue<String>> = mutableMessages.asLiveData()
    val loading: LiveData<Boolean> = mutableLoading.asLiveData()
    val changedIndex: LiveData<Int> = mutableChangedIndex.asLiveData()

    private val generatedPasswords: MutableList<String> = mutableListOf()
    val passwords: List<String> = generatedPasswords

    /**
     * postValue can be called from any thread, but several calls before the main thread runs may
     * collapse into the last value.
     */
    private fun setLoading(loading: Boolean) {
        mutableLoading.postValue(loading)
    }

    /**
     * Set at once on the main thread, so two codes in a row both reach the observers.
     */
    private fun postMessageCode(code: Int) { mutableMessageCodes.value = ConsumableValue(code) }
    /**
     * An index of -1 tells observers the whole list changed. A non-negative value is the index of
     * the one entry replaced.
     */
    private fun postChangedIndex(index: Int = -1) = mutableChangedIndex.postValue(index)

    fun savePassword(index: Int) {
        postMessageCode(post_save)
        generator.copyToClipboard(getApplication(), passwords[index])
    }

    fun regeneratePassword(index: Int) {
        setLoading(true)
        // The index must already be in the list. The entry is swapped in place, and only that
        // index is announced.
        scope.launch {
            generatedPasswords[index] = generator.getPassword()
            postChangedIndex(index)
            setLoading(false)
        }
    }

    /**
     * Entries are joined one per line, and an empty list gives an empty string.
     */
    fun copyAllPasswords() = mutableMessages.postValue(ConsumableValue(passwords.joinToString("\n")))

    override fun onCleared() {
        super.onCleared()
        job.cancel()
    }
    companion object {
        const val post_cant_init = 1
        const val post_save = 3
        const val post_dont_have_read_perms = 4
    }
    init {
        setLoading(true)
        scope.launch {
            try {
                generator.initPasswordGenerator()
            } catch (e: IOException) {
                e.printStackTrace()
                setLoading(false)
                postMessageCode(post_cant_init)
                postMessageCode(post_dont_have_read_perms)
                return@launch
            }
            
            // A count of 3 appends three passwords, and then -1 tells observers to redraw the
            // whole list.
            generatedPasswords += generator.getPasswords(count)
            postChangedIndex()
    
            setLoading(false)
        }
    }
}
