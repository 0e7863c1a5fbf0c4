/*
 * Runs the password-generator screen by wiring its spinners, checkboxes and buttons to a
 * GeneratorViewModel and writing that view model's LiveData back into the widgets. User actions go
 * one way: clicks read the widgets into an ItemPasswordConfig through buildPasswordConfig and pass
 * it to the view model. Results come back through the observers for lengths, settings, password,
 * messages, loading, dictionary path and navigation. Message events can open a permission request,
 * an input dialog or a file chooser, and their callbacks call the view model again. Both length
 * spinners share the lengths list, which only the lengths observer fills, and onPause saves the
 * widget state.
 */
package com.taldetor.keygen.ui.fragments.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.taldetor.keygen.R
import com.taldetor.keygen.items.ItemPasswordConfig
import com.taldetor.keygen.items.ItemState
import com.taldetor.keygen.ui.activity.main.MainActivity
import com.taldetor.keygen.ui.filechooser.FileChooserDialog
import com.taldetor.keygen.ui.inputdialog.InputDialog
import com.taldetor.keygen.ui.waitdialog.WaitDialog
import com.taldetor.keygen.util.setItemSelectedListener

/**
 * Implements both dialog callbacks so the InputDialog and FileChooserDialog created in
 * observeToasts can report back through onCountEntered and onPathSelected.
 */
class MainFragment : Fragment(), FileChooserDialog.Callback, InputDialog.Listener {

    /**
     * The WaitDialog now showing, or null; observeProgress replaces it and onDestroyView dismisses
     * it, so only one is tracked at a time.
     */
    private var dialog : WaitDialog? = null
    private lateinit var viewModel: GeneratorViewModel
    private lateinit var lengthAdapter : ArrayAdapter<Int>
    /**
     * Starts empty and is only changed in place by observeLengths, because lengthAdapter holds
     * this exact list.
     */
    private val lengths = mutableListOf<Int>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (requireActivity() as MainActivity).setHomeButtonEnabled(false)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so its LiveData
        // outlives a recreated view.
        viewModel = ViewModelProviders.of(this).get(GeneratorViewModel::class.java)

