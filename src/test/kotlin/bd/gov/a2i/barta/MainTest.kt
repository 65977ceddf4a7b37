/*
 * Checks MainActivity's bottom tabs and profile menu item, and that the push token reaches the
 * server once. seedFcmToken writes the firebase-messaging registration data that its own comment
 * describes, so the app finds a token without any registration call.
 */
package bd.gov.a2i.barta

import android.content.Context
import androidx.core.content.ContextCompat
import bd.gov.a2i.barta.ui.FragmentBarta
import bd.gov.a2i.barta.ui.FragmentQuestion
import bd.gov.a2i.barta.ui.HomeFragment
import bd.gov.a2i.barta.ui.MainActivity
import bd.gov.a2i.barta.ui.ProfileActivity
import com.orhanobut.hawk.Hawk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class MainTest : AppScreens() {

    /** The token that firebase-messaging keeps for a device that already registered. */
    private fun seedFcmToken(token: String) {
        File(ContextCompat.getNoBackupFilesDir(app), "com.google.android.gms.appid-no-backup").createNewFile()
        @Suppress("DEPRECATION")
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        val value = JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis())
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|1234567890|*", value.toString()).commit()
    }

    @Test
    fun tabsShowTheThreeFragmentsAndToolbarOpensProfile() {
        val main = open(MANAGER)
        // The tabs map, in this order, to the barta, question and home fragments.
        val shown = listOf(R.id.navigation_barta, R.id.navigation_question, R.id.navigation_home).map { main.tab(it).javaClass }
        assertEquals(listOf(FragmentBarta::class.java, FragmentQuestion::class.java, HomeFragment::class.java), shown)
        shadowOf(main).clickMenuItem(R.id.action_profile)
        assertEquals(ProfileActivity::class.java.name, started(main))
    }

    @Test
    fun pushTokenReachesServerOnce() {
        loginAs(OFFICER)
        seedFcmToken("device-token-1")
        start(MainActivity::class.java)
        // isFCMTokenSaved turns true once the token post has succeeded.
        idleUntil { Hawk.get("isFCMTokenSaved", false) }
        assertEquals(listOf(2L to "device-token-1"), server.fcmTokens)
        start(MainActivity::class.java)
        // Waiting for the second screen's list request ensures its startup has run, so any second
        // token post would already be counted.
        idleUntil { server.requests.count { it.startsWith("GET /queryanswers") } == 2 }
        // Exactly one token post across both starts, because the saved flag stops the second.
        assertEquals(1, server.requests.count { it.startsWith("POST /fcmtokens") })
    }
}
