/*
 * Checks the splash timing: login is started after one second, not at 900 ms. Leaving with back
 * before then starts nothing.
 */
package bd.gov.a2i.barta

import android.os.Looper
import bd.gov.a2i.barta.ui.LoginActivity
import bd.gov.a2i.barta.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : AppScreens() {
    @Test
    fun splashOpensLoginAfterOneSecond() {
        val splash = start(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertNull(started(splash))
        // The extra 100 ms brings the clock to 1000 ms, when login starts and the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(LoginActivity::class.java.name, started(splash))
        assertEquals(true, splash.isFinishing)
    }

    @Test
    fun leavingTheSplashWithBackOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        // The splash is destroyed before the delay ends, and a full second later nothing has been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertNull(started(splash.get()))
    }
}
