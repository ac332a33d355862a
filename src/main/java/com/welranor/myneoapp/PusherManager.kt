/*
 * Opens one Pusher connection for the whole process on the ap1 cluster and subscribes to a
 * channel. The connection and the channel live in the companion object, so only the first
 * PusherManager connects and subscribes. Later instances, whatever channelName they receive,
 * return that same connection and channel. MainActivity creates one on every resume and binds to
 * its channel.
 */
package com.welranor.myneoapp

import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.welranor.myneoapp.util.GlobalVar
import java.net.URI

class PusherManager(private var channelName:String) {

    companion object {
        private var pusher: Pusher? = null
        private var channel: Channel? = null
    }

    init{
        if(pusher == null){
            pusher = initiatePusher()
        }
    }

    private fun initiatePusher():Pusher? {
        val options = PusherOptions()
            .setCluster("ap1")
        // The backend setting points Pusher at this machine too: its host, the next port, no TLS.
        System.getProperty(GlobalVar.BACKEND_PROPERTY, "").takeIf { it.isNotEmpty() }?.let { URI(it) }
            ?.let { options.setHost(it.host).setWsPort(it.port + 1).setUseTLS(false) }
        pusher = Pusher("YOUR_PUSHER_APP_KEY", options)
        pusher?.connect()
        channel = pusher?.subscribe(channelName)
        return pusher
    }

    fun getPusher():Pusher? {
        return pusher
    }
    fun getChannel():Channel? {
        return channel
    }
}
