/*
 * Registers storage singletons in a Koin module, each built once and shared, with dependencies
 * resolved through get(); the two file stores are told apart by named qualifiers.
 */
package com.solmenix.cxr.dependencyinjection.data.storage

import com.solmenix.cxr.data.storage.KeyValueStorage
import com.solmenix.cxr.data.storage.MemoryCache
import com.solmenix.cxr.data.storage.SecureKeyValueStorage
import com.solmenix.cxr.data.storage.StandardMemoryCache
import com.solmenix.cxr.data.storage.StandardUserPreferences
import com.solmenix.cxr.data.storage.UserPreferences
import com.solmenix.cxr.data.storage.filestorage.FileStorage
import com.solmenix.cxr.data.storage.filestorage.InternalFileStorage
import com.solmenix.cxr.data.storage.filestorage.TemporaryFileStorage
import com.securepreferences.SecurePreferences
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Both FileStorage bindings carry a qualifier, so callers must name TEMPORARY_STORAGE or
 * INTERNAL_STORAGE to get one.
 */
val TEMPORARY_STORAGE = named("TEMPORARY_STORAGE")
val INTERNAL_STORAGE = named("INTERNAL_STORAGE")

val storageModule = module {
    // The first constructor argument comes from the container.
    single {
        SecurePreferences(
            get(),
            "SECURE_PREFERENCES_PASSWORD",
            "storedAuth"
        )
    }
    single<KeyValueStorage> { SecureKeyValueStorage(get()) }
    single<UserPreferences> { StandardUserPreferences(get()) }
    // The size argument works out to 1024 × 1024 × 10 = 10,485,760.
    single<MemoryCache> { StandardMemoryCache(1024 * 1024 * 10) }
    single<FileStorage>(TEMPORARY_STORAGE) { TemporaryFileStorage() }
    single<FileStorage>(INTERNAL_STORAGE) { InternalFileStorage() }
}
