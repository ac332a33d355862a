/*
 * A singleton dialog click listener whose onClick takes no action for any button.
 */
package com.welranor.myneoapp

import android.content.DialogInterface

object DummyStreamingSessionEndedBlankButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
