/*
 * Registers the payments screens' view models with Koin, which builds each one with its
 * constructor arguments.
 */
package com.solmenix.cxr.dependencyinjection.presentation.payments

import com.solmenix.cxr.payments.addcard.AddPaymentCardViewModel
import com.solmenix.cxr.payments.addcard.AddressLookUpViewModel
import com.solmenix.cxr.payments.makeapayment.MakePaymentViewModel
import com.solmenix.cxr.payments.receipt.PaymentReceiptViewModel
import com.solmenix.cxr.payments.selectcard.SelectCardViewModel
import com.solmenix.cxr.payments.spayg.amount.SpaygTopUpAmountViewModel
import com.solmenix.cxr.payments.spayg.main.SpaygMainTopUpViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Each get() resolves one constructor argument by its type from the loaded modules; if no
 * definition matches, creating that view model fails at runtime.
 */
val paymentsModule = module {
    viewModel { AddPaymentCardViewModel(get()) }
    viewModel { MakePaymentViewModel(get(), get(), get()) }
    viewModel { PaymentReceiptViewModel(get()) }
    viewModel { SelectCardViewModel(get(), get(), get()) }
    viewModel { SpaygMainTopUpViewModel(get(), get(), get()) }
    // This constructor takes no arguments, so nothing is resolved here.
    viewModel { SpaygTopUpAmountViewModel() }
    viewModel { AddressLookUpViewModel(get(), get()) }
}
