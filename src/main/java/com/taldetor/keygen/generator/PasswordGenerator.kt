/*
 * Generates random passwords with SecureRandom. buildCharset turns an ItemPasswordConfig into a
 * pool of characters, and loadWords reads an optional dictionary file. generatePassword then
 * either draws every character from the pool or scatters pool characters into one random
 * dictionary word. The caller builds the pool and word list first and passes them in.
 * copyToClipboard puts the result on the system clipboard.
 */
package com.taldetor.keygen.generator

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.taldetor.keygen.items.ItemPasswordConfig
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import kotlin.math.max

open class PasswordGenerator {
    private val random = SecureRandom()
    private val upperChars = ('A'..'Z').toHashSet()
    private val lowerChars = ('a'..'z').toHashSet()
    private val symbolChars = hashSetOf<Char>()
    private val digitChars = ('0'..'9').toHashSet()

    init {
        // The symbol pool is the union of these three contiguous character ranges.
        symbolChars.addAll('!'..'/')
        symbolChars.addAll(':'..'@')
        symbolChars.addAll('['..'_')
    }

    /**
     * Load words from path and return it as array list
     */
    @Throws(IOException::class)
    fun loadWords(path: String, maxLength: Int): List<String> {
        val list = mutableListOf<String>()
        val words = File(path)
        words.forEachLine {
            val word = it.trim()
            // Words must be strictly shorter than maxLength, so with maxLength 8 an eight-letter
            // word is dropped; blank lines are skipped.
            if (word.length < maxLength && word.isNotEmpty()) {
                list.add(word)
            }
        }
        return list
    }

    /**
     * Build list of available characters base on user config
     */
    fun buildCharset(passConfig: ItemPasswordConfig): List<Char> {
        // A HashSet removes duplicates, such as custom characters that are already in an enabled
        // range, so repeats do not raise a character's odds. The returned list follows hash order,
        // and it is empty when nothing is enabled.
        val set = hashSetOf<Char>()

        if (passConfig.bigChars) {
            set.addAll(upperChars)
        }
        if (passConfig.smallChars) {
            set.addAll(lowerChars)
        }
        if (passConfig.digitalChars) {
            set.addAll(digitChars)
        }
        if (passConfig.symbolsChars) {
            set.addAll(symbolChars)
        }
        if (passConfig.customChars.isNotEmpty()) {
            set.addAll(passConfig.customChars.toList())
        }

        return set.toList()
    }

    /**
     * Generate password from available characters and dictonary words
     */
    fun generatePassword(passwordChars: List<Char>, minLength: Int, maxLength: Int, dictonaryList: List<String>): String {
        val pass = StringBuilder()
        // The length is uniform over minLength..maxLength inclusive: min 8 and max 12 give
        // nextInt(5), so 0..4 plus 8 is 8..12. maxLength below minLength makes nextInt throw.
        val passLength = minLength + random.nextInt(maxLength + 1 - minLength)

        if (dictonaryList.isEmpty()) {
            for (i in 0 until passLength) {
                // Characters are drawn with replacement, and an empty pool makes nextInt throw.
                pass.append(passwordChars[random.nextInt(passwordChars.size)])
            }
        } else {
            if (dictonaryList.isEmpty()) {
                Timber.w("Dictonary list is empty")
            }
            val word = dictonaryList[random.nextInt(dictonaryList.size)]

            val chars = word.toCharArray().toMutableList()
            // The target is at least the word length plus one, so at least one pool character is
            // inserted: "cat" with passLength 8 gets 5 inserts, while a 10-letter word with
            // passLength 8 ends at 11 characters.
            val maxWorLength = max(passLength, chars.size + 1)

            Timber.d("word = ($passLength) / ($maxWorLength) $chars")
            while(true) {
                if (passwordChars.isEmpty()) {
                    Timber.w("passwordChars is empty")
                }
                val randomChar = passwordChars[random.nextInt(passwordChars.size)]
                // The position is always below the current size, so an insert never goes at the
                // end and the word's last character stays last.
                val randomPosition = random.nextInt(chars.size)
                chars.add(randomPosition, randomChar)

                if (chars.size >= maxWorLength) {
                    break
                }
            }

            pass.append(chars.joinToString(""))
        }

        return pass.toString()
    }

    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("keygen", text)
        clipboard.setPrimaryClip(clip)
    }
}
