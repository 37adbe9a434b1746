package com.solmenix.cxr.data.repositories

import com.solmenix.cxr.data.storage.MemoryCache
import com.solmenix.cxr.data.storage.filestorage.FileStorage

/**
 * A repository that keeps what it loads in memory and in a file, so it can answer offline.
 */
interface CachingRepository {
    val documentStorage: FileStorage
    val memoryCache: MemoryCache
}