        // One adapter serves both spinners, so a position means the same length in each; the
        // selection listeners below compare positions and rely on this.
        lengthAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, lengths)
        lengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.sp_length_from).adapter = lengthAdapter
        requireView().findViewById<Spinner>(R.id.sp_length_to).adapter = lengthAdapter
        // Copy stays disabled until observePassword receives a password.
        requireView().findViewById<ImageView>(R.id.bt_copy).isEnabled = false
        requireView().findViewById<EditText>(R.id.ed_dictonary_path).isEnabled = false

        // A null keyListener stops typing while still showing text: the password comes only from
        // the view model and the path only from the chooser.
        requireView().findViewById<EditText>(R.id.ed_password).keyListener = null
        requireView().findViewById<EditText>(R.id.ed_dictonary_path).keyListener = null
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Keeps from <= to by position: choosing index 5 here while the other spinner is at 3
        // moves it to 5; the listener it fires then finds no conflict, so nothing loops.
        requireView().findViewById<Spinner>(R.id.sp_length_from).setItemSelectedListener {
            setSelectedListener { _, _, position, _ ->
                val lengthTo = requireView().findViewById<Spinner>(R.id.sp_length_to).selectedItemPosition
                if (lengthTo < position) {
                    requireView().findViewById<Spinner>(R.id.sp_length_to).setSelection(position)
                }
            }
        }

        // Mirror rule: choosing index 2 here while the other spinner is at 4 moves it down to 2.
        requireView().findViewById<Spinner>(R.id.sp_length_to).setItemSelectedListener {
            setSelectedListener { _, _, position, _ ->
                val lengthFrom = requireView().findViewById<Spinner>(R.id.sp_length_from).selectedItemPosition
                if (lengthFrom > position) {
                    requireView().findViewById<Spinner>(R.id.sp_length_from).setSelection(position)
                }
            }
        }

        requireView().findViewById<Button>(R.id.bt_generate).setOnClickListener {
            viewModel.generatePassword(buildPasswordConfig())
        }

        requireView().findViewById<ImageView>(R.id.bt_copy).setOnClickListener {
            val txtPassword = requireView().findViewById<EditText>(R.id.ed_password)
            viewModel.copyPassword(txtPassword.text.toString())
        }

        requireView().findViewById<ImageButton>(R.id.ibt_choose_path).setOnClickListener {
            viewModel.prepareDictionary()
        }

        // List generation starts with validation only; any follow-up comes back as a message event
        // in observeToasts rather than as a return value.
        requireView().findViewById<Button>(R.id.bt_generate_list).setOnClickListener {
            viewModel.validateConfig(buildPasswordConfig())
        }

        // Focusing the custom field ticks its checkbox, because buildPasswordConfig ignores this
        // text while the box is unchecked.
        requireView().findViewById<EditText>(R.id.ed_custom_chars).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val chbCustomChars = requireView().findViewById<CheckBox>(R.id.ch_custom_chars)
                chbCustomChars.isChecked = true
            }
        }

        // Unticking only disables the path field and keeps its text; buildPasswordConfig still
        // sends an empty path in that case.
        requireView().findViewById<CheckBox>(R.id.ch_use_dictonary).setOnCheckedChangeListener { buttonView, isChecked ->
            val txtPath = requireView().findViewById<EditText>(R.id.ed_dictonary_path)
            txtPath.isEnabled = isChecked
        }

        // observeSettings looks up spinner positions by value in lengths, so its restore depends
        // on lengths already being filled.
        observeLengths(viewModel)
        observeSettings(viewModel)
        observePassword(viewModel)
        observeToasts(viewModel)
        observeProgress(viewModel)
        observeDictionaryPath(viewModel)
        observeNavigation(viewModel)
    }

    private fun observeLengths(viewModel: GeneratorViewModel) {
        viewModel.lengthOptions.observe(viewLifecycleOwner, Observer {
            // Cleared and refilled rather than reassigned so the adapter keeps pointing at the
            // same list.
            lengths.clear()
            lengths.addAll(it)
            lengthAdapter.notifyDataSetChanged()
        })
    }

    private fun observeToasts(viewModel: GeneratorViewModel) {
        // consume() can yield null, and then nothing happens; otherwise first is the message code
        // and second an optional argument.
        viewModel.messages.observe(viewLifecycleOwner, Observer {event ->
            event.consume()?.let {msg ->
                // message codes posted by the view model; other codes are ignored
                when (msg.first) {
                    GeneratorViewModel.MSG_UNABLE_TO_READ_DICT -> Toast.makeText(requireContext(), R.string.msg_err_load_file, Toast.LENGTH_SHORT).show()
                    GeneratorViewModel.MSG_UNABLE_TO_COPY_DICT -> Toast.makeText(requireContext(), R.string.msg_error_create_dictonary, Toast.LENGTH_SHORT).show()
                    GeneratorViewModel.MSG_UNABLE_TO_PARSE_DICT -> Toast.makeText(requireContext(), R.string.msg_empty_dictonary_results, Toast.LENGTH_SHORT).show()
                    GeneratorViewModel.MSG_NO_CHARS_SELECTED -> Toast.makeText(requireContext(), R.string.no_password_config, Toast.LENGTH_SHORT).show()
                    GeneratorViewModel.MSG_PASSWORD_COPIED -> Toast.makeText(requireContext(), R.string.msg_password_copied, Toast.LENGTH_SHORT).show()
                    GeneratorViewModel.MSG_TOO_MANY_ITEMS -> Toast.makeText(requireContext(), R.string.too_many_passwords, Toast.LENGTH_SHORT).show()
                    7 -> Toast.makeText(requireContext(), R.string.incorrect_value, Toast.LENGTH_SHORT).show()
                    GeneratorViewModel.MSG_ASK_PERMISSION -> {
                        // Asked through the fragment, so the answer arrives in
                        // onRequestPermissionsResult under the same request code.
                        requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            1
                        )
                    }
                    GeneratorViewModel.MSG_ASK_COUNT -> InputDialog(requireContext(), this).show()
                    // The chooser opens only when the message carries a second value, which is
                    // passed to the dialog; otherwise the message is dropped.
                    GeneratorViewModel.MSG_SELECT_DICT -> msg.second?.let {
                        FileChooserDialog(requireContext(), this, it).show()
                    }
                }
            }
        })
    }

    private fun observePassword(viewModel: GeneratorViewModel) {
        viewModel.generatedPassword.observe(viewLifecycleOwner, Observer { password ->
            requireView().findViewById<EditText>(R.id.ed_password).setText(password)
            // Each new password replaces the field text and unlocks copy.
            requireView().findViewById<ImageView>(R.id.bt_copy).isEnabled = true
        })
    }

    private fun observeProgress(viewModel: GeneratorViewModel) {
        viewModel.loading.observe(viewLifecycleOwner, Observer {
            if (it) {
                // Any shown dialog is dismissed before a new one is made, so repeated true values
                // never stack dialogs.
                dialog?.dismiss()
                dialog = WaitDialog(requireContext())
                dialog?.show()
            } else {
                dialog?.dismiss()
                dialog = null
            }
        })
    }

    private fun observeDictionaryPath(viewModel: GeneratorViewModel) {
        viewModel.dictionaryPath.observe(viewLifecycleOwner, Observer { path ->
            requireView().findViewById<CheckBox>(R.id.ch_use_dictonary).isChecked = path.isNotEmpty()
            requireView().findViewById<EditText>(R.id.ed_dictonary_path).setText(path)
        })
    }

    private fun observeSettings(viewModel: GeneratorViewModel) {
        viewModel.settingsState.observe(viewLifecycleOwner, Observer { event ->
            val settingsState = event.consume()
            settingsState?.let {
                // Setting these boxes and texts in code does not focus the custom field, so its
                // focus listener does not fire; ticking ch_use_dictonary does fire its checked
                // listener and enables the path field.
                requireView().findViewById<CheckBox>(R.id.ch_digital_chars).isChecked = settingsState.digitalChars
                requireView().findViewById<CheckBox>(R.id.ch_big_chars).isChecked = settingsState.bigChars
                requireView().findViewById<CheckBox>(R.id.ch_small_chars).isChecked = settingsState.smallChars
                requireView().findViewById<CheckBox>(R.id.ch_symbols_chars).isChecked = settingsState.symbolsChars
                requireView().findViewById<CheckBox>(R.id.ch_custom_chars).isChecked = settingsState.customCharsEnabled
                requireView().findViewById<EditText>(R.id.ed_custom_chars).setText(settingsState.customChars)
                requireView().findViewById<CheckBox>(R.id.ch_use_dictonary).isChecked = settingsState.dictonaryPathEnabled
                requireView().findViewById<EditText>(R.id.ed_dictonary_path).setText(settingsState.dictonaryPath)

                // Positions come from matching values: with lengths [4, 5, 6, 7], a minimumLength
                // of 6 gives index 2.
                val startIndex = lengths.indexOf(settingsState.minimumLength)
                val endIndex = lengths.indexOf(settingsState.maximumLength)
                requireView().findViewById<Spinner>(R.id.sp_length_from).setSelection(startIndex)
                requireView().findViewById<Spinner>(R.id.sp_length_to).setSelection(endIndex)
            }
        })
    }

    private fun observeNavigation(viewModel: GeneratorViewModel) {
        viewModel.passwordResults.observe(viewLifecycleOwner, Observer { event ->
            event.consume()?.let { pair ->
                val action =
                    MainFragmentDirections.toGenListFragment(pair.second, pair.first)
                // Navigation runs once for each consumed results event.
                findNavController().navigate(action)
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // write permission asked for before choosing a dictionary
            1 -> {
                // Granted retries prepareDictionary; a denial or an empty grantResults (getOrNull
                // gives null) unticks the dictionary box instead.
                if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
                    viewModel.prepareDictionary()
                } else {
                    requireView().findViewById<CheckBox>(R.id.ch_use_dictonary).isChecked = false
                }
            }
        }
    }

    override fun onPathSelected(path: String) {
        // The chosen path goes to the view model, and observeDictionaryPath then shows it and
        // ticks the box.
        viewModel.selectDictionary(path)
    }

    override fun onCountEntered(count: Int) {
        // The config is read from the widgets when the count arrives, so it reflects their state
        // as the dialog closes.
        viewModel.postResult(count, buildPasswordConfig())
    }

    private fun buildPasswordConfig() : ItemPasswordConfig {
        // Needs lengths filled and an item selected, since selectedItem is cast to a non-null Int.
        val lengthFrom = requireView().findViewById<Spinner>(R.id.sp_length_from).selectedItem as Int
        val lengthTo = requireView().findViewById<Spinner>(R.id.sp_length_to).selectedItem as Int
        val bigCharsEnabled = requireView().findViewById<CheckBox>(R.id.ch_big_chars).isChecked
        val smallCharsEnabled = requireView().findViewById<CheckBox>(R.id.ch_small_chars).isChecked
        val digitalCharsEnabled = requireView().findViewById<CheckBox>(R.id.ch_digital_chars).isChecked
        val symbolCharsEnabled = requireView().findViewById<CheckBox>(R.id.ch_symbols_chars).isChecked

        // Unchecked options send an empty string instead of the stale text still in the field.
        val customChars = if (requireView().findViewById<CheckBox>(R.id.ch_custom_chars).isChecked) {
            requireView().findViewById<EditText>(R.id.ed_custom_chars).text.toString()
        } else {
            ""
        }

        val dictPath = if (requireView().findViewById<CheckBox>(R.id.ch_use_dictonary).isChecked) {
            requireView().findViewById<EditText>(R.id.ed_dictonary_path).text.toString()
        } else {
            ""
        }

        return ItemPasswordConfig(
            bigCharsEnabled,
            smallCharsEnabled,
            digitalCharsEnabled,
            symbolCharsEnabled,
            customChars,
            dictPath,
            lengthFrom,
            lengthTo
        )
    }

    override fun onPause() {
        super.onPause()
        // Raw field texts are saved next to the config, so custom chars and path survive even
        // while their boxes are unticked and the config holds empty strings.
        val currentConfig = buildPasswordConfig()
        val customChars = requireView().findViewById<EditText>(R.id.ed_custom_chars).text.toString()
        val dictonaryPath = requireView().findViewById<EditText>(R.id.ed_dictonary_path).text.toString()
        val itemState = ItemState.create(currentConfig, customChars, dictonaryPath)
        viewModel.saveSettings(itemState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The loading observer stops with the view, so a showing dialog is dismissed here.
        dialog?.dismiss()
        // Cleared so a later loading value starts from no dialog.
        dialog = null
    }
}
