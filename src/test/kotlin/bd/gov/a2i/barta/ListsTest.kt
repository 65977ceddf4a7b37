/*
 * Checks the list tabs and Home for both roles against data placed on the server with sendBarta
 * and sendQuery. Each test opens MainActivity as a role, waits with idleUntil for network results,
 * and reads rows as lists of their texts. Further tests cover refresh order, and taps that fill
 * Config.cBartaData or Config.cQuestionData and start an answer screen. They also cover error
 * toasts, responses that arrive after their tab was left, and picture rows reused while scrolling.
 */
package bd.gov.a2i.barta

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.ui.AnswerBartaActivity
import bd.gov.a2i.barta.ui.AnswerQuestionActivity
import bd.gov.a2i.barta.ui.FragmentBarta
import bd.gov.a2i.barta.ui.MainActivity
import bd.gov.a2i.barta.utils.Config
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.orhanobut.hawk.Hawk
import com.velrinex.fpm.utils.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.ServerSocket

class ListsTest : AppScreens() {

    @Test
    fun managerSeesWhatWasSent() {
        sendBarta("Flood report", listOf(2))
        sendQuery("Crop survey", listOf("How much rice?", "How much jute?"), listOf(2, 3))
        val main = open(MANAGER)
        val home = main.supportFragmentManager.findFragmentById(R.id.container)!!
        // Dates are compared through Config.getViewDate on the server's createdAt, so the expected
        // text matches the formatting the screen uses.
        val created = server.queries.single().createdAt
        idleUntil { texts(home.requireView()).contains("Crop survey") }
        assertTrue(texts(home.requireView()).containsAll(listOf(Config.getViewDate(created), "About Crop survey", "How much rice?", "How much jute?")))
        // Only the manager gets the new-barta button. The officer's check at 165 expects GONE.
        assertEquals(View.VISIBLE, home.requireView().findViewById<View>(R.id.newBartaButton)!!.visibility)
        // A barta row reads: title, formatted date, then "About " followed by the title.
        assertEquals(listOf("Flood report", Config.getViewDate(server.bartas.single().createdAt), "About Flood report"),
            main.tab(R.id.navigation_barta).rows(R.id.bartaRecyclerView).single())
        assertEquals("Crop survey", main.tab(R.id.navigation_question).rows(R.id.questionRecyclerView).single()[0])
    }

    @Test
    fun officerSeesWhatWasReceivedWithAnswers() {
        sendBarta("Flood report", listOf(2))
        // This barta goes to receiver 3, so the officer (id 2) must see only "Flood report" at
        // 168.
        sendBarta("Not for Karim", listOf(3))
        sendQuery("Crop survey", listOf("How much rice?", "How much jute?"), listOf(2))
        // The answer is posted directly through the API so Home can show the stored "20 tons". The
        // second question carries no answer key.
        ApiService.create().postAnswerQuestion(server.queryAnswers.single().id.toString(),
            """[{"question":"How much rice?","answer":"20 tons"},{"question":"How much jute?"}]""").execute()
        val main = open(OFFICER)
        val home = main.supportFragmentManager.findFragmentById(R.id.container)!!
        idleUntil { texts(home.requireView()).contains("20 tons") }
        assertTrue(texts(home.requireView()).containsAll(listOf("Crop survey", "How much rice?", "How much jute?")))
        assertEquals(View.GONE, home.requireView().findViewById<View>(R.id.newBartaButton)!!.visibility)
        assertEquals(View.GONE, home.requireView().findViewById<View>(R.id.newQuestionButton)!!.visibility)
        val bartas = main.tab(R.id.navigation_barta)
        assertEquals(listOf("Flood report"), bartas.rows(R.id.bartaRecyclerView).map { it[0] })
        // The officer must not get a visible add button on the barta tab.
        assertTrue(bartas.requireView().findViewById<View>(R.id.fab)!!.visibility != View.VISIBLE)
        assertEquals("Crop survey", main.tab(R.id.navigation_question).rows(R.id.questionRecyclerView).single()[0])
    }

    @Test
    fun pullToRefreshShowsWhatArrivedSince() {
        sendBarta("First", listOf(2))
        val bartas = open(OFFICER).tab(R.id.navigation_barta) as FragmentBarta
        assertEquals(listOf("First"), bartas.rows(R.id.bartaRecyclerView).map { it[0] })
        sendBarta("Second", listOf(2))
        // Calling onRefresh directly reloads the list, and the newer barta comes first.
        bartas.onRefresh()
        idleUntil { bartas.rows(R.id.bartaRecyclerView).size == 2 }
        assertEquals(listOf("Second", "First"), bartas.rows(R.id.bartaRecyclerView).map { it[0] })
    }

