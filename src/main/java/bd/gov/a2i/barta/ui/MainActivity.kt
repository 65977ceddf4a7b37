/*
 * Sets up the main screen: the action bar, a bottom navigation that swaps the single fragment
 * shown in R.id.container, and a menu entry that opens the profile. The push token is sent once
 * per login. Hawk's isFCMTokenSaved flag decides in onCreate whether saveFCMToken runs, and only a
 * 200 reply whose body reports success sets that flag, so any other outcome makes the next
 * onCreate post the token again. The post reads the user id stored under "uid", so Hawk must be
 * initialised before it.
 */
package bd.gov.a2i.barta.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import bd.gov.a2i.barta.R

import com.velrinex.fpm.model.LoginResponse
import com.velrinex.fpm.utils.ApiService
import com.google.firebase.messaging.FirebaseMessaging
import com.orhanobut.hawk.Hawk

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Hosts the home, barta and question tabs, and registers the device's push token once per login.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        // A notification can open this screen before any other has started Hawk.
        Hawk.init(this).build()

        // Any item other than the barta and question tabs, the home tab included, shows
        // HomeFragment. Returning true marks the tapped item as selected.
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_barta -> showFragment(FragmentBarta.newInstance(1))
                R.id.navigation_question -> showFragment(FragmentQuestion.newInstance())
                else -> showFragment(HomeFragment.newInstance())
            }
            true
        }
        // This runs only on a fresh start. After a recreation the fragment manager restores the
        // fragment that was shown, and replacing it here would discard it.
        if (savedInstanceState == null) {
            showFragment(HomeFragment.newInstance())
        }

        if (!Hawk.get("isFCMTokenSaved", false)) {
            saveFCMToken()
        }
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    private fun saveFCMToken() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            ApiService.create().postFCMid(Hawk.get("uid"), token).enqueue(object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    Timber.e("RESPONSE" + response.raw().toString())
                    // Any status other than 200 leaves the flag unset, so the token is posted
                    // again the next time onCreate runs.
                    if (response.raw().code() == 200 && response.body()!!.success!!) {
                        Hawk.put("isFCMTokenSaved", true)
                    }
                }

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    Timber.e("onFailure ---> $t")
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_profile) {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        // The profile item also falls through to the default handling, whose result is returned.
        return super.onOptionsItemSelected(item)
    }
}
