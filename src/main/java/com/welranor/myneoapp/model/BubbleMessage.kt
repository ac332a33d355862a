/*
 * One chat bubble; background holds a resource id, with 0 meaning none.
 */
package com.welranor.myneoapp.model

class BubbleMessage(var account: String?, var message: String?, var isCoach: Boolean){
    var background:Int = 0;
}
