/*
 * Shows the splash layout for one second, then opens LoginActivity and finishes itself so the
 * splash does not stay behind it. The activity is its own coroutine scope: each launch runs on the
 * main thread under one job, and onDestroy cancels that job.
 */
package bd.gov.a2i.barta.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import bd.gov.a2i.barta.R
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity(), CoroutineScope {

    private val job = Job()

    /**
     * Every launch runs under the screen's one job on the main thread, so leaving the screen
     * cancels it.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        launch {
            delay(1000)
            withContext(Dispatchers.Main) {
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops a pending delay, so a splash destroyed within its second never
        // opens LoginActivity.
        job.cancel()
    }
}
