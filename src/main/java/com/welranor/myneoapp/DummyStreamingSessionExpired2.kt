package com.welranor.myneoapp

import android.content.DialogInterface

/**
 * Singleton click handler. Clicking does nothing beyond the dialog's own handling.
 */
object DummyStreamingSessionExpired2 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
    }
}
