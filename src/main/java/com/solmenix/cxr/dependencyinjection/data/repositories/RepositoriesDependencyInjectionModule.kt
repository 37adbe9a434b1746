/*
 * Registers each repository interface in a Koin module as a single instance of its implementation
 * class, so every injection of an interface gets the same object, built the first time it is
 * requested. Each unqualified get() is resolved by Koin from the constructor parameter's type,
 * using bindings declared in other modules. Qualified get() calls choose between the storage
 * bindings named INTERNAL_STORAGE and TEMPORARY_STORAGE. The modules that declare these
 * dependencies must be loaded with this one, or resolution fails when a repository is first
 * requested.
 */
package com.solmenix.cxr.dependencyinjection.data.repositories

import com.solmenix.cxr.data.repositories.activityfeed.ActivityRepository
import com.solmenix.cxr.data.repositories.activityfeed.StandardActivityRepository
import com.solmenix.cxr.data.repositories.addresslookup.AddressLookupRepository
import com.solmenix.cxr.data.repositories.addresslookup.StandardAddressLookupRepository
import com.solmenix.cxr.data.repositories.appcontent.AppContentRepository
import com.solmenix.cxr.data.repositories.appcontent.StandardAppContentRepository
import com.solmenix.cxr.data.repositories.bills.BillsRepository
import com.solmenix.cxr.data.repositories.bills.StandardBillsRepository
import com.solmenix.cxr.data.repositories.customer.CustomerRepository
import com.solmenix.cxr.data.repositories.customer.StandardCustomerRepository
import com.solmenix.cxr.data.repositories.help.HelpRepository
import com.solmenix.cxr.data.repositories.help.StandardHelpRepository
import com.solmenix.cxr.data.repositories.meters.MetersRepository
import com.solmenix.cxr.data.repositories.meters.StandardMetersRepository
import com.solmenix.cxr.data.repositories.payments.PaymentsRepository
import com.solmenix.cxr.data.repositories.payments.StandardPaymentsRepository
import com.solmenix.cxr.data.repositories.reportproblem.ReportProblemRepository
import com.solmenix.cxr.data.repositories.reportproblem.StandardReportProblemRepository
import com.solmenix.cxr.data.repositories.spreadtheword.SpreadTheWordRepository
import com.solmenix.cxr.data.repositories.spreadtheword.StandardSpreadTheWordRepository
import com.solmenix.cxr.data.repositories.user.StandardUserRepository
import com.solmenix.cxr.data.repositories.user.UserRepository
import com.solmenix.cxr.dependencyinjection.data.storage.INTERNAL_STORAGE
import com.solmenix.cxr.dependencyinjection.data.storage.TEMPORARY_STORAGE
import com.solmenix.cxr.payments.makeapayment.GooglePayRepository
import com.solmenix.cxr.payments.makeapayment.StandardGooglePayRepository
import org.koin.dsl.module

/**
 * The module takes effect only when passed to Koin at startup with the others.
 */
val repositoriesModule = module {
    // The help repository's third argument is the temporary storage binding, while the customer,
    // meters and activity repositories use internal storage.
    single<HelpRepository> { StandardHelpRepository(get(), get(), get(TEMPORARY_STORAGE)) }
    single<SpreadTheWordRepository> { StandardSpreadTheWordRepository(get(), get()) }
    single<UserRepository> { StandardUserRepository(get(), get(), get(), get(), get()) }
    // Arguments follow constructor order, so the fifth parameter must accept the internal storage
    // binding; reordering the constructor means reordering these calls.
    single<CustomerRepository> { StandardCustomerRepository(get(), get(), get(), get(), get(INTERNAL_STORAGE), get()) }
    single<MetersRepository> { StandardMetersRepository(get(), get(), get(), get(INTERNAL_STORAGE), get()) }
    single<PaymentsRepository> { StandardPaymentsRepository(get(), get(), get(), get())  }
    single<BillsRepository> { StandardBillsRepository(get(), get(), get(), get())  }
    single<ReportProblemRepository> { StandardReportProblemRepository(get(), get(), get()) }
    single<AddressLookupRepository> { StandardAddressLookupRepository(get(), get()) }
    single<AppContentRepository> { StandardAppContentRepository(get(), get()) }
    // This repository needs no dependencies from the graph.
    single<GooglePayRepository> { StandardGooglePayRepository() }
    single<ActivityRepository> {
        // The sixth and last constructor argument is the internal storage binding.
        StandardActivityRepository(
            get(),
            get(),
            get(),
            get(),
            get(),
            get(INTERNAL_STORAGE)
        )
    }
}
