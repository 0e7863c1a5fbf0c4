/*
 * Drives the real app under Robolectric, starting each test from cleared settings and a fresh
 * MainActivity. Every UI action is followed by idle(), which runs what the action queued on the
 * main looper. Work finished on other threads is awaited with waitFor, which keeps idling until a
 * condition holds. Dialogs are reached through the Robolectric shadows, and list rows exist only
 * once rows() has laid out the RecyclerView.
 */
package com.taldetor.keygen

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.taldetor.keygen.ui.activity.main.MainActivity
import com.taldetor.keygen.ui.fragments.main.GeneratorViewModel
import com.taldetor.keygen.ui.inputdialog.InputDialog
import com.taldetor.keygen.ui.waitdialog.WaitDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import timber.log.Timber
import java.io.File

/**
 * One test a job of the app, each run from MainActivity through its own views and dialogs.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it always reads the controller's current activity, including the new one after
     * recreate() or a second launch().
     */
    private val activity get() = controller.get()

    /**
     * lifecycle 2.2 keeps the first test's Application for every AndroidViewModel, so the
     * settings live there: they are cleared before each start.
     */
    private val settings
        get() = ViewModelProvider.AndroidViewModelFactory.getInstance(RuntimeEnvironment.getApplication())
            .create(GeneratorViewModel::class.java).getApplication<Application>()
            .getSharedPreferences("appSettings", Context.MODE_PRIVATE)

    @Before
    fun start() {
        // This must come before launch(), which fills the screen from these settings; the settings
        // test calls launch() alone the second time, so the saved values survive.
        settings.edit().clear().commit()
        launch()
    }

    /**
     * Each test's application plants one more CrashlyticsTree in Timber's global forest; without
     * this, reports would repeat and the single() in timberWarningsBecomeCrashReports would fail.
     */
    @After
    fun uprootTrees() = Timber.uprootAll()

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /**
     * Runs every task due on the main looper; posted work such as navigation or LiveData updates
     * takes effect only after it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    private fun tick(id: Int) {
        // Sets the state without a click; the box's change listener still fires, but nothing is
        // idled afterwards.
        view<CheckBox>(id).isChecked = true
    }

    private fun password() = view<EditText>(R.id.ed_password).text.toString()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun destination() = activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id

    /**
     * Infix and binds tighter than !=, so the flag is masked out first and then compared with 0.
     */
    private fun upShown() = activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    private fun clipboard() = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    private fun waitFor(done: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep, about 5 seconds plus idling; each round idles first
        // so that results posted from other threads reach the views.
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun <T : View> find(root: View, type: Class<T>): T? =
        if (type.isInstance(root)) type.cast(root)
        else (root as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it, type) }

    /** Enters text in the count dialog that bt_generate_list opened and presses OK. */
    private fun enterCount(text: String): InputDialog {
        val dialog = ShadowDialog.getLatestDialog() as InputDialog
        // InputDialog builds its EditText in code with no id, so it is found by type.
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    private fun openList(count: Int) {
        // With no class ticked, bt_generate_list only toasts no_password_config and no dialog
        // opens.
        tick(R.id.ch_big_chars)
        click(R.id.bt_generate_list)
        enterCount(count.toString())
    }

    private fun rows(): RecyclerView {
        val list = view<RecyclerView>(R.id.rv_passwords)
        // The list is ready when it has rows and no dialog recorded as shown, the WaitDialog
        // included, is still showing.
        waitFor { list.adapter!!.itemCount > 0 && ShadowDialog.getShownDialogs().none { it.isShowing } }
        // A fixed 1080 by 1920 pass makes the list bind holders for the rows that fit;
        // findViewHolderForAdapterPosition returns null for a row without one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun rowText(list: RecyclerView, position: Int) = row(list, position).findViewById<TextView>(R.id.tx_password).text.toString()

    private fun dictionary(vararg lines: String) = File.createTempFile("dict", ".txt").apply { writeText(lines.joinToString("\n")) }

    @Test
    fun startShowsGeneratorScreen() {
        assertEquals(R.id.mainFragment, destination())
        val from = view<Spinner>(R.id.sp_length_from)
        // Spinner values run from 1 to 32, so an item's value is its index plus one.
        assertEquals((1..32).toList(), (0 until from.adapter.count).map { from.adapter.getItem(it) })
        assertEquals(6, from.selectedItem)
        assertEquals(6, view<Spinner>(R.id.sp_length_to).selectedItem)
        val boxes = listOf(R.id.ch_big_chars, R.id.ch_small_chars, R.id.ch_digital_chars, R.id.ch_symbols_chars, R.id.ch_custom_chars, R.id.ch_use_dictonary)
        assertTrue(boxes.none { view<CheckBox>(it).isChecked })
        assertFalse(upShown())
    }

    @Test
    fun generateShowsPasswordFromTickedClassesAndCustomChars() {
        click(R.id.bt_generate)
        assertEquals(activity.getString(R.string.no_password_config), toast())
        assertFalse(view<View>(R.id.bt_copy).isEnabled)

        tick(R.id.ch_digital_chars)
        tick(R.id.ch_custom_chars)
        view<EditText>(R.id.ed_custom_chars).setText("#")
        // Index 9 is length 10 and index 7 is length 8, matching the {8,10} in the check below.
        view<Spinner>(R.id.sp_length_to).setSelection(9)
        view<Spinner>(R.id.sp_length_from).setSelection(7)
        // Thirty passwords of at least 8 characters make 240 or more draws from 11 characters, so
        // '#' is all but sure to appear.
        val seen = (1..30).map { click(R.id.bt_generate); password() }
        assertTrue(seen.toString(), seen.all { it.matches(Regex("[0-9#]{8,10}")) })
        assertTrue(seen.any { it.contains('#') })
        assertTrue(view<View>(R.id.bt_copy).isEnabled)
    }

    @Test
    fun dictionaryPasswordKeepsAWordWithCharactersInserted() {
        tick(R.id.ch_digital_chars)
        tick(R.id.ch_use_dictonary)
        val path = view<EditText>(R.id.ed_dictonary_path)
        path.setText("/no/such/dictionary.txt")
        click(R.id.bt_generate)
        assertEquals(activity.getString(R.string.msg_err_load_file), toast())

        // Neither line gives a word at the default length of 6: "toolongword" has 11 letters and
        // the other line is empty.
        path.setText(dictionary("toolongword", "").path)
        click(R.id.bt_generate)
        assertEquals(activity.getString(R.string.msg_empty_dictonary_results), toast())

        path.setText(dictionary("cat").path)
        click(R.id.bt_generate)
        // With the default length 6, the 3 letters of "cat" get 3 digits inserted; keeping only
        // the letters gives the word back in order.
        assertEquals(6, password().length)
        assertEquals("cat", password().filter { it.isLetter() })
    }

    @Test
    fun copyPutsPasswordOnClipboard() {
        tick(R.id.ch_small_chars)
        click(R.id.bt_generate)
        click(R.id.bt_copy)
        assertEquals(password(), clipboard())
        assertEquals(activity.getString(R.string.msg_password_copied), toast())
    }

    @Test
    fun chooseDictionaryAsksPermissionThenOffersTheSample() {
        tick(R.id.ch_use_dictonary)
        click(R.id.ibt_choose_path)
        // Picking a dictionary first asks for WRITE_EXTERNAL_STORAGE, and a denial unticks the
        // dictionary box.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(view<CheckBox>(R.id.ch_use_dictonary).isChecked)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dir = File(Environment.getExternalStorageDirectory(), "tmp").apply { mkdirs() }
        File(dir, "empty.txt").createNewFile()
        // With the permission held, the chooser writes dict_sample.txt into tmp and opens on that
        // folder.
        click(R.id.ibt_choose_path)
        val sample = File(dir, "dict_sample.txt")
        assertTrue(sample.length() > 0)
        var chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("/sdcard/tmp/", chooser.title)
        assertEquals(listOf("..", "dict_sample.txt", "empty.txt"), chooser.items.map { it.toString() })
        chooser.clickOnItem(0)
        chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("/sdcard/", chooser.title)
        // The row is looked up by its label because the storage root may hold other entries.
        chooser.clickOnItem(chooser.items.indexOf("tmp/"))
        chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Index 2 is empty.txt; an empty dictionary is refused with a toast and leaves the box
        // unticked.
        chooser.clickOnItem(2)
        idle()
        assertEquals(activity.getString(R.string.msg_empty_dictonary_results), toast())
        assertFalse(view<CheckBox>(R.id.ch_use_dictonary).isChecked)

        click(R.id.ibt_choose_path)
        chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Index 1 is the sample, which is accepted, written to the path field, ticked and saved.
        chooser.clickOnItem(1)
        idle()
        assertEquals(sample.path, view<EditText>(R.id.ed_dictonary_path).text.toString())
        assertTrue(view<CheckBox>(R.id.ch_use_dictonary).isChecked)
        assertEquals(sample.path, settings.getString("SETTINGS_DICTONARY_PATH", null))
    }

    @Test
    fun generateListAsksForACountAndOpensTheList() {
        click(R.id.bt_generate_list)
        assertEquals(activity.getString(R.string.no_password_config), toast())

        tick(R.id.ch_big_chars)
        click(R.id.bt_generate_list)
        val dialog = enterCount("many")
        assertEquals(activity.getString(R.string.incorrect_value), toast())
        assertTrue(dialog.isShowing)
        // "1001" passes InputDialog, which only checks for a number, but the app refuses it with
        // too_many_passwords and stays on the generator screen.
        enterCount("1001")
        assertFalse(dialog.isShowing)
        assertEquals(activity.getString(R.string.too_many_passwords), toast())
        assertEquals(R.id.mainFragment, destination())

        click(R.id.bt_generate_list)
        enterCount("5")
        assertEquals(R.id.genListFragment, destination())
    }

    @Test
    fun listScreenShowsCountPasswordsAndLeavesOnAnUnreadableDictionary() {
        openList(5)
        val list = rows()
        // getShownDialogs also lists dialogs that have since been dismissed, so this holds after
        // the WaitDialog has closed.
        assertTrue(ShadowDialog.getShownDialogs().any { it is WaitDialog })
        assertEquals(5, list.adapter!!.itemCount)
        // Only capitals are ticked, and the length is the default 6 to 6.
        assertTrue((0 until 5).all { rowText(list, it).matches(Regex("[A-Z]{6}")) })
        assertTrue(upShown())

        activity.onSupportNavigateUp()
        idle()
        tick(R.id.ch_use_dictonary)
        view<EditText>(R.id.ed_dictonary_path).setText("/no/such/dictionary.txt")
        openList(3)
        // With an unreadable dictionary, the list screen goes back by itself and toasts the load
        // error.
        waitFor { destination() == R.id.mainFragment }
        assertEquals(activity.getString(R.string.msg_err_load_file), toast())

        // A dictionary that is a pipe holds the list screen loading while the activity is recreated.
        val pipe = File.createTempFile("dict", ".pipe").apply { delete() }
        // The temp file is deleted only to free a unique name for mkfifo, which the test host must
        // provide.
        ProcessBuilder("mkfifo", pipe.path).start().waitFor()
        view<EditText>(R.id.ed_dictonary_path).setText(pipe.path)
        openList(3)
        val waitDialog = ShadowDialog.getLatestDialog()
        assertTrue(waitDialog is WaitDialog && waitDialog.isShowing)
        controller.recreate()
        // Opening the pipe for writing releases the blocked read; three rows and a closed
        // WaitDialog then show that the load outlived the recreation.
        pipe.writeText("cat")
        assertEquals(3, rows().adapter!!.itemCount)
        assertFalse(waitDialog.isShowing)
    }

    @Test
    fun rowButtonsCopyAndRegenerateTheirPassword() {
        openList(3)
        val list = rows()
        row(list, 1).findViewById<View>(R.id.ibt_copy).performClick()
        idle()
        assertEquals(rowText(list, 1), clipboard())
        assertEquals(activity.getString(R.string.msg_password_copied), toast())

        val before = (0 until 3).map { rowText(list, it) }
        row(list, 0).findViewById<View>(R.id.ibt_regenerate).performClick()
        // The new text may arrive after the click returns, so it is polled for; the other rows
        // must keep theirs.
        waitFor { rowText(list, 0) != before[0] }
        assertEquals(before.drop(1), listOf(rowText(list, 1), rowText(list, 2)))
    }

    @Test
    fun fabSharesAllPasswords() {
        openList(3)
        val list = rows()
        click(R.id.fab)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.title_share), chooser.getStringExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is every row's password, one per line, in list order.
        assertEquals((0 until 3).joinToString("\n") { rowText(list, it) }, share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun upReturnsToTheGeneratorScreen() {
        openList(2)
        rows()
        assertTrue(upShown())
        // A home click is routed to onSupportNavigateUp only while Up is displayed, hence the
        // check above.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        idle()
        assertEquals(R.id.mainFragment, destination())
        assertFalse(upShown())
    }

    @Test
    fun settingsPersistAndFieldsFollowTheirRules() {
        val from = view<Spinner>(R.id.sp_length_from)
        val to = view<Spinner>(R.id.sp_length_to)
        // Raising the lower bound to 10 (index 9) pushes the upper one up to 10.
        from.setSelection(9)
        idle()
        assertEquals(10, to.selectedItem)
        // Lowering the upper bound to 4 (index 3) pulls the lower one down to 4.
        to.setSelection(3)
        idle()
        assertEquals(4, from.selectedItem)

        view<EditText>(R.id.ed_custom_chars).requestFocus()
        assertTrue(view<CheckBox>(R.id.ch_custom_chars).isChecked)
        view<EditText>(R.id.ed_custom_chars).setText("%&")
        assertFalse(view<EditText>(R.id.ed_dictonary_path).isEnabled)
        tick(R.id.ch_use_dictonary)
        assertTrue(view<EditText>(R.id.ed_dictonary_path).isEnabled)
        view<EditText>(R.id.ed_dictonary_path).setText("/sdcard/words.txt")
        tick(R.id.ch_symbols_chars)

        // A full teardown and a new launch without the clear in start(), so only what was saved
        // survives.
        controller.pause().stop().destroy()
        launch()
        assertEquals(listOf(false, false, false, true, true, true), listOf(R.id.ch_big_chars, R.id.ch_small_chars,
            R.id.ch_digital_chars, R.id.ch_symbols_chars, R.id.ch_custom_chars, R.id.ch_use_dictonary).map { view<CheckBox>(it).isChecked })
        assertEquals("%&", view<EditText>(R.id.ed_custom_chars).text.toString())
        assertEquals("/sdcard/words.txt", view<EditText>(R.id.ed_dictonary_path).text.toString())
        // from and to belong to the destroyed activity, so their ids are used to look up the new
        // spinners.
        assertEquals(listOf(4, 4), listOf(from, to).map { view<Spinner>(it.id).selectedItem })
    }

    @Test
    fun timberWarningsBecomeCrashReports() {
        assertTrue(Timber.forest().any { it is CrashlyticsTree })
        Timber.d("dropped")
        // ShadowLog records the stub's Log.e under the tag Crashlytics; a debug message leaves it
        // empty.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").isEmpty())
        Timber.w("reported")
        val report = ShadowLog.getLogsForTag("Crashlytics").single()
        assertEquals(Log.ERROR, report.type)
        assertEquals("reported", report.throwable.message)
    }
}
