/*
 * Singleton dialog click handler that dismisses the clicked dialog, whichever button was pressed.
 */
package com.welranor.myneoapp

import android.content.DialogInterface

object DummyStreamingReconnectedOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
