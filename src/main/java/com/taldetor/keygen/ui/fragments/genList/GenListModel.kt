/*
 * Produces passwords from a config by preparing a character set and an optional word list once, on
 * the IO dispatcher, and then drawing passwords from them. initPasswordGenerator must finish
 * before getPasswords or getPassword, which otherwise throw.
 */
package com.taldetor.keygen.ui.fragments.genList

import com.taldetor.keygen.generator.PasswordGenerator
import com.taldetor.keygen.items.ItemPasswordConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GenListModel(private val passwordConfig: ItemPasswordConfig) : PasswordGenerator() {
    private var initialized = false
    private val dictionaryWords: MutableList<String> = mutableListOf()
    private val characters: MutableList<Char> = mutableListOf()

    /**
     * Repeat calls return at once. The flag is set only at the end, so if loading the words
     * throws, a later call tries again.
     */
    suspend fun initPasswordGenerator() = withContext(Dispatchers.IO) {
        if (initialized) return@withContext
        if (dictionaryWords.isEmpty() && passwordConfig.dictonaryPath.isNotEmpty()) {
            dictionaryWords.addAll(loadWords(passwordConfig.dictonaryPath, passwordConfig.maximumLength))
        }
        characters.addAll(buildCharset(passwordConfig))
        
        initialized = true
    }
    
    suspend fun getPasswords(count: Int): List<String> = withContext(Dispatchers.IO) {
        if (!initialized) throw RuntimeException("First need init")
        
        val gen = { generatePassword(characters, passwordConfig.minimumLength,
            passwordConfig.maximumLength, dictionaryWords) }
        
        val list = mutableListOf<String>()
        
        // A count of 0 or below gives an empty range, so an empty list comes back.
        for (i in 1..count) {
            list += gen()
        }
        
        list
    }

    internal suspend fun getPassword(): String = getPasswords(1)[0]
}
