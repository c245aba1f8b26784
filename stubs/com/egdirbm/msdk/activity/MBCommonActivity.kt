// Stand-in for the largetnim network SDK's ad activity.
package com.egdirbm.msdk.activity

import android.app.Activity

class MBCommonActivity : Activity()
