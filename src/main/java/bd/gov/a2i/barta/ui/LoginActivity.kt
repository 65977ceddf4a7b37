/*
 * Runs the sign-in screen. On start it reads a stored login flag from Hawk and, if set, heads
 * straight to MainActivity; otherwise it waits for a number and password and sends them to
 * ApiService's userLogin. A successful reply stores the credentials and profile fields in Hawk,
 * logs a Firebase LOGIN event, then opens MainActivity. Every route into login or home first needs
 * storage, camera and audio permissions granted through Dexter. The shared flags
 * allPermissionGranted, isLogedIn and isDialogShown tie the permission callback back to navigation
 * and keep the settings dialog from opening twice.
 */
package bd.gov.a2i.barta.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.utils.Utility

import com.velrinex.fpm.model.LoginResponse
import com.velrinex.fpm.utils.ApiService
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.orhanobut.hawk.Hawk

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class LoginActivity : AppCompatActivity() {
    internal var TAG = LoginActivity::class.java.simpleName
    /**
     * Read from Hawk in onCreate; the permission callback checks it to decide whether to move on
     * to MainActivity once permissions arrive.
     */
    internal var isLogedIn = false
    /**
     * Set true only when Dexter reports all three permissions granted, and never set back to false
     * here; onDoneInput and goToHomeActivity do nothing but request permissions while it is false.
     */
    internal var allPermissionGranted = false
    /**
     * True while the settings dialog is open, so later permission reports do not stack a second
     * dialog.
     */
    internal var isDialogShown = false
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    lateinit var mContext: Context
    private lateinit var userId: String
    private lateinit var password: String
    internal var success = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        mContext = this
        // Hawk must be initialised before the Hawk.get below and before any Hawk.put in the login
        // callback.
        Hawk.init(mContext).build()
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val editText = findViewById<EditText>(R.id.passwordEditText)
        editText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onDoneInput()
            }
            // Returning false lets the keyboard still run its default handling after the Done key
            // starts the same path as the login button.
            false
        }

        // Defaults to false when the key was never written, as on first launch, so the login form
        // is shown.
        isLogedIn = Hawk.get("isLoggedIn", false)
        if (isLogedIn) {
            // The click listener is not attached on this branch; if permissions are missing, the
            // permission callback navigates later because isLogedIn is true.
            goToHomeActivity()
        } else {
            findViewById<View>(R.id.loginButton).setOnClickListener { onDoneInput() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again on returning from the settings screen, so permissions are
        // rechecked until granted.
        if (!allPermissionGranted) {
            checkPermission()
        }
    }

    private fun onDoneInput() {
        // The tap only starts the permission request; since isLogedIn is false here, the callback
        // does not resume login and the user must tap again.
        if (!allPermissionGranted) {
            checkPermission()
            return
        }
        userId = findViewById<EditText>(R.id.numberEditText).text.toString()
        password = findViewById<EditText>(R.id.passwordEditText).text.toString()

        Timber.e("INPUT : $userId")

        // Only empty fields are rejected; a value of spaces counts as filled in.
        if (userId.length != 0 && password.length != 0) {
            if (Utility.isNetworkAvailable(mContext)) {
                requestLogin(userId, password)
            } else {
                Utility.showNoInternetDialog(mContext, this, true)
            }
        } else {
            Toast.makeText(mContext, "Please enter userId and Password to Login!", Toast.LENGTH_LONG).show()
        }
    }

    private fun requestLogin(userId: String, password: String) {
        showLoading()
        // The call is queued asynchronously, and Retrofit on Android delivers these callbacks on
        // the main thread, so the UI can be updated directly inside them.
        ApiService.create().userLogin(userId, password).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                hideLoading()
                Timber.e("RESPONSE" + response.raw().toString())
                // Only status 200 counts; any other code, even another 2xx, takes the server-error
                // branch.
                if (response.raw().code() == 200) {
                    // The body's success flag separates wrong credentials from a good login; the
                    // !! operators throw if the body or the flag is null.
                    if (response.body()!!.success!!) {
                        Hawk.put("number", userId)
                        Hawk.put("password", password)
                        Hawk.put("isLoggedIn", true)
                        // Reset to false on every fresh login.
                        Hawk.put("isFCMTokenSaved", false)
                        Hawk.put("uid", response.body()!!.data!!.payload!!.id.toString())
                        Hawk.put("username", response.body()!!.data!!.payload!!.name)
                        Hawk.put("role", response.body()!!.data!!.payload!!.role)
                        Hawk.put("address", response.body()!!.data!!.payload!!.address)
                        Hawk.put("email", response.body()!!.data!!.payload!!.email)
                        Hawk.put("designation", response.body()!!.data!!.payload!!.designation)
                        Hawk.put("divisionID", response.body()!!.data!!.payload!!.divisionId)
                        Hawk.put("districtID", response.body()!!.data!!.payload!!.districtId)
                        Hawk.put("upazillaID", response.body()!!.data!!.payload!!.upazillaId)
                        // When avatar is null, any profileImage already stored stays in place.
                        if (response.body()!!.data!!.payload!!.avatar != null) {
                            Hawk.put("profileImage", response.body()!!.data!!.payload!!.avatar)
                        }

                        val bundle = Bundle()
                        bundle.putString("USER_ID", userId)
                        mFirebaseAnalytics.logEvent("LOGIN", bundle)


                        // onDoneInput already required permissions, so this normally opens
                        // MainActivity at once.
                        goToHomeActivity()
                    } else {
                        hideLoading()
                        Snackbar.make(window.decorView, "Wrong number or password!!!", Snackbar.LENGTH_LONG).show()
                    }
                } else {
                    hideLoading()
                    Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                }

            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                hideLoading()
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
            }
        })
    }

    private fun showLoading() {
        findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
        findViewById<View>(R.id.loginButton).isEnabled = false
        // The background is removed while loading, and hideLoading puts bg_button back.
        findViewById<View>(R.id.loginButton).background = null
    }

    private fun hideLoading() {
        findViewById<View>(R.id.progressBar).visibility = View.GONE
        findViewById<View>(R.id.loginButton).isEnabled = true
        // Below API 16 the drawable is set by resource id; from API 16 on it is fetched through
        // ContextCompat and assigned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            findViewById<View>(R.id.loginButton).setBackgroundResource(R.drawable.bg_button)
        } else {
            findViewById<View>(R.id.loginButton).background = ContextCompat.getDrawable(mContext, R.drawable.bg_button)
        }
    }


    /**
     * Without permissions this only requests them and returns; the Dexter callback calls it again
     * when isLogedIn is true.
     */
    private fun goToHomeActivity() {
        if (!allPermissionGranted) {
            checkPermission()
            return
        }
        startActivity(Intent(mContext, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // finish removes this screen from the back stack, so Back from MainActivity does not
        // return to login.
        finish()
    }

    fun checkPermission() {


        // Dexter checks the three permissions and shows the system prompt only for those not yet
        // granted.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        if (report.areAllPermissionsGranted()) {
                            allPermissionGranted = true
                            if (isLogedIn) {
                                goToHomeActivity()
                            }
                        }

                        // Permanently denied permissions can no longer be requested, so the user
                        // is sent toward app settings instead.
                        if (report.isAnyPermissionPermanentlyDenied && !isDialogShown) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog()
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        // Continuing without a rationale makes the system prompt appear directly.
                        token.continuePermissionRequest()
                    }
                }).check()

    }

    private fun showSettingsDialog() {
        // Set before the dialog is built, so a permission report arriving meanwhile skips opening
        // another dialog.
        isDialogShown = true
        val builder = AlertDialog.Builder(this@LoginActivity)
        builder.setTitle("Need Permissions")
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.")
        builder.setPositiveButton("GOTO SETTINGS") { dialog, which ->
            isDialogShown = false
            dialog.cancel()
            openSettings()
        }
        builder.setNegativeButton("Cancel") { dialog, which ->
            dialog.cancel()
            isDialogShown = false
            // With a permanent denial, this re-check opens the dialog again, because the flag was
            // just cleared.
            checkPermission()
        }
        // Clears the flag when the dialog is closed by Back or by an outside tap, not just by a
        // button.
        builder.setOnDismissListener { isDialogShown = false }
        builder.show()

    }

    // navigating user to app settings
    private fun openSettings() {
        // Opens this app's details page in system settings; when the user returns, onResume runs
        // checkPermission again.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, 101)
    }


}