    @Test
    fun tapsOpenTheAnswerScreensWithThatItem() {
        sendBarta("Older", listOf(2))
        sendBarta("Newer", listOf(2))
        val main = open(OFFICER)
        // rows is read first so the list has loaded before the tap. Position 1 is "Older" because
        // lists show the newest first.
        main.tab(R.id.navigation_barta).apply { rows(R.id.bartaRecyclerView) }.tap(R.id.bartaRecyclerView, 1)
        assertEquals("Older", Config.cBartaData.messageTitle)
        // The first answer record belongs to "Older", which was sent first, so its id is the one
        // the tap stores.
        assertEquals(server.bartaAnswers.first().id, Config.cBartaData.id)
        assertEquals(AnswerBartaActivity::class.java.name, started(main))

        // a manager with nothing cached loads the questionnaires from the network, then taps one
        val manager = open(MANAGER)
        // These queries are sent after the manager opened with nothing cached, so the question tab
        // must fetch them when first shown.
        sendQuery("Older query", listOf("Q"), listOf(2))
        sendQuery("Newer query", listOf("Q"), listOf(2))
        manager.tab(R.id.navigation_question).apply { rows(R.id.questionRecyclerView) }.tap(R.id.questionRecyclerView, 1)
        assertEquals("Older query", Config.cQuestionData.messageTitle)
        assertEquals(AnswerQuestionActivity::class.java.name, started(manager))
    }

    @Test
    fun refusedOrUnreachableServerShowsErrorToasts() {
        val main = open(MANAGER)
        // Replacing the stored uid makes the barta list request come back as a server error, shown
        // as "Server error!!!".
        Hawk.put("uid", "99")
        main.tab(R.id.navigation_barta)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Server error!!!" }
        // A base URL that cannot be connected to turns the question list request into "Network
        // error!!!".
        Config.BASE_URL_LOGIN = "http://127.0.0.1:1/"
        main.tab(R.id.navigation_question)
        idleUntil { ShadowToast.getTextOfLatestToast() == "Network error!!!" }
    }

    @Test
    fun listsThatArriveAfterTheirTabWasLeftAreDropped() {
        val url = Config.BASE_URL_LOGIN
        // Each role leaves three tabs in turn, each time while its list request is still
        // outstanding.
        for (role in listOf(OFFICER, MANAGER)) {
            val main = open(role)
            for ((left, next) in listOf(R.id.navigation_barta to R.id.navigation_question, R.id.navigation_home to R.id.navigation_barta,
                    R.id.navigation_question to R.id.navigation_home)) ServerSocket(0).use { late ->
                // the list request waits on a server that answers only after the tab was left:
                // the officer's fails when it closes, the manager's gets a server error
                Config.BASE_URL_LOGIN = "http://127.0.0.1:${late.localPort}/"
                // Selecting the tab issues its list request against the late socket, which accepts
                // connections but has not answered.
                main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = left
                // Idling runs the tab switch, so the request is issued before the URL is restored.
                shadowOf(Looper.getMainLooper()).idle()
                Config.BASE_URL_LOGIN = url
                // With the URL restored, the next tab loads from the normal server while the late
                // request is still waiting.
                main.tab(next)
                // For the manager, one connection is accepted, its request read and a 500 sent
                // back. For the officer, the socket just closes when use ends, failing the
                // request.
                if (role == MANAGER) late.accept().use {
                    val request = it.getInputStream().bufferedReader()
                    // Reads the request line and headers up to the blank line that ends them.
                    // readLine yields null at end of stream, which also stops the loop.
                    while (!request.readLine().isNullOrEmpty()) continue
                    it.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
            }
            // Waiting until OkHttp's dispatcher has no running calls ensures every late response
            // has been handled before the check.
            idleUntil { Config.client.dispatcher().runningCallsCount() == 0 }
            // The selection still on home, the last tab shown, shows that the late lists did not
            // move the navigation.
            assertEquals(R.id.navigation_home, main.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId)
        }
    }

    @Test
    fun scrolledRowsShowOnlyTheirOwnPicture() {
        // Builds an 8x8 PNG in memory to attach to one barta.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // newest first: only the row at position 1 has a picture
        (0..11).forEach { sendBarta("Barta $it", listOf(2), png.toByteArray().takeIf { _ -> it == 10 }) }
        val list = open(OFFICER).tab(R.id.navigation_barta).requireView().findViewById<RecyclerView>(R.id.bartaRecyclerView)!!
        fun picture(position: Int) = list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ImageView>(R.id.imageView)?.drawable
        idleUntil { picture(1) != null }
        // The list scrolls 50 px per step. At every step, each bound row from 2 to 11 must have no
        // drawable, which catches a recycled view still showing position 1's picture. The loop
        // ends once position 11 is bound.
        idleUntil {
            list.scrollBy(0, 50)
            (2..11).forEach { assertNull(picture(it)) }
            list.findViewHolderForAdapterPosition(11) != null
        }
    }
}
