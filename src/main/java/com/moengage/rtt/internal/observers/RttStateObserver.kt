/*
 * Forwards SDK notifications for one SDK instance to that instance's RTT controller. The companion
 * builds one observer per instance id, caches it, and registers it with the Notifier for
 * tracking-state, app-state, user-state and action callbacks. Each callback logs the event and
 * chooses a controller call for the state or action. Most calls go through runOnRttThread, which
 * runs them inline or hands them to the instance's task handler, depending on the event's
 * shouldHandleAsync flag. De-initialisation drops the cached observer, so a later setup builds and
 * registers a fresh one.
 */
package com.moengage.rtt.internal.observers

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.action.Action
import com.moengage.core.internal.notifier.action.ActionData
import com.moengage.core.internal.notifier.action.ActionObserver
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.AppStateData
import com.moengage.core.internal.notifier.appstate.AppStateObserver
import com.moengage.core.internal.notifier.model.TaskData
import com.moengage.core.internal.notifier.model.TaskType
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingState
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateData
import com.moengage.core.internal.notifier.sdkstate.SdkTrackingStateObserver
import com.moengage.core.internal.notifier.userstate.UserState
import com.moengage.core.internal.notifier.userstate.UserStateData
import com.moengage.core.internal.notifier.userstate.UserStateObserver
import com.moengage.core.internal.storage.handleStorageConfigurationChange
import com.moengage.rtt.internal.BackgroundSyncManager
import com.moengage.rtt.internal.RttInstanceProvider
import com.moengage.rtt.internal.SHOW_RTT_TAG
import com.moengage.rtt.internal.repository.local.DatabaseMigrationHandler

/**
 * One object serves all four observer interfaces, so every notification for an instance reaches
 * the same context and sdkInstance.
 */
