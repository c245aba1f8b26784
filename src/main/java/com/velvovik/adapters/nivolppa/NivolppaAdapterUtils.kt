/*
 * Holds helpers shared by the adapter and agents. It sets an internal SDK property through
 * reflection. It keeps a process-wide ad unit id list whose contents switch initMain between its
 * two provider modes. It also translates SDK load error codes into failure calls on a mediation
 * agent.
 */
package com.velvovik.adapters.nivolppa

import com.velvovik.mediation.MediationAgent
import com.nivolppa.impl.uj
import com.nivolppa.sdk.nivolppaSdk

object NivolppaAdapterUtils {

    fun enableMediationDebugger(sdk: nivolppaSdk) {
        // Sets the looked-up property to false; lookup errors propagate to the caller, which
        // initMain catches and logs.
        applyProperty(sdk, getProperty("auto_init_mediation_debugger", getPropertyMap()), false)
    }

    private fun applyProperty(sdk: nivolppaSdk, property: uj, value: Any) {
        sdk.properties[property] = value
    }

    private fun getProperty(key: String, propertyMap: Map<*, *>): uj {
        // A missing key and a value that is not a uj both raise the same NullPointerException
        // naming the key.
        return propertyMap[key] as? uj ?: throw NullPointerException(
            "Internal nivolppa property with key [$key] not found."
        )
    }

    // Reads the SDK's internal property registry through reflection
    private fun getPropertyMap(): Map<*, *> {
        // The static field is read with a null receiver, and its accessibility is reset once it
        // has been read. A missing field throws from getDeclaredField, and a non-map value throws
        // NullPointerException.
        return with(uj::class.java.getDeclaredField("d")) {
            isAccessible = true
            val value = get(null)
            isAccessible = false
            value as? Map<*, *> ?: throw NullPointerException(
                "Internal nivolppa properties field name mismatch"
            )
        }
    }

    private val adUnitIds = ArrayList<String>()

    /**
     * Returns the backing list itself, so later setAdUnitIds calls are visible through earlier
     * references.
     */
    fun getAdUnitIds(): List<String> = adUnitIds

    fun setAdUnitIds(ids: Collection<String>) {
        // Replaces the whole contents; passing an empty collection returns the next initMain to
        // the "cas" mode.
        adUnitIds.clear()
        adUnitIds.addAll(ids)
    }

    fun reportLoadError(agent: MediationAgent, error: Int) {
        // Several codes can share one outcome, for example -900 and -7 both give
        // onAdFailedToLoad(6). Any unlisted code, such as 500, becomes "UNSPECIFIED_ERROR 500"
        // with code 0.
        when (error) {
            -1009, -1001 -> {
                agent.onAdFailedToLoad(2)
            }
            -900, -7 -> {
                agent.onAdFailedToLoad(6)
            }
            -800 -> {
                agent.onAdFailedToLoad("Invalid response or wrong OS", 0)
            }
            -22 -> {
                agent.onAdFailedToLoad("Not initialized", 0)
            }
            204 -> {
                agent.onAdFailedToLoad(3)
            }
            -202, -201, -200 -> {
                agent.onAdFailedToLoad("Device memory may be out of space", 0)
            }
            else -> {
                agent.onAdFailedToLoad("UNSPECIFIED_ERROR $error", 0)
            }
        }
    }
}
