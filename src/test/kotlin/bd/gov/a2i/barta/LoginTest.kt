/*
 * Checks LoginActivity. Valid credentials store session values in Hawk and start MainActivity, and
 * a stored login skips the network. Wrong or empty input keeps the screen open, and a permanently
 * denied permission brings up a settings dialog. logIn grants the permissions before starting the
 * screen, so the permission request does not become the first started activity.
 */
package bd.gov.a2i.barta

import android.Manifest
import android.content.pm.PackageManager
import android.widget.TextView
import bd.gov.a2i.barta.ui.LoginActivity
import bd.gov.a2i.barta.ui.MainActivity
import com.karumi.dexter.DexterActivity
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : AppScreens() {
    /**
     * These are the permissions the screen asks for. The last test leaves them ungranted so the
     * request activity starts.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    private fun logIn(phone: String, password: String): LoginActivity {
        // Without this grant, the screen first starts DexterActivity (see the last test) instead
        // of proceeding to MainActivity.
        shadowOf(app).grantPermissions(*permissions)
        val login = start(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.numberEditText)!!.text = phone
        login.findViewById<TextView>(R.id.passwordEditText)!!.text = password
        login.findViewById<TextView>(R.id.loginButton)!!.performClick()
        return login
    }

    @Test
    fun officerLogsInAndMainOpens() {
        val login = logIn(OFFICER, "officer2")
        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, started(login))
        // The officer's session values: uid 2, division 1, upazila 101. isFCMTokenSaved starts
        // false, so the token is still to be posted.
        assertEquals(true, Hawk.get<Boolean>("isLoggedIn"))
        assertEquals("2", Hawk.get<String>("uid"))
        assertEquals("officer", Hawk.get<String>("role"))
        assertEquals("1", Hawk.get<String>("divisionID"))
        assertEquals("101", Hawk.get<String>("upazillaID"))
        assertEquals(false, Hawk.get<Boolean>("isFCMTokenSaved"))
    }

    @Test
    fun loggedInGoesStraightToMain() {
        loginAs(MANAGER)
        shadowOf(app).grantPermissions(*permissions)
        val login = start(LoginActivity::class.java)
        assertEquals(MainActivity::class.java.name, started(login))
        // No request at all is made: the stored login alone sends the user on.
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun wrongPasswordShowsSnackbarAndStays() {
        val login = logIn(OFFICER, "wrong")
        // Waits for both the request and the snackbar, because the snackbar only follows the
        // server's refusal.
        idleUntil { server.requests.isNotEmpty() && login.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Wrong number or password!!!", login.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString())
        assertNull(started(login))
        assertFalse(login.isFinishing)
        // The false default makes an absent key read as not logged in.
        assertEquals(false, Hawk.get("isLoggedIn", false))
    }

    @Test
    fun emptyFieldShowsToastAndSendsNothing() {
        // A blank password is refused before any request, with a toast.
        val login = logIn(OFFICER, "")
        assertEquals("Please enter userId and Password to Login!", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.isEmpty())
        assertNull(started(login))
    }

    @Test
    fun permanentlyDeniedPermissionShowsSettingsDialog() {
        val login = start(LoginActivity::class.java)
        // Without granted permissions, the first activity the screen starts is Dexter's permission
        // request.
        val request = shadowOf(login).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, request.component!!.className)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, request).setup().get()
        val asked = shadowOf(dexter).lastRequestedPermission
        // Every permission is granted except CAMERA.
        val results = asked.requestedPermissions.map {
            if (it == Manifest.permission.CAMERA) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
        }.toIntArray()
        // The shadow app's permission state is set to match the results, so later checks also see
        // CAMERA denied.
        asked.requestedPermissions.forEachIndexed { i, p ->
            if (results[i] == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(p) else shadowOf(app).denyPermissions(p)
        }
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        // The dialog appears once the results are processed, and its texts include "Need
        // Permissions".
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Need Permissions"))
    }
}
