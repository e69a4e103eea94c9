/*
 * Builds one shared RttRepository on first use and returns that same instance on later calls. It
 * wires a remote repository over an ApiManager, a local repository over the context and SDK
 * config, a fresh RttCache and the config. Creation is guarded by double-checked locking on the
 * Injection class.
 */
package com.moengage.rtt.internal

import android.content.Context
import com.moengage.core.SdkConfig
import com.moengage.rtt.internal.repository.RttCache
import com.moengage.rtt.internal.repository.RttRepository
import com.moengage.rtt.internal.repository.local.LocalRepository
import com.moengage.rtt.internal.repository.local.LocalRepositoryImpl
import com.moengage.rtt.internal.repository.remote.ApiManager
import com.moengage.rtt.internal.repository.remote.RemoteRepository
import com.moengage.rtt.internal.repository.remote.RemoteRepositoryImpl

/**
 * Handles the creation of repository instance and injects dependencies.
 */
internal object Injection {

    private var repository: RttRepository? = null

    /**
     * The context is used only on the call that builds the repository; later calls ignore it.
     */
    internal fun getRepository(context: Context): RttRepository {
        // The outer null check skips the lock once built, and the inner recheck stops two threads
        // that both saw null from building two repositories.
        return repository ?: synchronized(Injection::class.java) {
            repository ?: run {
                val remoteRepository: RemoteRepository = RemoteRepositoryImpl(ApiManager())
                val localRepository: LocalRepository =
                    LocalRepositoryImpl(context, SdkConfig.getConfig())

                RttRepository(remoteRepository, localRepository, RttCache(), SdkConfig.getConfig())
            }.also {
                // Stored while the lock is still held, so a thread waiting on the lock finds it in
                // the inner check.
                repository = it
            }
        }
    }
}
