// Stand-in for the bomda network SDK's initialization results.
package com.google.android.gms.sda.initialization

class AdapterStatus(val initializationState: State, val description: String) {
    enum class State { NOT_READY, READY }
}

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
