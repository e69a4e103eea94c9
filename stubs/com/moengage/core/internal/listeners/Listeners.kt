// Stand-in for the host SDK's listener interfaces.
package com.moengage.core.internal.listeners

import android.content.Context
import com.moengage.core.internal.model.MoEJobParameters

interface AppBackgroundListenerInternal {
    fun onAppBackground(context: Context)
}

interface OnJobCompleteListener {
    fun jobComplete(jobParameters: MoEJobParameters)
}
