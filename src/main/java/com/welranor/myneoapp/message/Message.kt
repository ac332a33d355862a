/*
 * Holds message text and a remote flag, which the one-argument constructor sets false and the
 * other may leave null.
 */
package com.welranor.myneoapp.message

class Message {
    var isRemote: Boolean? = null

    var messageText: String

    constructor(messageText: String) {
        isRemote = false
        this.messageText = messageText
    }

    constructor(messageText: String, isRemote: Boolean?) {
        this.messageText = messageText
        this.isRemote = isRemote
    }

}
