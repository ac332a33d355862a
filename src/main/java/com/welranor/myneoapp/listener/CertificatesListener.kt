/*
 * Start, failure and success callbacks, where success delivers the list of Certificate objects.
 */
package com.welranor.myneoapp.listener

import com.welranor.myneoapp.certifications.Certificate

import java.util.ArrayList

interface CertificatesListener {
    fun onStart()
    fun onFailure(message: String)
    fun onSuccess(certificateList : ArrayList<Certificate>)
}
