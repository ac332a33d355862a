package com.welranor.myneoapp.opentok

object OpenTokConfig {

    // Replace with a OpenTok API key
    var API_KEY = arrayOf("YOUR_API_KEY_0",
        "YOUR_API_KEY_1"
    )

    /**
     * Used with SESSION_ID_TEST and TOKEN_TEST; all three must come from the same OpenTok project.
     */
    val API_KEY_TEST = "YOUR_API_KEY_TEST"

    // Replace with a generated Session ID
    val SESSION_ID_TEST = "YOUR_SESSION_ID_TEST"

    // Replace with a generated token (from the dashboard or using an OpenTok server SDK)
    val TOKEN_TEST = "YOUR_TOKEN_TEST"

}
