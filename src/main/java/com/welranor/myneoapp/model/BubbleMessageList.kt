/*
 * Pairs a remote account with its bubbles; either one may be null.
 */
package com.welranor.myneoapp.model

class BubbleMessageList(var remoteAccount: String?, var messageBubbleList: List<BubbleMessage>?)
