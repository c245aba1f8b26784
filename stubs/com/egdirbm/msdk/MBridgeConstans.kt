// Stand-in for the largetnim network SDK's global flags.
package com.egdirbm.msdk

object MBridgeConstans {
    @JvmField
    var DEBUG = false
}
