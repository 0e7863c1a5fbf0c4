/*
 * Shows the passwords that GenListViewModel produces for the count and config passed in the
 * fragment arguments, and turns the view model's LiveData outputs into UI effects.
 * onActivityCreated builds the view model through GenListViewModelFactory and hands its passwords
 * list to GenListAdapter. It then registers four observers on the view lifecycle: message codes
 * become toasts or navigation, text messages open a share chooser, the loading flag shows or hides
 * a WaitDialog, and changed indexes trigger adapter notifications. Row buttons and the floating
 * button work the other way, as calls into the view model.
 */
package com.taldetor.keygen.ui.fragments.genList

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.taldetor.keygen.R
import com.taldetor.keygen.ui.activity.main.MainActivity
import com.taldetor.keygen.ui.waitdialog.WaitDialog
import com.taldetor.keygen.util.ConsumableValue

/**
 * [Fragment] 用于显示生成的密码
 */
class GenListFragment : Fragment(), GenListAdapter.Callback {

    private lateinit var viewModel: GenListViewModel

    private lateinit var adapter: GenListAdapter

    private var waitDialog: WaitDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_gen_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Missing arguments fail at once with a RuntimeException, and fromBundle itself throws if
        // count or config is absent.
        val args = arguments?.let {
            GenListFragmentArgs.fromBundle(it)
        } ?: throw RuntimeException("Args is null")

        // ViewModelProviders scopes the view model to this fragment, so a recreated view reuses
        // the same instance and its list. The factory is used only when no instance exists yet,
        // and that is how the arguments reach the constructor.
        viewModel = ViewModelProviders
            .of(
                this,
                GenListViewModelFactory(
                    requireActivity().application,
                    args.config,
                    args.count
                )
            )
            .get(GenListViewModel::class.java)

        // The adapter keeps this list as given and has no setter, so list changes reach the screen
        // only through the notify calls in observeChangedIndex.
        adapter = GenListAdapter(
            viewModel.passwords,
            this
        )
        requireView().findViewById<RecyclerView>(R.id.rv_passwords).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_passwords).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rv_passwords).itemAnimator =
            DefaultItemAnimator()

        (requireActivity() as MainActivity).setHomeButtonEnabled(true)

        // The floating button acts on the whole list, unlike the per-row buttons handled in
        // onCopyClick.
        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            viewModel.copyAllPasswords()
        }

        // Each observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and
        // is registered again when the view is recreated.
        observeMessageCodes(viewModel)
        observeMessages(viewModel)
        observeLoading(viewModel)
        observeChangedIndex(viewModel)
    }

    private fun observeMessageCodes(viewModel: GenListViewModel) {
        viewModel.messageCodes.observe(viewLifecycleOwner, Observer<ConsumableValue<Int>> {
            // A null result from consume is skipped, so nothing is shown for it. Codes not matched
            // by the when are ignored.
            it.consume()?.let { code ->
                when (code) {
                    GenListViewModel.post_dont_have_read_perms -> {
                        findNavController().navigateUp()
                    }
                    2 -> {
                        Toast.makeText(
                            requireContext(),
                            R.string.password_regenerated,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    GenListViewModel.post_save -> {
                        Toast.makeText(
                            requireContext(),
                            R.string.msg_password_copied,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    GenListViewModel.post_cant_init -> {
                        Toast.makeText(
                            requireContext(),
                            R.string.msg_err_load_file,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    private fun observeMessages(viewModel: GenListViewModel) {
        viewModel.messages.observe(viewLifecycleOwner, Observer<ConsumableValue<String>> {
            it.consume()?.let { text ->
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                shareIntent.type = "text/plain"
                startActivity(Intent.createChooser(shareIntent, getString(R.string.title_share)))
            }
        })
    }

    private fun observeLoading(viewModel: GenListViewModel) {
        viewModel.loading.observe(viewLifecycleOwner, { isShow ->
            if (isShow) {
                // Any dialog still held is dismissed before a new one is made, so a repeated true
                // never leaves an earlier dialog showing without a reference to close it.
                waitDialog?.dismiss()
                waitDialog = WaitDialog(requireContext())
                waitDialog?.show()
            } else {
                waitDialog?.dismiss()
                waitDialog = null
            }
        })
    }

    private fun observeChangedIndex(viewModel: GenListViewModel) {
        // A negative index means the whole list changed. Otherwise it is the index of the single
        // row to rebind.
        viewModel.changedIndex.observe(viewLifecycleOwner, { index ->
            if (index < 0) {
                adapter.notifyDataSetChanged()
            } else {
                adapter.notifyItemChanged(index)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The loading observer stops with the view, so a showing dialog is dismissed here.
        waitDialog?.dismiss()
        waitDialog = null
    }

    /**
     * The position is the row index in viewModel.passwords, the same list the adapter shows.
     */
    override fun onCopyClick(position: Int) {
        viewModel.savePassword(position)
    }

    override fun onRegenerateClick(position: Int) {
        viewModel.regeneratePassword(position)
    }
}
