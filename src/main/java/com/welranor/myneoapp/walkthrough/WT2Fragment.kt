/*
 * Shows the second walkthrough page, which greets the user by name with their avatar and opens a
 * video player for a walkthrough video. The video URL is chosen by the session's app language.
 * onCreateView inflates the layout and keeps its root, then onViewCreated fills the content and
 * wires the listeners. Both of those steps call requireView, so they only work once the view
 * exists.
 */
package com.welranor.myneoapp.walkthrough

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.welranor.myneoapp.R
import com.welranor.myneoapp.media.VideoPlayerActivity
import com.welranor.myneoapp.model.UserProfile
import com.welranor.myneoapp.util.GlobalVar
import com.welranor.myneoapp.util.SessionManager

class WT2Fragment :Fragment(){

    /**
     * Assigned in onCreateView; reading it earlier throws because it is lateinit.
     */
    lateinit var viewRoot:View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewRoot=inflater.inflate(R.layout.layout_walkthrough2, container, false)
        return viewRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initContent()
        initListener()
    }

    fun initContent(){
        // Text is the welcome resource string, a space, then UserProfile.name.
        requireView().findViewById<TextView>(R.id.textViewWelcomeUser).text =resources.getString(R.string.welcome) + " " + UserProfile.name

        // Glide is bound to this fragment's lifecycle, so the avatar load stops when the fragment
        // is destroyed.
        Glide.with(this).load(UserProfile.avatar).into(requireView().findViewById<ImageView>(R.id.imageViewProfilePic));
    }

    fun initListener(){
        // Tapping the video area behaves like tapping the play button
        requireView().findViewById<View>(R.id.videoView).setOnClickListener(View.OnClickListener {
            // callOnClick runs the button's listener set below, so both views share one launch
            // path.
            requireView().findViewById<ImageButton>(R.id.imageButton).callOnClick()
        })

        requireView().findViewById<ImageButton>(R.id.imageButton).setOnClickListener(View.OnClickListener {
            val intent = Intent(context, VideoPlayerActivity::class.java).apply {
                // Language is read from a fresh SessionManager on each tap, and the URL is passed
                // under the "path" key.
                putExtra("path", GlobalVar.getWalkthroughVideoUrl(SessionManager(requireContext()).appLanguage))
            }
            // If the fragment is detached, context is null and nothing is started.
            context?.startActivity(intent)
        })
    }
}
