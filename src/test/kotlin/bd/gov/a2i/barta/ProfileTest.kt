/*
 * Checks ProfileActivity as the manager opens it from the main menu. Edits are saved to the server
 * and shown again on reopening, and a password change needs the correct old password. A camera
 * avatar is uploaded and served back byte for byte, and logout clears stored state and returns to
 * a login that waits for input.
 */
package bd.gov.a2i.barta

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.TextView
import bd.gov.a2i.barta.ui.LoginActivity
import bd.gov.a2i.barta.ui.ProfileActivity
import bd.gov.a2i.barta.utils.Config
import com.orhanobut.hawk.Hawk
import com.velrinex.fpm.utils.ApiService
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class ProfileTest : AppScreens() {

    private fun openProfile(): ProfileActivity {
        val main = open(MANAGER)
        shadowOf(main).clickMenuItem(R.id.action_profile)
        return follow(main, ProfileActivity::class.java)
    }

    /**
     * Sets the text of the EditText with the given id.
     */
    private fun ProfileActivity.type(field: Int, text: String) = findViewById<EditText>(field)!!.setText(text)

    @Test
    fun editedProfileIsStored() {
        val profile = openProfile()
        // Before editing, the screen shows the manager's stored name.
        assertEquals("Rahima Khatun", profile.findViewById<EditText>(R.id.nameEditText)!!.text.toString())
        profile.type(R.id.nameEditText, "Rahima Begum")
        profile.type(R.id.numberEditText, "01800000001")
        profile.type(R.id.emailEditText, "rahima@example.org")
        profile.type(R.id.addressEditText, "Gazipur")
        profile.findViewById<View>(R.id.saveProfileButton)!!.performClick()
        idleUntil { profile.isFinishing }
        // The first user record on the server is read as the edited profile.
        val user = server.users.first()
        assertEquals(listOf("Rahima Begum", "01800000001", "rahima@example.org", "Gazipur"), listOf(user.name, user.phone, user.email, user.address))
        assertEquals("ব্যাক্তিগত তথ্য পরিবর্তন সফল হয়েছে !!!", ShadowToast.getTextOfLatestToast())
        // A freshly started screen shows the saved values in all four fields.
        val again = start(ProfileActivity::class.java)
        assertEquals(listOf("Rahima Begum", "01800000001", "rahima@example.org", "Gazipur"),
            listOf(R.id.nameEditText, R.id.numberEditText, R.id.emailEditText, R.id.addressEditText).map { again.findViewById<EditText>(it)!!.text.toString() })
    }

    @Test
    fun passwordChangeNeedsTheRightOldPassword() {
        val wrong = openProfile()
        // A wrong old password is refused by the server: a snackbar appears and the screen stays
        // open.
        wrong.type(R.id.oldPasswordEditText, "not-it")
        wrong.type(R.id.newPasswordEditText, "secret9")
        wrong.findViewById<View>(R.id.changePasswordButton)!!.performClick()
        idleUntil { wrong.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Something went wrong in server!!!", wrong.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString())
        assertFalse(wrong.isFinishing)

        val right = openProfile()
        right.type(R.id.oldPasswordEditText, "manager1")
        right.type(R.id.newPasswordEditText, "secret9")
        right.findViewById<View>(R.id.changePasswordButton)!!.performClick()
        idleUntil { right.isFinishing }
        // Logging in through the API confirms the change took effect: the new password succeeds
        // and the old one fails.
        assertTrue(ApiService.create().userLogin(MANAGER, "secret9").execute().body()!!.success!!)
        assertFalse(ApiService.create().userLogin(MANAGER, "manager1").execute().body()!!.success!!)
    }

    @Test
    fun newAvatarFromTheCameraIsStoredAndServedBack() {
        val profile = openProfile()
        profile.findViewById<View>(R.id.cameraImageView)!!.performClick()
        idleUntil { profile.isFinishing }
        // Hawk's "profileImage" holds the path of the local photo file. Its bytes must equal what
        // the server serves for the avatar name.
        val photo = File(Hawk.get<String>("profileImage")).readBytes()
        val avatar = server.users.first().avatar!!
        val served = Config.client.newCall(Request.Builder().url(Config.IMAGE_URL + avatar).build()).execute().body()!!.bytes()
        assertArrayEquals(photo, served)
    }

    @Test
    fun logoutClearsTheLoginAndAsksForItAgain() {
        // Seeds a cached barta list so the test can see logout empty it.
        Hawk.put("barta", listOf("cached"))
        val profile = openProfile()
        profile.findViewById<View>(R.id.logoutTextView)!!.performClick()
        assertEquals(false, Hawk.get<Boolean>("isLoggedIn"))
        // After logout both caches read as empty lists.
        assertTrue(Hawk.get<List<Any>>("barta").isEmpty() && Hawk.get<List<Any>>("question").isEmpty())
        // Granting first keeps the new LoginActivity from starting the permission request, so
        // started is null below.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val login = follow(profile, LoginActivity::class.java)
        // With isLoggedIn false, login starts nothing and stays open for credentials.
        assertNull(started(login))
        assertFalse(login.isFinishing)
    }
}
