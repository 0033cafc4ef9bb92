// Stand-in for the ad SDK's Flutter debug printer (com.anythink), which is not served here.
package com.anythink.flutter.utils

import android.util.Log

object MsgTools {
    @JvmStatic
    fun printMsg(msg: String) {
        Log.d("MsgTools", msg)
    }
}
