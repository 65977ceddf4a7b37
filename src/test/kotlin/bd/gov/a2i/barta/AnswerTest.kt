/*
 * Screen tests for answering. A barta or questionnaire is first posted straight to the server for
 * officer 2. The officer then opens MainActivity, loads the matching tab and taps the first row,
 * and the started answer activity is built from that intent. The checks cover the sent answer
 * text, the toasts, that empty answers send no PUT, that blank questions go up as empty strings,
 * that a reopened query keeps its typed answer, and that the picture is fetched from the uploads
 * folder.
 */
package bd.gov.a2i.barta

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.ui.AnswerBartaActivity
import bd.gov.a2i.barta.ui.AnswerQuestionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class AnswerTest : AppScreens() {

    private fun openBarta(): AnswerBartaActivity {
        val main = open(OFFICER)
        // rows() is called only to wait until the list's adapter exists before the first row is
        // tapped.
        main.tab(R.id.navigation_barta).apply { rows(R.id.bartaRecyclerView) }.tap(R.id.bartaRecyclerView, 0)
        return follow(main, AnswerBartaActivity::class.java)
    }

    private fun openQuery(): AnswerQuestionActivity {
        val main = open(OFFICER)
        main.tab(R.id.navigation_question).apply { rows(R.id.questionRecyclerView) }.tap(R.id.questionRecyclerView, 0)
        return follow(main, AnswerQuestionActivity::class.java)
    }

    /**
     * Counts the logged requests whose text begins with that HTTP method, for example "PUT".
     */
    private fun sends(method: String) = server.requests.count { it.startsWith(method) }

    @Test
    fun officerAnswersAReceivedMessage() {
        sendBarta("Flood report", listOf(2))
        val answer = openBarta()
        answer.findViewById<EditText>(R.id.answerEditText)!!.setText("Water is rising")
        answer.findViewById<android.view.View>(R.id.sendButton)!!.performClick()
        idleUntil { answer.isFinishing }
        assertEquals("Water is rising", server.bartaAnswers.single().answerBody)
        assertEquals("উত্তর পাঠানো সফল হয়েছে", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyAnswersSendNothing() {
        sendBarta("Flood report", listOf(2))
        sendQuery("Crop survey", listOf("How much rice?"), listOf(2))
        val barta = openBarta()
        barta.findViewById<android.view.View>(R.id.sendButton)!!.performClick()
        assertEquals("উত্তর লিখুন", ShadowToast.getTextOfLatestToast())
        val query = openQuery()
        query.findViewById<android.view.View>(R.id.sendButton)!!.performClick()
        // Each empty send shows exactly one toast, one for the barta screen and one for the query
        // screen, so two in all.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(0, sends("PUT"))
        assertFalse(barta.isFinishing || query.isFinishing)
    }

    @Test
    fun officerAnswersOneOfTwoQuestions() {
        sendQuery("Crop survey", listOf("How much rice?", "How much jute?"), listOf(2))
        val answer = openQuery()
        val rows = answer.findViewById<RecyclerView>(R.id.questionsRecyclerView)!!
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.answerEditText)!!.setText("20 tons")
        answer.findViewById<android.view.View>(R.id.sendButton)!!.performClick()
        idleUntil { answer.isFinishing }
        // The second question was left blank, so it is sent with an empty answer rather than
        // dropped.
        assertEquals(listOf(mapOf("question" to "How much rice?", "answer" to "20 tons"), mapOf("question" to "How much jute?", "answer" to "")),
            server.queryAnswers.single().answerList)
    }

    @Test
    fun reopenedQueryShowsTheAnswerItKeeps() {
        sendQuery("Crop survey", listOf("How much rice?"), listOf(2))
        val main = open(OFFICER)
        val list = main.tab(R.id.navigation_question).apply { rows(R.id.questionRecyclerView) }
        // Each call follows the newest started AnswerQuestionActivity, so the second call reads a
        // new instance. The typed text can only come from state the app kept between the two taps.
        fun answerField() = follow(main, AnswerQuestionActivity::class.java).findViewById<RecyclerView>(R.id.questionsRecyclerView)!!
            .findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.answerEditText)!!
        list.tap(R.id.questionRecyclerView, 0)
        answerField().setText("20 tons")
        list.tap(R.id.questionRecyclerView, 0)
        assertEquals("20 tons", answerField().text.toString())
    }

    @Test
    fun messagePictureIsFetchedFromImageUrl() {
        sendBarta("With photo", listOf(2), byteArrayOf(1, 2, 3))
        openBarta()
        val picture = server.bartas.single().picture!!
        // The picture's stored name is taken from the server's record. Opening the barta must
        // issue a GET for that name under /uploads/.
        idleUntil { server.requests.contains("GET /uploads/$picture") }
    }
}
