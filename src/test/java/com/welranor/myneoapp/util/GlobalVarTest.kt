package com.welranor.myneoapp.util

import com.welranor.myneoapp.BuildConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class GlobalVarTest {
    @After
    fun clearSetting() {
        System.clearProperty(GlobalVar.BACKEND_PROPERTY)
    }

    @Test
    fun urlsFollowServerAndTheSetting() {
        assertEquals(BuildConfig.BASE_URL_LIVE_CN + "login/token/", GlobalVar.getUrl("GET_LIVE_URL", "China"))
        assertEquals(BuildConfig.BASE_URL_PORTAL + "eula?lang=en", GlobalVar.getEulaURL("FR"))
        System.setProperty(GlobalVar.BACKEND_PROPERTY, "http://127.0.0.1:9000")
        assertEquals("http://127.0.0.1:9000/api/v1/", GlobalVar.getUrl("BASE_URL_API", "CN"))
        assertEquals("http://127.0.0.1:9000/privacy-policy?lang=zh", GlobalVar.getPrivacyPolicyURL("ZH"))
    }
}
