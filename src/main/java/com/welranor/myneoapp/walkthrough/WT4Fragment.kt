/*
 * Shows the last walkthrough page: an avatar and greeting from UserProfile, a live button and a
 * study button. onViewCreated calls initMandatory before initContent and initListener, so the
 * helpers the click handlers use exist before any click. The live button hands a session-built URL
 * to WebViewActivity through GlobalVar. The study button deep-links into another app; when that
 * app is missing it opens the app's store listing, or for CN/China servers fetches a store list
 * that the listener shows in AppUpdateDialog.
 */
package com.welranor.myneoapp.walkthrough

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.WebViewActivity
import com.welranor.myneoapp.listener.StoreListListener
import com.welranor.myneoapp.model.Store
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.moreapps.AppUpdateDialog
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import java.util.ArrayList
import java.util.Locale

class WT4Fragment : Fragment() {

    //Initialize views
    lateinit var viewRoot: View

    //Initialize class
    lateinit var m_session: SessionManager
    lateinit var networkManager: NetworkManager
    lateinit var loadingDialog: LoadingDialog
    lateinit var messageToast: MessageToast
    lateinit var appUpdateDialog: AppUpdateDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        viewRoot = inflater.inflate(R.layout.layout_walkthrough4, container, false)
        m_session = SessionManager(requireContext())

        return viewRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initMandatory()
        initContent()
        initListener()
    }

    /**
     * Reads UserProfile's shared fields, so the profile must be loaded before this page is shown;
     * the greeting is the welcome string, a space, then the name.
     */
    fun initContent() {
        Glide.with(this)
            .load(UserProfile.avatar)
            .into(requireView().findViewById<ImageView>(R.id.imageViewProfilePic))
        requireView().findViewById<TextView>(R.id.textViewWelcomeUser).text = resources.getString(R.string.welcome) + " " + UserProfile.name

        // Without live access the live button and its text are hidden, and the study button is
        // centred by setting its horizontal bias to 0.5, which requires that button's parent to be
        // a ConstraintLayout or the cast fails.
        if(!UserProfile.live_access){
            requireView().findViewById<LinearLayout>(R.id.imageButtonLive).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView11).visibility = View.GONE
            val layoutParams = requireView().findViewById<LinearLayout>(R.id.imageButtonStudyNow).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.horizontalBias = 0.5f
            requireView().findViewById<LinearLayout>(R.id.imageButtonStudyNow).layoutParams = layoutParams
        }
    }

    fun initMandatory(){
        m_session = SessionManager(requireContext())
        // This listener receives the callbacks of the store-list request made in the study
        // button's fallback.
        networkManager = NetworkManager(requireContext(), storeListListener())
        appUpdateDialog = AppUpdateDialog(requireContext())
        loadingDialog = LoadingDialog(requireContext())
        messageToast = MessageToast(requireContext())
    }

    fun initListener(){
        requireView().findViewById<LinearLayout>(R.id.imageButtonLive).setOnClickListener {
            // GlobalVar carries the title and URL to WebViewActivity, so both are set before it
            // starts. The URL is the server's base URL plus token, username and the lower-cased
            // server name, so a server name of "UK" ends it with "/country/uk".
            GlobalVar.WEBVIEW_TITLE = resources.getString(R.string.live)
            GlobalVar.URL_NOW = GlobalVar.getUrl("GET_LIVE_URL", m_session.server) + m_session.token + "/username/" + m_session.username + "/webview/1/country/" + m_session.serverName!!.lowercase(
                Locale.getDefault())
            startActivity(Intent(context, WebViewActivity::class.java))
        }

        requireView().findViewById<LinearLayout>(R.id.imageButtonStudyNow).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val emailEncode: String = java.net.URLEncoder.encode(m_session.username, "UTF-8")
            val tokenEncode: String = java.net.URLEncoder.encode(m_session.token, "UTF-8")
            val serverEncode: String = java.net.URLEncoder.encode(m_session.server, "UTF-8")
            val nsa = "nsa://login?email=$emailEncode&token=$tokenEncode&country=$serverEncode"
            try {
                intent.data = Uri.parse(nsa)
                // Pinning the package makes startActivity throw ActivityNotFoundException when
                // that app isn't installed, which leads into the fallback below.
                intent.setPackage("com.nexgen.nsa")
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // The server match ignores case, so "cn", "CN" and "china" all take the store-list
                // path.
                if (m_session.server.equals("CN", ignoreCase = true) || m_session.server.equals("China", ignoreCase = true)) {
                    networkManager.getStoreList()
                } else {
                    intent.setPackage(null)
                    intent.data = Uri.parse("market://details?id=com.nexgen.nsa")
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * UI updates on failure and success go through runOnUiThread. They are skipped when
     * activity is null.
     */
    private fun storeListListener(): StoreListListener {
        return object : StoreListListener{
            override fun onStart() {
                Log.d("XXXStore", "Start")
                // Both onFailure and onSuccess dismiss this dialog.
                loadingDialog.show()
            }

            override fun onFailure(message: String) {
                Log.d("XXXStore", "Fail")
                loadingDialog.dismiss()
                activity?.runOnUiThread(messageToast.getMessageToastRunnable(message, MessageToast.ERROR, MessageToast.SHORT))
            }

            override fun onSuccess(versionName: String, storeList: ArrayList<Store>) {
                Log.d("XXXStore", "Success--" + storeList.size)
                loadingDialog.dismiss()
                activity?.runOnUiThread {
                    appUpdateDialog.show(versionName, storeList, true)
                }
            }
        }
    }
}
