/*
 * Drives the manager's questionnaire screen end to end. Each test opens it from Home through
 * openCreate, edits question rows or picks places and officers through the choose dialog helper,
 * then sends and checks what the server recorded. Sending runs asynchronously, so tests wait with
 * idleUntil for the activity to finish or a snackbar to appear before asserting. The receiver ids
 * in server.queryAnswers show which officers a questionnaire reached.
 */
package bd.gov.a2i.barta

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.ui.CreateQuestionActivity
import bd.gov.a2i.barta.utils.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CreateQuestionTest : AppScreens() {

    /** The create screen as the manager opens it from Home, with the districts loaded. */
    private fun openCreate(): CreateQuestionActivity {
        val main = open(MANAGER)
        main.findViewById<View>(R.id.newQuestionButton)!!.performClick()
        // The later dialog clicks can only list districts that have already loaded, so opening
        // waits until the districts list is non-empty.
        return follow(main, CreateQuestionActivity::class.java).also { create -> idleUntil { create.districts.isNotEmpty() } }
    }

    /**
     * A RecyclerView binds holders only near the visible area, so the row is scrolled to first.
     * findViewHolderForAdapterPosition stays null until layout runs, hence the wait before the
     * non-null read.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        idleUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun questionnaireWithEditedRowsReachesThePickedOfficer() {
        val create = openCreate()
        val rows = create.findViewById<RecyclerView>(R.id.questionsRecyclerView)!!
        val addMore = create.findViewById<View>(R.id.addMoreButton)!!
        // The list starts empty and each click appends one blank row: 1 row here, 3 after two more
        // clicks.
        addMore.performClick()
        assertEquals(1, rows.adapter!!.itemCount)
        rows.row(0).findViewById<EditText>(R.id.questionEditText)!!.setText("How much rice?")
        addMore.performClick()
        rows.row(1).findViewById<EditText>(R.id.questionEditText)!!.setText("How much jute?")
        addMore.performClick()
        assertEquals(3, rows.adapter!!.itemCount)
        // Deleting row 0 ("How much rice?") shifts "How much jute?" to position 0 and leaves the
        // blank third row at position 1, so 3 rows become 2.
        rows.row(0).findViewById<View>(R.id.deleteImageView)!!.performClick()
        assertEquals(2, rows.adapter!!.itemCount)
        assertEquals("How much jute?", rows.row(0).findViewById<EditText>(R.id.questionEditText)!!.text.toString())

        create.findViewById<View>(R.id.districtLayout)!!.performClick()
        // The nested calls pick in turn, each feeding its result to the next: a district, then an
        // upazila, then an officer.
        choose(choose(choose(null, "Gazipur"), "Kaliakair"), "Karim Uddin")
        create.send("Crop survey", "This season")
        idleUntil { create.isFinishing }
        val query = server.queries.single()
        // Only the edited row is sent, each question with an empty answer. The blank third row
        // does not appear in the stored questions.
        assertEquals(listOf(mapOf("question" to "How much jute?", "answer" to "")), query.questions)
        // A single receiver, id 2, for the one officer picked.
        assertEquals(listOf(2L), server.queryAnswers.map { it.receiverId })
        // The questionnaire then appears on that officer's question tab.
        val officer = open(OFFICER).tab(R.id.navigation_question)
        assertEquals("Crop survey", officer.rows(R.id.questionRecyclerView).single()[0])
    }

    @Test
    fun selectAllDistrictsPicksEveryDistrict() {
        val create = openCreate()
        create.findViewById<View>(R.id.districtLayout)!!.performClick()
        // all = true ticks select-all instead of naming a district, and the next step picks
        // Kaliakair.
        choose(choose(null, all = true), "Kaliakair")
        assertEquals(3, create.findViewById<RecyclerView>(R.id.selectedDistrictRecyclerView)!!.adapter!!.itemCount)
        assertEquals(listOf("Kaliakair", "Sreepur", "Palash", "Madhupur"), create.upozilas.map { it.name })
        create.findViewById<View>(R.id.districtLayout)!!.performClick()
        // Reopening the dialog must still show select-all checked, so the choice survives closing
        // the dialog.
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).findViewById<CheckBox>(R.id.selectAllCheckBox)!!.isChecked)
    }

    @Test
    fun districtsPickedAgainWithoutUpazilasAddressTheirOfficers() {
        val create = openCreate()
        val districts = create.findViewById<View>(R.id.districtLayout)!!
        districts.performClick()
        // The first pass picks Gazipur and goes through the later steps without naming anything.
        // Its result is handed to the second pass.
        val first = choose(choose(choose(null, "Gazipur")))
        districts.performClick()
        // The second pass again names no upazila or officer. The assertion below expects exactly
        // receiver 4 for what it sends.
        choose(choose(choose(first, "Gazipur", "Narsingdi")))
        create.send("Jute survey", "Narsingdi only")
        idleUntil { create.isFinishing }
        assertEquals(listOf(4L), server.queryAnswers.map { it.receiverId })
    }

    @Test
    fun pickingAgainAfterAFailedSendReplacesEarlierPicks() {
        val create = openCreate()
        // The helper ends in a successful send. Expecting only receiver 2 checks that picks made
        // before the failure add no receivers.
        create.repickAfterAFailedSend()
        idleUntil { create.isFinishing }
        assertEquals(listOf(2L), server.queryAnswers.map { it.receiverId })
    }

    @Test
    fun failedSendKeepsTheBlankQuestionRow() {
        val create = openCreate()
        // Sending to a local port that nothing answers makes the send fail, which the snackbar
        // below signals.
        Config.BASE_URL_LOGIN = "http://127.0.0.1:1/"
        create.send("Crop survey", "This season")
        idleUntil { create.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        create.findViewById<View>(R.id.addMoreButton)!!.performClick()
        // Exactly one row after this single click shows that the failed send left no extra rows in
        // the list.
        assertEquals(1, create.findViewById<RecyclerView>(R.id.questionsRecyclerView)!!.adapter!!.itemCount)
    }

    @Test
    fun emptyDetailsSendNothing() {
        val create = openCreate()
        // Blank details are refused before any request, so no POST /queries is made and the screen
        // stays open.
        create.send("Crop survey", "")
        assertEquals("Please enter Barta Title and Details!", ShadowToast.getTextOfLatestToast())
        assertTrue(server.requests.none { it.startsWith("POST /queries") })
        assertFalse(create.isFinishing)
    }
}
