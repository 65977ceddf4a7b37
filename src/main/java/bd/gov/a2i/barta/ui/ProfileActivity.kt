/*
 * Shows the signed-in user's profile, read from Hawk, in editable fields, and sends profile edits,
 * a new camera photo or a password change to the server. onCreate loads the stored values and
 * wires the buttons. Each button checks the network, then calls a method that builds an ApiService
 * call and enqueues it, so the reply arrives later in a Retrofit callback. All three requests
 * share the uId read in onCreate, and uploadAvatar depends on launchCamera having set imagePath
 * first. Any request finishes the screen only when the reply has HTTP code 200 and success true.
 * Logout resets part of the Hawk state and restarts the app at LoginActivity.
 */
package bd.gov.a2i.barta.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.utils.Utility

import com.velrinex.fpm.model.LoginResponse
import com.velrinex.fpm.utils.ApiService
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.mlsdev.rximagepicker.RxImagePicker
import com.mlsdev.rximagepicker.Sources
import com.orhanobut.hawk.Hawk

import java.io.File

import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

import kotlin.coroutines.CoroutineContext

/**
 * Each read of coroutineContext builds a new Job on the main dispatcher; nothing in this class
 * launches a coroutine with it.
 */
class ProfileActivity : AppCompatActivity(), CoroutineScope {


    /**
     * Every request sends this as the user identifier; it is an empty string if Hawk has no "uid".
     */
    lateinit var uId: String
    lateinit var number: String
    lateinit var business: String
    lateinit var designation: String
    lateinit var name: String
    lateinit var email: String
    lateinit var address: String
    lateinit var mContext:Context
    /**
     * As a lateinit property, this throws UninitializedPropertyAccessException if read before the
     * camera callback assigns it.
     */
    lateinit var imagePath:String

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + Job()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        mContext = this
        // Each Hawk.get passes "" as the default, so a missing key shows as an empty field instead
        // of null.
        uId = Hawk.get("uid","")
        number = Hawk.get("number","")
        business = Hawk.get("business","")
        designation = Hawk.get("designation","")
        name = Hawk.get("username","")
        email = Hawk.get("email","")
        address = Hawk.get("address","")

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The toolbar title is the stored designation, not the user's name.
        supportActionBar!!.setTitle(designation)

        nameEditText.setText(name)
        emailEditText.setText(email)
        numberEditText.setText(number)
        addressEditText.setText(address)

        cameraImageView.setOnClickListener {
            launchCamera()
        }

        // When the device is offline, no request is sent; the no-internet dialog appears instead.
        saveProfileButton.setOnClickListener {
            if (Utility.isNetworkAvailable(mContext)) {
                updateProfileData()
            } else {
                Utility.showNoInternetDialog(mContext, this, true)
            }
        }

        changePasswordButton.setOnClickListener {
            if (Utility.isNetworkAvailable(mContext)) {
                changePassword()
            } else {
                Utility.showNoInternetDialog(mContext, this, true)
            }
        }

        logoutTextView.setOnClickListener {

            // Only these four keys are reset; uid, name and the other profile keys stay in Hawk
            // after logout.
            Hawk.put("isLoggedIn", false)
            Hawk.put("profileImage", "")
            Hawk.put("barta",ArrayList<Any>())
            Hawk.put("question",ArrayList<Any>())

            startActivity(Intent(this,LoginActivity::class.java))
            // finishAffinity closes this activity and the ones below it in the task, so Back from
            // the login screen does not return to logged-in screens.
            finishAffinity()
        }
    }

    /**
     * The Disposable returned by subscribe is discarded, so this annotation hides the lint warning
     * about an unused result.
     */
    @SuppressLint("CheckResult")
    fun launchCamera() {

        // The subscribe lambda runs once for each image URI the camera picker emits.
        RxImagePicker.with(mContext)
            .requestImage(Sources.CAMERA)
            .subscribe { uri  ->

                imagePath = Utility.getRealPathFromURI(mContext,uri)
                Timber.e(imagePath)

                // setImageTintMode exists only from API 21 (Lollipop), so older devices skip this
                // call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    profileImageView.setImageTintMode(null)
                }

                // The path is saved before any upload, so it stays stored even when the device is
                // offline or the upload fails.
                Hawk.put("profileImage", imagePath)

                if (Utility.isNetworkAvailable(mContext)) {
                    uploadAvatar()
                } else {
                    Utility.showNoInternetDialog(mContext, this, true)
                }

                // The local file is shown with a circle crop whatever the upload result, because
                // this line runs after the network branch whichever way it goes.
                Glide.with(this).load(Utility.getRealPathFromURI(mContext,uri)).apply(RequestOptions.circleCropTransform()).into(profileImageView)
            }

    }

    private fun uploadAvatar() {
        val requestBody = RequestBody.create(MediaType.parse("image/*"), File(imagePath))
        val fileToUpload = MultipartBody.Part.createFormData("avatar", "profileimage_" + System.currentTimeMillis() + ".jpeg", requestBody)

        val postApiService = ApiService.Factory.create()
        val call = postApiService.postAvatar(uId, fileToUpload)
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                Timber.e("RESPONSE"+response.raw().toString())
                // Success needs both HTTP 200 and body.success true; a non-200 code, success false
                // and a network failure all show the same Snackbar.
                if(response.raw().code() == 200) {
                    if(response.body()!!.success!!) {
                        Utility.showLongToast(mContext,"ছবি পরিবর্তন সফল হয়েছে!!!")
                        // Closing the screen is the only success signal apart from the toast; the
                        // caller sees no result code.
                        finish()
                    }
                    else
                    {
                        Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                    }
                }
                else
                {
                    Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Sends the current text of the four fields; Hawk is updated only after the server confirms,
     * so the cached profile follows the server.
     */
    private fun updateProfileData() {
        val postApiService = ApiService.Factory.create()
        val call = postApiService.postProfileData(uId,nameEditText.text.toString(),
            numberEditText.text.toString(),emailEditText.text.toString(),addressEditText.text.toString())
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                Timber.e("RESPONSE"+response.raw().toString())
                if(response.raw().code() == 200) {
                    if(response.body()!!.success!!) {
                        // These values are read from the fields when the reply arrives, not from
                        // what was sent.
                        Hawk.put("username", nameEditText.text.toString())
                        Hawk.put("number", numberEditText.text.toString())
                        Hawk.put("email", emailEditText.text.toString())
                        Hawk.put("address", addressEditText.text.toString())
                        Utility.showLongToast(mContext,"ব্যাক্তিগত তথ্য পরিবর্তন সফল হয়েছে !!!")
                        finish()
                    }
                    else
                    {
                        Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                    }
                }
                else
                {
                    Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
            }
        })
    }


    /**
     * The new password goes before the old one in the call; neither password is stored locally.
     */
    private fun changePassword() {
        val postApiService = ApiService.Factory.create()
        val call = postApiService.postChangePassword(uId,newPasswordEditText.text.toString(),oldPasswordEditText.text.toString())
        call.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                Timber.e("RESPONSE"+response.raw().toString())
                if(response.raw().code() == 200) {
                    if(response.body()!!.success!!) {
                        Utility.showLongToast(mContext,"পাসওয়ার্ড পরিবর্তন সফল হয়েছে !!!")
                        finish()
                    }
                    else
                    {
                        Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                    }
                }
                else
                {
                    Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                }
            }
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
            }
        })
    }







    /**
     * The toolbar's home arrow closes the screen, then super still runs and supplies the return
     * value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }
}
