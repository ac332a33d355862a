/*
 * A dialog that lists stores in a RecyclerView and has one bottom button. Its layout and views are
 * inflated when the object is built, so show(storeList, isNewInstall) can set the title and
 * adapter before the base show() displays it. The button is wired in onCreate, which runs on the
 * first show, so isForceUpdate must be set before then. When it is true, the button reads Exit and
 * ends the process; otherwise the button dismisses the dialog.
 */
package com.welranor.myneoapp.moreapps

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.model.Store
import java.util.ArrayList
import kotlin.system.exitProcess

class StoreChooserDialog constructor(context: Context) : Dialog(context) {
    var isForceUpdate: Boolean = false
    private val listStoreDialogLayout: View =
        LayoutInflater.from(context).inflate(R.layout.layout_list_store_dialog, null)
    private val recyclerView: RecyclerView = listStoreDialogLayout.findViewById(R.id.recyclerViewStore)
    private val buttonCancel: Button = listStoreDialogLayout.findViewById(R.id.buttonCancel)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(listStoreDialogLayout)
        window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setWindowAnimations(android.R.style.Animation_Dialog)
        // Back presses cannot close the dialog, so the bottom button is the only way to leave it.
        setCancelable(false)

        val manager = LinearLayoutManager(context)
        recyclerView.layoutManager = manager
        if (isForceUpdate) {
            buttonCancel.text = "Exit"
            buttonCancel.setOnClickListener {
                exitProcess(0)
            }
        } else {
            buttonCancel.setOnClickListener {
                dismiss()
            }
        }
    }

    fun show(storeList: ArrayList<Store>, isNewInstall: Boolean) {
        listStoreDialogLayout.findViewById<TextView>(R.id.title).text =
            context.getString(if (isNewInstall) R.string.download_app else R.string.select_store)
        val adapter = StoreListAdapter(context, storeList)
        recyclerView.adapter = adapter
        show()
    }
}
