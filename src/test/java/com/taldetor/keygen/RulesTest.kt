/*
 * Checks the pieces under the user-facing jobs one at a time: charset building, word loading and
 * password length in PasswordGenerator, storage path display, navigation arguments, and the Timber
 * tree behind crash reports. Most run without any screen, with Robolectric supplying Environment,
 * Parcel and the Android log.
 */
package com.taldetor.keygen

import android.os.Environment
import android.os.Parcel
import com.taldetor.keygen.generator.PasswordGenerator
import com.taldetor.keygen.items.ItemPasswordConfig
import com.taldetor.keygen.ui.fragments.genList.GenListFragmentArgs
import com.taldetor.keygen.ui.fragments.main.MainFragmentDirections
import com.taldetor.keygen.util.StoragePaths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.io.File

/**
 * The rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit makes a new test object per test, so each test gets its own generator.
     */
    private val generator = PasswordGenerator()

    /** The application plants a CrashlyticsTree at each start. */
    @After
    fun uprootTrees() = Timber.uprootAll()

    private fun config(big: Boolean = false, small: Boolean = false, digits: Boolean = false, symbols: Boolean = false, custom: String = "") =
        ItemPasswordConfig(big, small, digits, symbols, custom, "/words.txt", 4, 9)

    @Test
    fun charsetHoldsEachTickedClassAndCustomCharsOnce() {
        assertEquals(('A'..'Z').toSet(), generator.buildCharset(config(big = true)).toSet())
        assertEquals(('a'..'z').toSet(), generator.buildCharset(config(small = true)).toSet())
        assertEquals(('0'..'9').toSet(), generator.buildCharset(config(digits = true)).toSet())
        val symbols = generator.buildCharset(config(symbols = true))
        assertEquals(27, symbols.size)
        assertTrue(symbols.none { it.isLetterOrDigit() })
        // "x0xx" adds only one 'x', and its '0' is not repeated next to the digit class: 10 digits
        // plus 'x' make 11.
        assertEquals(('0'..'9').toList() + 'x', generator.buildCharset(config(digits = true, custom = "x0xx")).sorted())
        assertTrue(generator.buildCharset(config()).isEmpty())
    }

    @Test
    fun loadWordsKeepsTrimmedWordsShorterThanTheMaximum() {
        // Of "ab", two blank lines, "abcd" and " abc ", the blanks go, "abcd" is dropped for
        // reaching the maximum of 4, and " abc " is kept as "abc".
        val file = File.createTempFile("words", ".txt").apply { writeText("ab\n\n   \nabcd\n abc \n") }
        assertEquals(listOf("ab", "abc"), generator.loadWords(file.path, 4))
    }

    @Test
    fun passwordLengthCoversTheRangeAndAWordAlwaysGetsACharacter() {
        // 300 draws between 3 and 5 must hit every length in the range.
        val lengths = (1..300).map { generator.generatePassword(listOf('z'), 3, 5, emptyList()).length }.toSet()
        assertEquals(setOf(3, 4, 5), lengths)

        val password = generator.generatePassword(listOf('1'), 2, 3, listOf("word"))
        // The 4-letter word alone is past the range of 2 to 3, yet one '1' is still inserted: 4 +
        // 1 = 5.
        assertEquals(5, password.length)
        assertEquals("word", password.replace("1", ""))
    }

    @Test
    fun normalizePathShowsTheStorageRootAsSdcard() {
        val root = Environment.getExternalStorageDirectory().path
        assertEquals("/sdcard/tmp", StoragePaths.normalizePath("$root/tmp/"))
        assertEquals("/sdcard/tmp/", StoragePaths.normalizePath("$root/tmp", true))
        assertEquals("/sdcard/", StoragePaths.normalizePath(root, true))
        assertEquals("/sdcard/x", StoragePaths.normalizePath("${root}x"))
        // Paths outside external storage keep their form except for a trailing slash.
        assertEquals("/data/a", StoragePaths.normalizePath("/data/a/"))
        assertEquals("/", StoragePaths.normalizePath("/"))
    }

    @Test
    fun configTravelsThroughNavigationArguments() {
        val sent = ItemPasswordConfig(true, false, true, false, "#", "/words.txt", 4, 9)
        val parcel = Parcel.obtain()
        // A Parcel round trip checks that the arguments, ItemPasswordConfig included, survive
        // being written out and read back.
        parcel.writeBundle(MainFragmentDirections.toGenListFragment(7, sent).arguments)
        parcel.setDataPosition(0)
        val args = GenListFragmentArgs.fromBundle(parcel.readBundle()!!)
        assertEquals(GenListFragmentArgs(7, sent), args)

        for (missing in listOf("count", "config")) {
            val bundle = MainFragmentDirections.toGenListFragment(7, sent).arguments.apply { remove(missing) }
            // fromBundle throws IllegalArgumentException naming each required argument that is
            // missing.
            val error = runCatching { GenListFragmentArgs.fromBundle(bundle) }.exceptionOrNull()
            assertTrue(error is IllegalArgumentException && error.message!!.contains(missing))
        }
    }

    @Test
    fun crashTreeDropsVerboseAndReportsErrorsWithTheirThrowable() {
        val failure = IllegalStateException("broken")
        // Verbose is dropped, and an error is reported with the very throwable passed in, not a
        // copy.
        Timber.v("dropped")
        Timber.e(failure, "error")
        assertSame(failure, ShadowLog.getLogsForTag("Crashlytics").single().throwable)
    }
}
