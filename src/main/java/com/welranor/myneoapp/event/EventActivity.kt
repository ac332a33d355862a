/*
 * Shows the event list in two tabs, upcoming and recent. onCreate sets up helpers, the tabs and
 * the back button, then asks the NetworkManager for events. The listener passed to that
 * NetworkManager shows a loading dialog on start and a toast on failure. On success it stores the
 * Event in the event field and fills both tabs through initContent on the UI thread. The event
 * field is the state shared between the success callback and initContent.
 */
package com.welranor.myneoapp.event

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TabHost
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.EventDataListener
import com.welranor.myneoapp.model.Event
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import kotlinx.android.synthetic.main.activity_event.*

class EventActivity : AppCompatActivity() {

    //Mandatory:
    lateinit var m_session: SessionManager
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    lateinit var networkManager: NetworkManager

    // Layout:
    lateinit var tabUpcoming: TabHost.TabSpec
    lateinit var textViewUpcomingTitle: TextView
    lateinit var textViewRecentTitle: TextView
    lateinit var tabRecent: TabHost.TabSpec

    // Variable
    lateinit var event: Event

    // Order matters here. initMandatory sets the content view that initLayout and initListener
    // look up their views in. It also creates networkManager, which must exist before getEventList
    // is called.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initMandatory()
        initLayout()
        initListener()
        networkManager.getEventList()
    }

    fun initMandatory() {
        m_session = SessionManager(this)
        loadingDialog = LoadingDialog(this)
        messageToast = MessageToast(this)
        // The listener is given at construction, so the result of getEventList reaches the
        // callbacks in getEventListener.
        networkManager = NetworkManager(this, getEventListener())

        setContentView(R.layout.activity_event)
    }

    fun initLayout() {
        // This view is inflated with no parent because the TabHost attaches the indicator itself.
        // Each tab inflates its own view, since a view can have only one parent.
        textViewUpcomingTitle = layoutInflater.inflate(R.layout.layout_button_tab_spec, null) as TextView
        textViewUpcomingTitle.text = "Upcoming"
        textViewUpcomingTitle.setBackgroundResource(R.drawable.selector_button_transparent_with_border_grey_left)

        textViewRecentTitle = layoutInflater.inflate(R.layout.layout_button_tab_spec, null) as TextView
        textViewRecentTitle.text = "Recent"
        textViewRecentTitle.setBackgroundResource(R.drawable.selector_button_transparent_with_border_grey_right)

        // setup() must run before addTab, because this TabHost comes from the layout and not from
        // a TabActivity. Each setContent points a tab at a layout already inside activity_event.
        tabHost.setup()
        tabUpcoming = tabHost.newTabSpec("Upcoming").setIndicator(textViewUpcomingTitle).setContent(R.id.layoutUpcoming)
        tabRecent = tabHost.newTabSpec("Recent").setIndicator(textViewRecentTitle).setContent(R.id.layoutRecent)

        tabHost.addTab(tabUpcoming)
        tabHost.addTab(tabRecent)
    }

    // Precondition: onSuccess must have assigned event first, or reading the lateinit field
    // throws. Each list gets a new adapter, and its no-data text is visible only when that list is
    // empty. For example, 0 upcoming and 3 recent events shows the upcoming message and hides the
    // recent one.
    fun initContent() {
        recyclerViewUpcoming.layoutManager = LinearLayoutManager(this)
        val upcomingAdapter = EventAdapter(this, event.upcoming)
        recyclerViewUpcoming.adapter = upcomingAdapter
        if (event.upcoming.size == 0) {
            textViewUpcomingNoDataMessage.visibility = View.VISIBLE
        } else {
            textViewUpcomingNoDataMessage.visibility = View.GONE
        }

        recyclerViewRecent.layoutManager = LinearLayoutManager(this)
        val recentAdapter = EventAdapter(this, event.recent)
        recyclerViewRecent.adapter = recentAdapter
        if (event.recent.size == 0) {
            textViewRecentNoDataMessage.visibility = View.VISIBLE
        } else {
            textViewRecentNoDataMessage.visibility = View.GONE
        }
    }

    fun initListener() {
        buttonBack.setOnClickListener { finish() }
    }

    fun getEventListener(): EventDataListener {
        return object : EventDataListener {
            override fun onStart() {
                Log.d("XXXEvent", "Start")
                loadingDialog.show()
            }

            override fun onFailure(message: String) {
                Log.d("XXXEvent", "Fail")
                loadingDialog.dismiss()
                runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.SHORT))
            }

            /**
             * The parameter shadows the event field, hence the qualified this. initContent is
             * posted to the UI thread because it touches views.
             */
            override fun onSuccess(event: Event) {
                Log.d("XXXEvent", "Success")
                loadingDialog.dismiss()
                this@EventActivity.event = event
                runOnUiThread(Runnable { initContent() })
            }
        }
    }
}
