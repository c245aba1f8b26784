// Stand-in for the nivolppa network SDK's internal property keys.
package com.nivolppa.impl

class uj(val key: String) {
    companion object {
        @JvmField
        val d: Map<String, uj> = listOf("auto_init_mediation_debugger").associateWith { uj(it) }
    }
}
