/*
 * Keeps an in-memory list of chat bubble entries, one per remote account, each holding only its
 * latest message. addMessageBubble looks up the account and either appends a new entry or moves
 * the existing one to the end. The list therefore stays ordered by most recent message.
 */
package com.welranor.myneoapp.util

import com.welranor.myneoapp.model.BubbleMessage
import com.welranor.myneoapp.model.BubbleMessageList

import java.util.ArrayList

object Constant {
    private val bubbleMessageList: ArrayList<BubbleMessageList> = ArrayList()

    /**
     * Linear scan that returns the first matching index, or -1 when the account is absent or the
     * list is empty.
     */
    private fun existBubbleMessageList(accountOther: String): Int {
        val listCount = bubbleMessageList.count()
        if (listCount > 0) {
            var index = 0
            do {
                if (bubbleMessageList[index].remoteAccount == accountOther){
                    return index
                }
                index++
            } while (index < listCount)
        }
        return -1
    }

    fun addMessageBubble(account: String, message: String) {
        val bubbleMessage = BubbleMessage(account, message, false)
        val index = existBubbleMessageList(account)
        if (index == -1){
            val messageBubbleList: ArrayList<BubbleMessage> = ArrayList()
            messageBubbleList.add(bubbleMessage)
            bubbleMessageList.add(BubbleMessageList(account, messageBubbleList))
        } else {
            // With entries for A then B, a message for A leaves B then A. A then holds only the
            // new message, which carries A's earlier background. The local name shadows the field,
            // hence this. below.
            val bubbleMessageList = bubbleMessageList.removeAt(index)
            val messageBubbleList = bubbleMessageList.messageBubbleList

            if (messageBubbleList!!.isNotEmpty()) {
                bubbleMessage.background = messageBubbleList[0].background
            }
            bubbleMessageList.messageBubbleList = listOf(bubbleMessage)
            this.bubbleMessageList.add(bubbleMessageList)
        }
    }
}