internal class RttStateObserver(
    private val context: Context,
    private val sdkInstance: SdkInstance
) : AppStateObserver, UserStateObserver, ActionObserver, SdkTrackingStateObserver {

    /**
     * Prefixed to the log messages of instance methods; the companion logs with its own TAG
     * instead.
     */
    private val tag = "RTT_4.5.1_RttStateObserver"

    override fun onStateChange(data: AppStateData) {
        try {
            sdkInstance.logger.log(message = { "$tag onStateChange() : $data" })
            when (data.state) {
                // Only foreground is handled, and it calls the controller directly on the
                // notifying thread, ignoring any async flag; every other app state falls into the
                // empty branch.
                AppState.APP_FOREGROUND -> {
                    RttInstanceProvider.getControllerForInstance(sdkInstance)
                        .onAppInteraction(context, true)
                }

                else -> {}
            }
        } catch (throwable: Throwable) {
            // Any throwable from the controller lookup or call is logged at ERROR and not
            // rethrown, so it never reaches the code that dispatched the notification.
            sdkInstance.logger.log(LogLevel.ERROR, throwable, message = { "$tag onStateChange() : " })
        }
    }

    override fun onStateChange(data: UserStateData) {
        try {
            sdkInstance.logger.log(message = { "$tag onStateChange() : $data" })
            when (data.state) {
                UserState.LOGOUT_STARTED -> {
                    runOnRttThread(data.shouldHandleAsync) {
                        RttInstanceProvider.getControllerForInstance(sdkInstance).onLogout(context)
                    }
                }

                // These three user states share the same effect: the instance's RTT data is
                // cleared.
                UserState.USER_DELETION_COMPLETED,
                UserState.USER_DELETION_STARTED,
                UserState.USER_UN_REGISTERED -> {
                    runOnRttThread(data.shouldHandleAsync) {
                        RttInstanceProvider.getControllerForInstance(sdkInstance).clearData(context)
                    }
                }

                else -> {}
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable, message = { "$tag onStateChange() : " })
        }
    }

    override fun onAction(data: ActionData) {
        try {
            sdkInstance.logger.log(message = { "$tag onAction() : $data" })
            when (data.action) {
                Action.EVENT_TRACKED -> {
                    // Unlike the other callbacks, this one uses EXECUTE_JOB and must pass
                    // JobTaskData; its tag and flag become the Job built in runOnRttThread. The
                    // event payload data.data is handed to the controller unchanged.
                    runOnRttThread(
                        data.shouldHandleAsync,
                        TaskType.EXECUTE_JOB,
                        TaskData.JobTaskData(SHOW_RTT_TAG, false)
                    ) {
                        RttInstanceProvider.getControllerForInstance(sdkInstance)
                            .onEventTracked(context, data.data)
                    }
                }

                else -> {}
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable, message = { "$tag onAction() : " })
        }
    }

    override fun onStateChange(data: SdkTrackingStateData) {
        try {
            // Unlike the other callbacks, this log line omits the state data.
            sdkInstance.logger.log(message = { "$tag onStateChange(): " })
            when (data.state) {
                SdkTrackingState.SDK_DE_INITIALISED -> {
                    runOnRttThread(data.shouldHandleAsync) {
                        handleSdkDeInitialised(data)
                    }
                }

                SdkTrackingState.SETUP_SDK_FOR_BACKGROUND_MODE -> {
                    runOnRttThread(data.shouldHandleAsync) {
                        setUpRttForBackgroundMode()
                    }
                }

                SdkTrackingState.SDK_STORAGE_STATE_CHANGED -> {
                    // This branch runs on the calling thread whatever shouldHandleAsync says. It
                    // uses a new DatabaseMigrationHandler on each call.
                    handleStorageConfigurationChange(
                        context,
                        sdkInstance,
                        data,
                        tag,
                        DatabaseMigrationHandler()
                    )
                }

                SdkTrackingState.SDK_ENVIRONMENT_SWITCHED -> {
                    runOnRttThread(data.shouldHandleAsync) {
                        // Switching environment clears RTT data in the same way as user deletion.
                        RttInstanceProvider.getControllerForInstance(sdkInstance).clearData(context)
                    }
                }

                else -> {}
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable, message = { "$tag onStateChange(): " })
        }
    }

    /**
     * Runs [block] right away when [shouldHandleAsync] is false, otherwise hands it to the
     * task handler in the way given by [taskType].
     */
    private fun runOnRttThread(
        shouldHandleAsync: Boolean,
        taskType: TaskType = TaskType.SUBMIT_RUNNABLE,
        taskData: TaskData = TaskData.EmptyTaskData(),
        block: () -> Unit
    ) {
        // With shouldHandleAsync false, taskType and taskData are ignored and block runs before
        // this method returns.
        if (!shouldHandleAsync) {
            block()
            return
        }
        when (taskType) {
            TaskType.SUBMIT_JOB -> {
                // The job task types require JobTaskData. The default EmptyTaskData would make
                // this cast throw ClassCastException before anything is submitted, and the calling
                // callback's catch would then log it.
                val jobData = taskData as TaskData.JobTaskData
                sdkInstance.taskHandler.submit(
                    Job(jobData.jobTag, jobData.isSingleInstanceJob, Runnable { block() })
                )
            }

            TaskType.SUBMIT_RUNNABLE -> {
                // This default path serves every async callback except EVENT_TRACKED.
                sdkInstance.taskHandler.submitRunnable(Runnable { block() })
            }

            TaskType.EXECUTE_JOB -> {
                val jobData = taskData as TaskData.JobTaskData
                sdkInstance.taskHandler.execute(
                    Job(jobData.jobTag, jobData.isSingleInstanceJob, Runnable { block() })
                )
            }

            TaskType.EXECUTE_RUNNABLE -> {
                sdkInstance.taskHandler.executeRunnable(Runnable { block() })
            }
        }
    }

    /**
     * The order matters: the global observer is removed first when asked, then the controller is
     * de-initialised, and the cached observer is dropped last. If the key is absent, the elvis
     * gives false and only the instance-level teardown runs. For example, data holding
     * shouldDeInitialiseGlobalInstance = true calls removeGlobalStateObserver and then
     * deInitialise(context, true).
     */
    private fun handleSdkDeInitialised(data: SdkTrackingStateData) {
        try {
            sdkInstance.logger.log(message = { "$tag handleSdkDeInitialised(): " })
            val shouldDeInitialiseGlobalInstance =
                data.data.getBoolean("shouldDeInitialiseGlobalInstance") ?: false
            if (shouldDeInitialiseGlobalInstance) {
                GlobalRttStateObserver.removeGlobalStateObserver()
            }
            RttInstanceProvider.getControllerForInstance(sdkInstance)
                .deInitialise(context, shouldDeInitialiseGlobalInstance)
            // Once this entry is gone, setupStateObserver with the same instance id builds and
            // registers a new observer.
            removeInstance(sdkInstance.instanceMeta.instanceId)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                throwable,
                message = { "$tag handleSdkDeInitialised(): " }
            )
        }
    }

    /**
     * Marks the interaction as not foreground (false), then schedules background sync with the
     * context alone.
     */
    private fun setUpRttForBackgroundMode() {
        sdkInstance.logger.log(message = { "$tag setupRttForBackgroundMode() : " })
        // Unlike handleSdkDeInitialised, this has no try/catch of its own. When it runs inline, a
        // failure is caught by onStateChange; on the task handler, that catch has already
        // returned.
        RttInstanceProvider.getControllerForInstance(sdkInstance).onAppInteraction(context, false)
        BackgroundSyncManager.scheduleBackgroundSync(context)
    }

    companion object {
        private const val TAG = "RTT_4.5.1_RttStateObserverCompanion"

        /**
         * Shared by all instances and keyed by instance id, so each SDK instance has at most one
         * RttStateObserver here at a time.
         */
        private val stateObserverCache = CachedInstanceProvider<RttStateObserver>()

        fun setupStateObserver(context: Context, sdkInstance: SdkInstance) {
            sdkInstance.logger.log(message = { "$TAG setupStateObserver() : " })

            // The four Notifier registrations happen inside the factory lambda, so they happen
            // only when the cache builds a new observer for this id.
            stateObserverCache.getOrPut(sdkInstance.instanceMeta.instanceId) {
                RttStateObserver(context, sdkInstance).also {
                    sdkInstance.logger.log(message = {
                        "$TAG setupStateObserver() : setting up rtt event listener for instance " +
                            sdkInstance.instanceMeta.instanceId
                    })
                    // The same object is registered for all four kinds of callback, matching the
                    // four interfaces it implements.
                    Notifier.addSdkTrackingStateObserver(sdkInstance, it)
                    Notifier.addAppStateObserver(sdkInstance, it)
                    Notifier.addUserStateObserver(sdkInstance, it)
                    Notifier.addActionObserver(sdkInstance, it)
                }
            }
        }

        /**
         * Called only from handleSdkDeInitialised.
         */
        private fun removeInstance(instanceId: String) {
            stateObserverCache.removeInstance(instanceId)
        }
    }
}
