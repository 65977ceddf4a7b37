/*
 * Screen tests for sending a barta as the manager. Each test opens the create screen from Home,
 * picks areas and officers through the pick dialogs, and checks what the server stored. choose()
 * takes the dialog returned by the previous step, so nested calls walk the district, upazila and
 * officer dialogs in that order. The checks cover photo and voice attachments, select-all,
 * narrowing by upazila, picking again after a rejected send, the state of the select-all box,
 * removing a district chip, and an empty title.
 */
package bd.gov.a2i.barta

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.ui.CreateBartaActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

class CreateBartaTest : AppScreens() {

    /** The create screen as the manager opens it from Home, with the districts loaded. */
    private fun openCreate(): CreateBartaActivity {
        val main = open(MANAGER)
        main.findViewById<View>(R.id.newBartaButton)!!.performClick()
        // Waits until the districts list is filled, so the district dialog has rows to tick.
        return follow(main, CreateBartaActivity::class.java).also { create -> idleUntil { create.districts.isNotEmpty() } }
    }

    @Test
    fun messageWithPhotoAndVoiceReachesThePickedOfficer() {
        val create = openCreate()
        create.findViewById<View>(R.id.districtLayout)!!.performClick()
        // The innermost call picks the district. Its dialog is passed on as previous, so the next
        // call waits for the upazila dialog and the outer call waits for the officer dialog.
        choose(choose(choose(null, "Gazipur"), "Kaliakair"), "Karim Uddin")

        // The tap must leave a non-empty file at imagePath, and that file is later checked as the
        // uploaded picture.
        create.findViewById<View>(R.id.displayImageView)!!.performClick()
        assertTrue(File(create.imagePath).length() > 0)

        create.findViewById<View>(R.id.micLinearLayout)!!.performClick()
        assertEquals(View.VISIBLE, create.findViewById<View>(R.id.recordingLayout)!!.visibility)
        // the microphone is a device: the clip's bytes go where the recorder writes them
        val clip = CreateBartaActivity::class.java.getDeclaredField("voiceFile").apply { isAccessible = true }.get(create) as String
        // The recorder's output path is read from the private voiceFile field, so four known bytes
        // can be written there and compared byte for byte after upload.
        File(clip).writeBytes(byteArrayOf(7, 7, 7, 7))
        create.findViewById<View>(R.id.stopImageView)!!.performClick()
        val play = create.findViewById<ImageView>(R.id.playImageView)!!
        assertEquals(View.VISIBLE, play.visibility)
        // MediaPlayer needs media info for the clip's data source before it can play. A 1000 ms
        // duration and a 0 ms preparation delay let play start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), ShadowMediaPlayer.MediaInfo(1000, 0))
        play.performClick()
        // Playing swaps the icon to the pause drawable.
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(play.drawable).createdFromResId)

        create.send("Flood report", "Water is rising")
        idleUntil { create.isFinishing }
        assertEquals("বার্তা পাঠানো সফল হয়েছে!!!", ShadowToast.getTextOfLatestToast())
        val barta = server.bartas.single()
        assertEquals("Flood report", barta.title)
        assertTrue(server.uploads[barta.picture]!!.isNotEmpty())
        assertArrayEquals(byteArrayOf(7, 7, 7, 7), server.uploads[barta.voice])
        // One answer row is created per receiver, and only officer 2 was picked.
        assertEquals(listOf(2L), server.bartaAnswers.map { it.receiverId })
        val officer = open(OFFICER).tab(R.id.navigation_barta)
        assertEquals("Flood report", officer.rows(R.id.bartaRecyclerView).single()[0])
    }

    @Test
    fun selectAllOfficersSendsToEachOfThem() {
        val create = openCreate()
        create.findViewById<View>(R.id.districtLayout)!!.performClick()
        // all = true ticks the officer dialog's select-all box instead of names. Both officers of
        // the two upazilas, ids 2 and 3, then receive the barta.
        choose(choose(choose(null, "Gazipur"), "Kaliakair", "Sreepur"), all = true)
        create.send("To all", "Everyone in Gazipur")
        idleUntil { create.isFinishing }
        assertEquals(listOf(2L, 3L), server.bartaAnswers.map { it.receiverId })
    }

    @Test
    fun pickedUpazilasAddressOnlyTheirOfficers() {
        val create = openCreate()
        create.findViewById<View>(R.id.districtLayout)!!.performClick()
        // The officer dialog is closed with nothing ticked, yet officers 2 and 4 of the two picked
        // upazilas receive the barta.
        choose(choose(choose(null, "Gazipur", "Narsingdi"), "Kaliakair", "Palash"))
        create.send("Two upazilas", "Not all of Gazipur")
        idleUntil { create.isFinishing }
        assertEquals(listOf(2L, 4L), server.bartaAnswers.map { it.receiverId })
    }

    @Test
    fun pickingAgainAfterAFailedSendReplacesEarlierPicks() {
        val create = openCreate()
        // The rejected first send must not keep earlier picks. After the chip is removed and
        // Sreepur is unpicked, only officer 2 remains.
        create.repickAfterAFailedSend()
        idleUntil { create.isFinishing }
        assertEquals(listOf(2L), server.bartaAnswers.map { it.receiverId })
    }

    @Test
    fun selectAllBoxReopensAsLeftAndUncheckingClearsIt() {
        val create = openCreate()
        val districts = create.findViewById<View>(R.id.districtLayout)!!
        districts.performClick()
        // Select-all is ticked in the district dialog, then the upazila and officer dialogs are
        // closed with DONE and nothing ticked.
        choose(choose(choose(null, all = true)))
        districts.performClick()
        val box = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<CheckBox>(R.id.selectAllCheckBox)!!
        // Reopening the dialog must show the box as it was left.
        assertTrue(box.isChecked)
        box.performClick()
        // Unticking the box clears selectAll to the empty string.
        assertEquals("", create.selectAll)
    }

    @Test
    fun removingAChipUnselectsItsDistrict() {
        val create = openCreate()
        create.findViewById<View>(R.id.districtLayout)!!.performClick()
        choose(null, "Gazipur", "Narsingdi")
        val chips = create.findViewById<RecyclerView>(R.id.selectedDistrictRecyclerView)!!
        idleUntil { chips.adapter?.itemCount == 2 }
        // Deleting the second chip must clear only that district's isSelected flag and shrink the
        // chip list from two to one.
        chips.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.deleteImageView)!!.performClick()
        assertFalse(create.districts[1].isSelected)
        assertTrue(create.districts[0].isSelected)
        assertEquals(1, chips.adapter!!.itemCount)
    }

    @Test
    fun emptyTitleSendsNothing() {
        val create = openCreate()
        create.send("", "Details only")
        assertEquals("Please enter Barta Title and Details!", ShadowToast.getTextOfLatestToast())
        // No POST /bartas is logged, because the title check runs before any request is made.
        assertTrue(server.requests.none { it.startsWith("POST /bartas") })
        assertFalse(create.isFinishing)
    }
}
