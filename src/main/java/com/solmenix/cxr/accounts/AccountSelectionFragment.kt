/*
 * Shows a full-screen dialog that lists the user's accounts so one can be picked. The list can be
 * limited to one account type, and the dialog can be made closable without a choice. These options
 * travel in the fragment arguments and are copied into the view model in onCreate; onViewCreated
 * then wires the observers and starts loading. The view model's loading, data and error streams
 * drive the spinner, a new adapter for each data emission, and a retry dialog. Picking an account
 * that is not long-closed stores it in the view model and hands control to the coordinator, which
 * also dismisses the dialog when the close button is used.
 */
package com.solmenix.cxr.accounts

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.MainCoordinator
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.DetailedAccount
import com.solmenix.cxr.network.model.Account
import com.solmenix.cxr.network.model.AccountStatus
import com.solmenix.cxr.utils.SolmenixAppBarLayout
import com.solmenix.cxr.utils.SolmenixDialog
import com.solmenix.cxr.utils.showSolmenixDialog
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class AccountSelectionFragment : DialogFragment(),
  AccountSelectionAdapter.AccountSelectionListener {
  private val coordinator: MainCoordinator by inject()
  private var adapter: AccountSelectionAdapter? = null

  companion object {
    private const val ArgCanCancelWithoutSelection = "canCancelWithoutSelection"
    private const val ArgShowOnlyAccountType = "showOnlyAccountType"
    const val Tag = "AccountSelectionFragment"
    /**
     * With the defaults, the dialog cannot be dismissed without a choice. A null accountType is
     * written to the bundle as null and read back as null in onCreate.
     */
    fun newInstance(
      canCancelWithoutSelection: Boolean = false,
      accountType: AccountType? = null
    ): AccountSelectionFragment {
      val fragment = AccountSelectionFragment()
      val args = Bundle().apply {
        putBoolean(ArgCanCancelWithoutSelection, canCancelWithoutSelection)
        putSerializable(ArgShowOnlyAccountType, accountType)
      }
      fragment.arguments = args
      return fragment
    }
  }

  private val accountSelectionViewModel: AccountSelectionViewModel by viewModel()
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    accountSelectionViewModel.canCancelWithoutSelection =
      arguments?.getBoolean(ArgCanCancelWithoutSelection) ?: false
    // Back presses and outside taps only dismiss the dialog when cancelling without a selection is
    // allowed.
    isCancelable = accountSelectionViewModel.canCancelWithoutSelection
    val accountType = arguments?.getSerializable(ArgShowOnlyAccountType)
    // The safe cast turns a missing or null argument into null rather than throwing.
    accountSelectionViewModel.showOnlyAccountType = accountType as? AccountType
    setStyle(STYLE_NORMAL, R.style.AppTheme_Fullscreen)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.window?.setBackgroundDrawableResource(android.R.color.white)
    // Clearing FLAG_FULLSCREEN keeps the system status bar visible over this dialog's window.
    dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    return dialog
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.dialog_account_selection, container, false)
  }

  override fun onStart() {
    super.onStart()
    // The window size is set in onStart, once the dialog window exists, so the dialog fills the
    // screen instead of wrapping its content.
    dialog?.window?.setLayout(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(context)
    // Only a cancellable dialog gets a close button; otherwise the user has to pick an account to
    // leave.
    if (accountSelectionViewModel.canCancelWithoutSelection) {
      requireView()
        .findViewById<SolmenixAppBarLayout>(R.id.appBar)
        .setPrimaryButton(
          getString(R.string.close),
          R.drawable.ic_header_close
        )

      requireView()
        .findViewById<SolmenixAppBarLayout>(R.id.appBar)
        .listener = object: SolmenixAppBarLayout.Listener {
          override fun onToolbarPrimaryButtonClicked() {
            coordinator.dismissSelectionFragment(this@AccountSelectionFragment)
          }
        }
    }

    // The observers use viewLifecycleOwner, so they are dropped when the view is destroyed and
    // added again on the next onViewCreated, which also reloads the data.
    observeViewModel()
    accountSelectionViewModel.loadData()
  }

  override fun onAccountSelected(account: Account) {
    // Taps on long-closed accounts are ignored, so these accounts are listed but cannot be chosen.
    if (account.status != AccountStatus.LONG_CLOSED) {
      accountSelectionViewModel.setAccount(account)
      coordinator.onAccountSelected(this)
    }
  }

  private fun observeViewModel() {
    accountSelectionViewModel.isLoading.observe(viewLifecycleOwner, object : Observer<Boolean> {
      override fun onChanged(isShowingLoadingSpinner: Boolean) {
        val spinner: ProgressBar = requireView().findViewById(R.id.loadingSpinner)
        spinner.visibility = if (isShowingLoadingSpinner) View.VISIBLE else View.GONE

        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
        recyclerView.visibility = if (isShowingLoadingSpinner) View.GONE else View.VISIBLE
      }
    })

    accountSelectionViewModel.data.observe(viewLifecycleOwner, object: Observer<List<DetailedAccount>> {
      override fun onChanged(accounts: List<DetailedAccount>) {
        // Each emission replaces the adapter, which recomputes the header position and the
        // highlighted row from the view model's active account id.
        adapter = AccountSelectionAdapter(
          accounts,
          accountSelectionViewModel.activeAccountId(),
          this@AccountSelectionFragment
        )
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
        recyclerView.adapter = adapter
      }
    })

    // A failed load offers another try, as the list would otherwise stay empty.
    accountSelectionViewModel.accountsError.observe(viewLifecycleOwner) {
      // Retry dismisses this error dialog before reloading, so a second failure can show a fresh
      // one.
      showSolmenixDialog(
        SolmenixDialog.DialogValues(R.string.generic_error_title, R.string.generic_error_message, primaryCTA = R.string.try_again),
        object : SolmenixDialog.SolmenixDialogListener {
          override fun onPrimaryClicked(dialog: SolmenixDialog) {
            dialog.dismiss()
            accountSelectionViewModel.loadData()
          }
        })
    }
  }
}
