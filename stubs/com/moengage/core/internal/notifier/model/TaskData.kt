// Stand-in for the host SDK's description of how a notice's work is to be run.
package com.moengage.core.internal.notifier.model

enum class TaskType { SUBMIT_JOB, SUBMIT_RUNNABLE, EXECUTE_JOB, EXECUTE_RUNNABLE }

sealed class TaskData {
    class EmptyTaskData : TaskData()

    class JobTaskData(val jobTag: String, val isSingleInstanceJob: Boolean) : TaskData()
}
