package com.welranor.myneoapp

import android.content.DialogInterface

object DummyStreamingShowReconnectionDialog1 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface,i: Int) {
        // Closes the reconnection dialog on click.
        di.dismiss()
    }
}
