/*
 * Shows the third walkthrough page with the same greeting and avatar, plus a study button that
 * opens an external app through a deep link carrying the session's username, token and server.
 * When no app handles that link, the fallback is a store listing, except for China servers. For
 * those it fetches a store list through NetworkManager instead. The listener passed to
 * NetworkManager shows a loading dialog, then either an update dialog or an error toast.
 * initMandatory must run before initListener, because the click handler and the callbacks use the
 * lateinit helpers it creates.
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
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.listener.StoreListListener
import com.welranor.myneoapp.model.Store
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.moreapps.AppUpdateDialog
import com.welranor.myneoapp.util.LoadingDialog
import com.welranor.myneoapp.util.MessageToast
import com.welranor.myneoapp.util.NetworkManager
import com.welranor.myneoapp.util.SessionManager
import java.net.URLEncoder
import java.util.ArrayList

class WT3Fragment : Fragment(){

    lateinit var viewRoot:View
    /**
     * Created in initMandatory with the store-list listener below.
     */
    lateinit var networkManager: NetworkManager
    lateinit var m_session: SessionManager
    lateinit var messageToast: MessageToast
    lateinit var appUpdateDialog: AppUpdateDialog
    lateinit var loadingDialog: LoadingDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewRoot=inflater.inflate(R.layout.layout_walkthrough3, container, false)
        return viewRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMandatory()
        initContent()
        initListener()
    }

    fun initMandatory(){
        // The listener object only reads loadingDialog and the other helpers when a callback
        // fires, so creating them after NetworkManager is fine.
        m_session = SessionManager(requireContext())
        networkManager =
            NetworkManager(
                requireContext(),
                getStoreListListener()
            )

        appUpdateDialog = AppUpdateDialog(requireContext())
        loadingDialog = LoadingDialog(requireContext())
        messageToast = MessageToast(requireContext())
    }

    fun initContent(){
        requireView().findViewById<TextView>(R.id.textViewWelcomeUser).text =resources.getString(R.string.welcome) + " " + UserProfile.name

        Glide.with(this).load(UserProfile.avatar).into(requireView().findViewById<ImageView>(R.id.imageViewProfilePic));
    }

    fun initListener(){
        requireView().findViewById<ImageButton>(R.id.buttonStudy).setOnClickListener {
            val intent =
                Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val encodedString = URLEncoder.encode(m_session.username, "UTF-8")
            val encodedTokenString = URLEncoder.encode(m_session.token, "UTF-8")
            val encodedId = URLEncoder.encode(m_session.server, "UTF-8")
            val encodedLink = "nsa://login?email=$encodedString&token=$encodedTokenString&country=$encodedId"
            try {
                Log.d("deeplink", "try deeplink")
                intent.data = Uri.parse(encodedLink)
                // Restricting the intent to one package makes startActivity throw
                // ActivityNotFoundException when that app is absent, which leads to the fallback
                // below.
                intent.setPackage("com.nexgen.nsa")
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                // App not installed: China has no Play Store, so fetch the store list instead
                if (m_session.server.equals("CN",true) || m_session.server.equals("CHINA",true)) {
                    networkManager.getStoreList()
                } else {
                    // The package is cleared so the market link is not limited to the deep-link
                    // app; the same intent and its NEW_TASK flag are reused.
                    intent.setPackage(null)
                    intent.data = Uri.parse("market://details?id=com.nexgen.nsa")
                    startActivity(intent)
                }
            }
        }
    }

    private fun getStoreListListener(): StoreListListener {
        return object : StoreListListener {
            /**
             * Runs when the store-list request begins and shows the loading dialog until success
             * or failure dismisses it.
             */
            override fun onStart() {
                Log.d("XXXStore", "Start");
                loadingDialog.show();
            }

            override fun onFailure(message: String) {
                Log.d("XXXStore", "Fail");
                loadingDialog.dismiss();
                // The dialog is always dismissed, but if the fragment has no activity the error
                // toast is skipped.
                activity?.runOnUiThread(
                    messageToast.getMessageToastRunnable(
                        message,
                        MessageToast.ERROR,
                        MessageToast.SHORT
                    )
                )

            }

            /**
             * Hides the loading dialog, then shows the update dialog with the returned version
             * name and store list on the UI thread.
             */
            override fun onSuccess(versionName: String, storeList: ArrayList<Store>) {
                Log.d("XXXStore", "Success--" + storeList.size);
                loadingDialog.dismiss();
                activity?.runOnUiThread(Runnable {
                    appUpdateDialog.show(versionName, storeList, true)
                })
            }
        }
    }
}
