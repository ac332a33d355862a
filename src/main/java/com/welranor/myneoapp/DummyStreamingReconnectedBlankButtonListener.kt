package com.welranor.myneoapp

import android.content.DialogInterface

/**
 * Singleton click handler. Clicking does nothing here.
 */
object DummyStreamingReconnectedBlankButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
