package com.welranor.myneoapp

import android.content.DialogInterface

/**
 * Singleton click handler. Selecting an item does nothing here.
 */
object DummyStreamingShowReconnectionDialog2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, item: Int) {
    }
}
