// Stand-in for the mediation SDK's main-thread handler.
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

object CASHandler {
    private val handler = Handler(Looper.getMainLooper())

    fun post(task: Runnable) {
        handler.post(task)
    }

    fun main(task: Runnable) = post(task)
}
