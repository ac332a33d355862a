package com.welranor.myneoapp

/**
 * File-private tag holding the simple class name "MainActivity".
 */
private val TAG = MainActivity::class.java.simpleName
