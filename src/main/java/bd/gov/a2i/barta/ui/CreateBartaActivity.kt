/*
 * Builds and sends a barta: the screen collects a title and description, an optional camera photo
 * and voice recording, and recipients picked through a district, then upozila, then officer
 * cascade, then posts it all as one multipart request. Districts are fetched once for the stored
 * division. Pressing DONE in the district dialog fetches upozilas for the chosen districts and
 * opens their dialog, and that dialog's DONE fetches officers and opens the officer dialog. Each
 * level keeps a full list, a selected list shown as chips and a select-all flag, and the adapters
 * call back into this activity, which keeps the picks and each item's isSelected flag in step.
 * Recipient id lists are filled during the cascade and at send time, and postBarta turns them into
 * JSON arrays.
 */
package bd.gov.a2i.barta.ui

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.model.District
import bd.gov.a2i.barta.model.DistrictData
import bd.gov.a2i.barta.model.Officer
import bd.gov.a2i.barta.model.OfficerData
import bd.gov.a2i.barta.model.Upozila
import bd.gov.a2i.barta.model.UpozilaData
import bd.gov.a2i.barta.ui.adapters.DistrictAdapter
import bd.gov.a2i.barta.ui.adapters.OfficerAdapter
import bd.gov.a2i.barta.ui.adapters.SelectedDistrictAdapter
import bd.gov.a2i.barta.ui.adapters.SelectedOfficerAdapter
import bd.gov.a2i.barta.ui.adapters.SelectedUpozilaAdapter
import bd.gov.a2i.barta.ui.adapters.UpozilaAdapter
import bd.gov.a2i.barta.utils.Config
import bd.gov.a2i.barta.utils.Utility

import com.velrinex.fpm.model.LoginResponse
import com.velrinex.fpm.utils.ApiService
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.github.piasy.rxandroidaudio.RxAudioPlayer
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.mlsdev.rximagepicker.RxImagePicker
import com.mlsdev.rximagepicker.Sources
import com.orhanobut.hawk.Hawk

import java.io.File
import java.io.IOException
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Acts as the click listener for all six adapters, so both the checkbox taps inside the dialogs
 * and the chip taps outside them land in the callbacks near the end of the class, which change the
 * selected lists held here.
 */
class CreateBartaActivity : AppCompatActivity(), DistrictAdapter.DistrictClickListener, SelectedDistrictAdapter.SelectedDistrictClickListener, UpozilaAdapter.UpozilaClickListener, SelectedUpozilaAdapter.SelectedUpozilaClickListener, OfficerAdapter.OfficerClickListener, SelectedOfficerAdapter.SelectedOfficerClickListener {

    lateinit var mContext: Context
    lateinit var mRxAudioPlayer: RxAudioPlayer

    /**
     * Upload parts built by postBarta. They are fields rather than locals, so a part built on one
     * send is still set on a later send and is passed as null only while nothing has been
     * attached.
     */
    var imagePart: MultipartBody.Part? = null
    var voicePart: MultipartBody.Part? = null

    /**
     * Filled by the send button just before postBarta reads them.
     */
    lateinit var title: String
    lateinit var description: String
    lateinit var bartaDateTime: String
    /**
     * divisionID and userID are read from Hawk storage once in onCreate; divisionID scopes the
     * district fetch and userID is sent as the sender.
     */
    lateinit var divisionID: String
    lateinit var userID: String
    /**
     * Holds one of four values in the shown code, spelled exactly as empty, district, upazilla or
     * officer, and postBarta sends it unchanged as the all text part.
     */
    var selectAll: String = ""
    /**
     * status and messageType are never changed in this class, so they always go out as 1 and
     * NORMAL.
     */
    var status: String = "1"
    var messageType: String = "NORMAL"
    lateinit var role: String

    /**
     * Full lists returned by the server for the current parents. Each one is replaced as a whole
     * by its fetch rather than updated in place.
     */
    var districts: MutableList<DistrictData> = ArrayList()
    var upozilas: MutableList<UpozilaData> = ArrayList()
    var officers: MutableList<OfficerData> = ArrayList()

    /**
     * Non-null only while a recording or a playback runs. Both are released and set to null in
     * onStop.
     */
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Tracks whether playback was started, and decides both the icon shown and what the next tap
     * on the play button does.
     */
    var playing = false
    /**
     * Picks shown as chips. Entries are the same objects as in the full lists, which lets the chip
     * callbacks find the matching full-list entry by equality.
     */
    private var selectedDistricts: MutableList<DistrictData> = ArrayList()
    private var selectedUpozilas: MutableList<UpozilaData> = ArrayList()
    private var selectedOfficers: MutableList<OfficerData> = ArrayList()

    lateinit var mAudioRecorder: AudioRecorder
    lateinit var mAudioFile: File

    /**
     * Select-all flags set by the dialog checkboxes. They persist across dialog openings and
     * decide, at DONE and in loadUpozila and loadOfficer, whether the whole list stands in for the
     * individual picks.
     */
    var upazilaSelectAll = false
    var districtSelectAll = false
    var officerSelectAll = false

    /**
     * The dialog adapters are rebuilt on each layout tap and each successful fetch, and the chip
     * adapters on each checkbox tap and on select-all DONE.
     */
    lateinit var districtAdapter: DistrictAdapter
    lateinit var upozilaAdapter: UpozilaAdapter
    lateinit var officerAdapter: OfficerAdapter
    lateinit var selectedDistrictAdapter: SelectedDistrictAdapter
    lateinit var selectedUpozilaAdapter: SelectedUpozilaAdapter
    lateinit var selectedOfficerAdapter: SelectedOfficerAdapter

    /**
     * Ids are kept as strings and parsed back with toInt() in postBarta, so every entry must be a
     * decimal integer or sending throws NumberFormatException. Each list is refilled from the
     * current picks whenever it is collected.
     */
    val districtIDs = ArrayList<String>()
    val upozilaIDs = ArrayList<String>()
    val officerIDs = ArrayList<String>()
    /**
     * Path of the current recording, empty when there is none; postBarta attaches a voice part
     * only when it is non-empty.
     */
    private var voiceFile = ""
    /**
     * File path resolved from the camera result; empty means no photo is attached.
     */
    var imagePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_barta)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Hawk must be initialised before the Hawk.get calls below.
        Hawk.init(this).build()

        mContext = this
        userID = Hawk.get("uid")
        role = Hawk.get("role")
        divisionID = Hawk.get("divisionID")

        val selectedDistrictRecyclerView = findViewById<RecyclerView>(R.id.selectedDistrictRecyclerView)
        // Chips for each level are laid out in two vertical columns.
        selectedDistrictRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        val selectedUpozillaRecyclerView = findViewById<RecyclerView>(R.id.selectedUpozillaRecyclerView)
        selectedUpozillaRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        val selectedOfficerRecyclerView = findViewById<RecyclerView>(R.id.selectedOfficerRecyclerView)
        selectedOfficerRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        // Starts the only district fetch. Until it succeeds, districts stays empty and taps on the
        // district layout do nothing.
        getDistricts()

        val displayImageView = findViewById<ImageView>(R.id.displayImageView)
        displayImageView.setOnClickListener {
            launchCamera()
        }

        val districtLayout = findViewById<LinearLayout>(R.id.districtLayout)
        districtLayout.setOnClickListener {
            if (districts.size > 0) {
                // Reopening the dialog uses the list already loaded and does not refetch it.
                districtAdapter = DistrictAdapter(mContext, districts, districts)
                districtAdapter.setClickListener(this)
                showMultiSelectDialog("জেলা বাছায় করুন", districtAdapter)
            }
        }
        val upozillaLayout = findViewById<LinearLayout>(R.id.upozillaLayout)
        upozillaLayout.setOnClickListener {
            if (upozilas.size > 0) {
                upozilaAdapter = UpozilaAdapter(mContext, upozilas, upozilas)
                upozilaAdapter.setClickListener(this)
                showMultiSelectUpozilaDialog("উপজেলা বাছায় করুন", upozilaAdapter)
            }
        }
        val officerLayout = findViewById<LinearLayout>(R.id.officerLayout)
        officerLayout.setOnClickListener {
            if (officers.size > 0) {
                officerAdapter = OfficerAdapter(mContext, officers, officers)
                officerAdapter.setClickListener(this)
                showMultiSelectDialog("অফিসার বাছায় করুন", officerAdapter)
            }
        }

        val micLinearLayout = findViewById<LinearLayout>(R.id.micLinearLayout)
        micLinearLayout.setOnClickListener {

            // Each tap picks a new file name from nanoTime inside the app's external cache, so an
            // earlier recording stays on disk and only the newest path is kept.
            voiceFile = "${externalCacheDir!!.absolutePath}/barta${System.nanoTime()}.3gp"
            // MediaRecorder needs this order of calls: source, then format, then output file and
            // encoder, then prepare, then start.
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                setOutputFile(voiceFile)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)

                // If prepare fails, the new recorder is released and voiceFile is cleared so
                // nothing is uploaded. The return leaves the lambda before the assignment
                // completes, so recorder keeps its previous value and the recording UI is never
                // shown.
                try {
                    prepare()
                } catch (e: IOException) {
                    Log.e("RECORDING", "prepare() failed")
                    release()
                    voiceFile = ""
                    return@setOnClickListener
                }

                start()
            }

            // Swaps the add-voice control for the recording panel; the stop button swaps them
            // back.
            val recordingLayout = findViewById<RelativeLayout>(R.id.recordingLayout)
            recordingLayout.visibility = View.VISIBLE

            val addVoiceLayout = findViewById<LinearLayout>(R.id.addVoiceLayout)
            addVoiceLayout.visibility = View.INVISIBLE

        }

        val stopImageView = findViewById<ImageView>(R.id.stopImageView)
        stopImageView.setOnClickListener {
            // With no active recorder, only the layout changes below take effect.
            recorder?.apply {
                stop()
                release()
            }
            recorder = null

            val recordingLayout = findViewById<RelativeLayout>(R.id.recordingLayout)
            recordingLayout.visibility = View.GONE

            val addVoiceLayout = findViewById<LinearLayout>(R.id.addVoiceLayout)
            addVoiceLayout.visibility = View.VISIBLE

            // The play button is offered only after a recording has been stopped.
            val playImageView = findViewById<ImageView>(R.id.playImageView)
            playImageView.visibility = View.VISIBLE

        }

        val playImageView = findViewById<ImageView>(R.id.playImageView)
        playImageView.setOnClickListener {
            // A tap while playing stops playback by releasing the player. Otherwise a new
            // MediaPlayer is created for voiceFile.
            if (playing){
                player?.release()
                player = null
                findViewById<ImageView>(R.id.playImageView).setImageResource(R.drawable.ic_play_arrow_black_24dp)
                playing = false
            }else{
                playing = true
                findViewById<ImageView>(R.id.playImageView).setImageResource(R.drawable.ic_pause_black_24dp)
                // setDataSource, prepare and start run synchronously on the UI thread; on
                // IOException the icon and the flag are reset to the stopped state.
                player = MediaPlayer().apply {
                    try {
                        setDataSource(voiceFile)
                        prepare()
                        start()
                    } catch (e: IOException) {
                        Log.e("MEDIA_PLAYER", "prepare() failed")
                        release()
                        findViewById<ImageView>(R.id.playImageView).setImageResource(R.drawable.ic_play_arrow_black_24dp)
                        playing = false
                    }
                }
                // When the clip ends, the player is released and the icon returns to play, the
                // same state a manual stop leaves.
                player!!.setOnCompletionListener {
                    player?.release()
                    player = null
                    findViewById<ImageView>(R.id.playImageView).setImageResource(R.drawable.ic_play_arrow_black_24dp)
                    playing = false
                }
            }
        }

        val sendButton = findViewById<Button>(R.id.sendButton)
        sendButton.setOnClickListener {
            val titleEditText = findViewById<EditText>(R.id.titleEditText)
            title = titleEditText.text.toString()
            val descriptionEditText = findViewById<EditText>(R.id.descriptionEditText)
            description = descriptionEditText.text.toString()

            // Captured at send time and reused by postBarta both as the phone time field and
            // inside the upload file names.
            val date = Date()
            bartaDateTime = Config.serverDateFormat.format(date)

            // Officer ids are rebuilt from the chips on every send. District and upozila ids, by
            // contrast, are rebuilt only in loadUpozila and loadOfficer.
            officerIDs.clear()
            if (selectedOfficers.size > 0) {
                for (data in selectedOfficers) {
                    officerIDs.add(data.id!!.toString())
                }
            }
            Timber.e("INPUT : $title ---- $description")
            // Only title and description are required; a barta with no recipients picked still
            // goes on to postBarta.
            if (title.isNotEmpty() && description.isNotEmpty()) {
                // When offline, Utility shows its no-internet dialog and nothing is sent.
                if (Utility.isNetworkAvailable(mContext))
                    postBarta()
                else
                    Utility.showNoInternetDialog(mContext, this@CreateBartaActivity, true)
            } else {
                Toast.makeText(mContext, "Please enter Barta Title and Details!", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Leaving the screen releases any recorder or player, which frees the microphone and the audio
     * output.
     */
    override fun onStop() {
        super.onStop()
        recorder?.release()
        recorder = null
        player?.release()
        player = null
    }

    /**
     * The picker delivers its result asynchronously. imagePath is resolved to a file path so that
     * postBarta can read it as a File, and the preview shows the same URI.
     */
    fun launchCamera() {
        RxImagePicker.with(mContext).requestImage(Sources.CAMERA).subscribe {
            imagePath = Utility.getRealPathFromURI(mContext, it)
            Timber.e(imagePath)
            findViewById<ImageView>(R.id.displayImageView).setImageURI(it)
        }
    }

    /**
     * Wraps every field in a text/plain RequestBody, adds the optional photo and voice parts, and
     * enqueues a single multipart post whose response decides whether the screen closes.
     */
    private fun postBarta() {
        val userUid = RequestBody.create(MediaType.parse("text/plain"), userID)
        var pictureFileName = ""
        var voiceFileName = ""

        if (imagePath.isNotEmpty()) {

            val file = File(imagePath)
            val pictureMessage = RequestBody.create(MediaType.parse("image/*"), file)
            // The server receives this name, built from bartaDateTime, and not the local file
            // name.
            pictureFileName = "bartaimage_$bartaDateTime.jpeg"
            imagePart = MultipartBody.Part.createFormData("picture_message", pictureFileName, pictureMessage)

        }

        // voiceFile is set as soon as recording starts, so any recording that was started gets
        // attached.
        if (voiceFile.isNotEmpty()) {

            val file = File(voiceFile)
            val voiceMessage = RequestBody.create(MediaType.parse("audio/3gpp"), file)
            voiceFileName = "bartavoice_$bartaDateTime.3gp"
            voicePart = MultipartBody.Part.createFormData("voice_message", voiceFileName, voiceMessage)

        }

        var phoneTime = RequestBody.create(MediaType.parse("text/plain"), bartaDateTime)
        var bartaTitle = RequestBody.create(MediaType.parse("text/plain"), title)
        var bartaDescription = RequestBody.create(MediaType.parse("text/plain"), description)
        var bartaStatus = RequestBody.create(MediaType.parse("text/plain"), status)
        var all = RequestBody.create(MediaType.parse("text/plain"), selectAll)
        var bartaMessageType = RequestBody.create(MediaType.parse("text/plain"), messageType)
        // Gson writes the ints as a JSON array, so ids 5 and 12 become the text [5,12], and an
        // empty list becomes [].
        var districtID = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(districtIDs.map { it.toInt() }.toList()))
        var upozilaID = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(upozilaIDs.map { it.toInt() }.toList()))
        var officerID = RequestBody.create(MediaType.parse("text/plain"), Gson().toJson(officerIDs.map { it.toInt() }.toList()))

        // With no upozila picked, the chosen districts are the parents the barta goes to.
        if (upozilaIDs.size < 1) {
            upozilaID = districtID
        }

        val apiService = ApiService.create()
        // districtID is not passed here, so district picks reach the server only through the
        // upozila fallback above. Retrofit delivers the callbacks on the main thread, which lets
        // them touch views directly.
        apiService.postBarta(userUid, bartaTitle, bartaDescription, bartaStatus, phoneTime, all, bartaMessageType, upozilaID, officerID, imagePart, voicePart)
                .enqueue(object : Callback<LoginResponse> {
                    override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                        Timber.e("onFailure ---> $t")
                        Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()

                    }

                    override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                        Timber.e("RESPONSE" + response.raw().toString())
                        // Only status 200 counts as success; any other code, including other 2xx
                        // codes, shows the server-error snackbar.
                        if (response.raw().code() == 200) {
                            // On success the activity finishes. A reply with success false keeps
                            // the form filled for another try.
                            if (response.body()!!.success!!) {
                                Utility.showLongToast(mContext, "বার্তা পাঠানো সফল হয়েছে!!!")
                                finish()
                            } else {
                                Snackbar.make(window.decorView, "Wrong number or password!!!", Snackbar.LENGTH_LONG).show()

                            }
                        } else {
                            Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                        }
                    }

                })
    }

    /**
     * Up navigation finishes the activity; super is still called, and its result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Loads districts for divisionID. Unlike the other two fetches, it only stores the list and
     * builds an adapter, without opening a dialog.
     */
    private fun getDistricts() {
        val apiService = ApiService.create()
        apiService.getDistricts(divisionID).enqueue(object : Callback<District> {
            override fun onFailure(call: Call<District>, t: Throwable) {
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()

            }

            override fun onResponse(call: Call<District>, response: Response<District>) {
                Timber.e("RESPONSE" + response.raw().toString())
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {
                        // Once this list is non-empty, taps on the district layout open the
                        // dialog.
                        districts = response.body()!!.data as MutableList<DistrictData>
                        districtAdapter = DistrictAdapter(mContext, districts, districts)
                        districtAdapter.setClickListener(this@CreateBartaActivity)
                    } else {
                        Snackbar.make(window.decorView, "Wrong number or password!!!", Snackbar.LENGTH_LONG).show()

                    }
                } else {
                    Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Select-all overrides individual picks only when DONE is pressed. The box opens as the flag
     * was left. Checking it sets selectAll to "district" and unchecking clears it, so that field
     * names whichever level's box was checked last.
     */
    private fun showMultiSelectDialog(title: String, adapter: DistrictAdapter) {
        // A new dialog view is inflated on every call, so nothing carries over from a previous
        // opening except the flags and lists held by the activity.
        val builder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.my_searchable_list_dialog, null)
        builder.setView(view)
        builder.setTitle(title)

        val checkBox = view.findViewById<AppCompatCheckBox>(R.id.selectAllCheckBox)
        // The label shows the adapter's item count, for example (12) when twelve districts are
        // loaded.
        checkBox.text = "সবগুলো সিলেক্ট করুন (${adapter.itemCount})"
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter

        checkBox.isChecked = districtSelectAll
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            districtSelectAll = isChecked
            selectAll = if (isChecked) "district" else ""
        }

        // Set the positive/yes button click listener
        builder.setPositiveButton("DONE") { di, i ->
            di.dismiss()
            // A change of districts makes the lower levels stale, so the upozila picks, their ids
            // and the officer picks are dropped before the new upozila fetch.
            selectedUpozilas.clear()
            upozilaIDs.clear()
            selectedOfficers.clear()
            if (districtSelectAll) {
                // Select-all replaces the district chips with the whole district list.
                selectedDistricts.clear()
                selectedDistricts.addAll(districts)
                findViewById<RecyclerView>(R.id.selectedDistrictRecyclerView).visibility = View.VISIBLE
                selectedDistrictAdapter = SelectedDistrictAdapter(mContext, selectedDistricts)
                selectedDistrictAdapter.setClickListener(this)
                findViewById<RecyclerView>(R.id.selectedDistrictRecyclerView).adapter = selectedDistrictAdapter
                findViewById<LinearLayout>(R.id.districtLayout).setBackgroundResource(R.drawable.bg_input_box)
            }
            // Runs on every DONE, even with nothing picked, in which case an empty id list is
            // sent.
            loadUpozila()

        }
        builder.show()
    }


    /**
     * Uses the same layout and select-all handling as the district dialog, but for upozilas. Its
     * DONE leads to loadOfficer instead of loadUpozila and leaves the officer picks in place.
     */
    private fun showMultiSelectUpozilaDialog(title: String, adapter: UpozilaAdapter) {
        val builder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.my_searchable_list_dialog, null)
        builder.setView(view)
        // Set a title for alert dialog
        builder.setTitle(title)

        val checkBox = view.findViewById<AppCompatCheckBox>(R.id.selectAllCheckBox)
        checkBox.text = "সবগুলো সিলেক্ট করুন (${adapter.itemCount})"
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter

        checkBox.isChecked = upazilaSelectAll
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            upazilaSelectAll = isChecked
            selectAll = if (isChecked) "upazilla" else ""
        }
        // Set the positive/yes button click listener
        builder.setPositiveButton("DONE") { di, i ->
            di.dismiss()

            // Select-all replaces the upozila chips with the full list fetched for the chosen
            // districts.
            if (upazilaSelectAll) {
                selectedUpozilas.clear()
                selectedUpozilas.addAll(upozilas)
                findViewById<RecyclerView>(R.id.selectedUpozillaRecyclerView).visibility = View.VISIBLE
                selectedUpozilaAdapter = SelectedUpozilaAdapter(mContext, selectedUpozilas)
                selectedUpozilaAdapter.setClickListener(this)
                findViewById<RecyclerView>(R.id.selectedUpozillaRecyclerView).adapter = selectedUpozilaAdapter
                findViewById<LinearLayout>(R.id.upozillaLayout).setBackgroundResource(R.drawable.bg_input_box)
            }
            // Always fetches officers, which opens the officer dialog when the fetch succeeds.
            loadOfficer()
        }

        builder.show()
    }

    /**
     * Last step of the cascade: DONE only applies select-all and starts no fetch.
     */
    private fun showMultiSelectDialog(title: String, adapter: OfficerAdapter) {
        val builder = AlertDialog.Builder(this)

        val view = layoutInflater.inflate(R.layout.my_searchable_list_dialog, null)
        builder.setView(view)
        builder.setTitle(title)

        val checkBox = view.findViewById<AppCompatCheckBox>(R.id.selectAllCheckBox)
        checkBox.text = "সবগুলো সিলেক্ট করুন (${adapter.itemCount})"
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter

        checkBox.isChecked = officerSelectAll
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            officerSelectAll = isChecked
            selectAll = if (isChecked) "officer" else ""
        }

        // Set the positive/yes button click listener
        builder.setPositiveButton("DONE") { di, i ->
            di.dismiss()

            // Select-all makes every fetched officer a chip, so all of their ids go into
            // officerIDs on send.
            if (officerSelectAll) {
                selectedOfficers.clear()
                selectedOfficers.addAll(officers)
                findViewById<RecyclerView>(R.id.selectedOfficerRecyclerView).visibility = View.VISIBLE
                selectedOfficerAdapter = SelectedOfficerAdapter(mContext, selectedOfficers)
                selectedOfficerAdapter.setClickListener(this)
                findViewById<RecyclerView>(R.id.selectedOfficerRecyclerView).adapter = selectedOfficerAdapter
                findViewById<LinearLayout>(R.id.officerLayout).setBackgroundResource(R.drawable.bg_input_box)
            }

        }
        builder.show()
    }


    /**
     * Fetches officers for the chosen upozilas and opens the officer dialog when the server
     * returns a list.
     */
    private fun loadOfficer() {
        val apiService = ApiService.create()

        // upozilaIDs is refilled only here and cleared by district DONE, so postBarta sends the
        // upozila picks as they stood when this method last ran.
        upozilaIDs.clear()
        if (upazilaSelectAll) {
            for (data in upozilas) {
                upozilaIDs.add(data.id!!.toString())
            }
        } else {
            for (data in selectedUpozilas) {
                upozilaIDs.add(data.id!!.toString())
            }
        }

        // getOfficers receives the id strings built above; with no picks, the list is empty.
        apiService.getOfficers(upozilaIDs).enqueue(object : Callback<Officer> {
            override fun onFailure(call: Call<Officer>, t: Throwable) {
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Network error!!!", Snackbar.LENGTH_LONG).show()

            }

            override fun onResponse(call: Call<Officer>, response: Response<Officer>) {
                Timber.e("RESPONSE" + response.raw().toString())
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {
                        // A null officer list shows a toast and opens no dialog.
                        if (response.body()!!.officerData != null) {
                            officers = response.body()!!.officerData as MutableList<OfficerData>
                            officerAdapter = OfficerAdapter(mContext, officers, officers)
                            officerAdapter.setClickListener(this@CreateBartaActivity)
                            showMultiSelectDialog("অফিসার বাছায় করুন", officerAdapter)
                        } else {
                            Utility.showShortToast(mContext, "কোনো অফিসার নাই!!!")
                        }
                    } else {
                        Snackbar.make(window.decorView, "Server error!!!", Snackbar.LENGTH_LONG).show()

                    }
                } else {
                    Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                }
            }

        })
    }

    /**
     * Mirrors loadOfficer one level up: it collects district ids, fetches their upozilas and opens
     * the upozila dialog when the fetch succeeds.
     */
    private fun loadUpozila() {
        val apiService = ApiService.create()

        // districtIDs is refilled only here, and postBarta falls back to it when upozilaIDs is
        // empty.
        districtIDs.clear()
        if (districtSelectAll) {
            for (data in districts) {
                districtIDs.add(data.id!!.toString())
            }
        } else {
            for (data in selectedDistricts) {
                districtIDs.add(data.id!!.toString())
            }
        }

        apiService.getUpazilas(districtIDs).enqueue(object : Callback<Upozila> {
            override fun onFailure(call: Call<Upozila>, t: Throwable) {
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Network error!!!", Snackbar.LENGTH_LONG).show()

            }

            override fun onResponse(call: Call<Upozila>, response: Response<Upozila>) {
                Timber.e("RESPONSE" + response.raw().toString())
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {
                        upozilas = response.body()!!.data as MutableList<UpozilaData>
                        upozilaAdapter = UpozilaAdapter(mContext, upozilas, upozilas)
                        upozilaAdapter.setClickListener(this@CreateBartaActivity)
                        showMultiSelectUpozilaDialog("উপজেলা বাছায় করুন", upozilaAdapter)
                    } else {
                        Snackbar.make(window.decorView, "Server error!!!", Snackbar.LENGTH_LONG).show()

                    }
                } else {
                    Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                }
            }

        })
    }

    /**
     * Called by the dialog adapter on each checkbox change. It sets the item's flag, adds or
     * removes the item from the picks, and rebuilds the chip adapter.
     */
    override fun districtClicked(position: Int, isChecked: Boolean) {
        if (!isChecked) {
            districts[position].isSelected = false
            // remove relies on equality between DistrictData objects and does nothing when the
            // item is not among the picks.
            selectedDistricts.remove(districts[position])
        } else {
            districts[position].isSelected = true
            selectedDistricts.add(districts[position])
        }
        Log.e("TAG", selectedDistricts.toString())
        findViewById<RecyclerView>(R.id.selectedDistrictRecyclerView).visibility = View.VISIBLE
        selectedDistrictAdapter = SelectedDistrictAdapter(mContext, selectedDistricts)
        selectedDistrictAdapter.setClickListener(this)
        findViewById<RecyclerView>(R.id.selectedDistrictRecyclerView).adapter = selectedDistrictAdapter
        // This alert background is only an intermediate step; the check below sets the final one,
        // the alert when empty and the normal box otherwise.
        findViewById<LinearLayout>(R.id.districtLayout).setBackgroundResource(R.drawable.bg_input_box_alert)
        if (selectedDistricts.size < 1) {
            findViewById<RecyclerView>(R.id.selectedDistrictRecyclerView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.districtLayout).setBackgroundResource(R.drawable.bg_input_box_alert)
        } else {
            findViewById<LinearLayout>(R.id.districtLayout).setBackgroundResource(R.drawable.bg_input_box)
        }
    }

    /**
     * Called when a chip is tapped. It clears isSelected on the matching full-list entry, removes
     * the chip and refreshes the existing chip adapter instead of building a new one.
     */
    override fun selectedDistrictItemClicked(position: Int) {
        for (data in districts) {
            // The lookup has to run before removeAt, because position indexes selectedDistricts.
            if (data == selectedDistricts[position]) {
                data.isSelected = false
                break
            }
        }
        selectedDistricts.removeAt(position)
        Log.e("TAG", selectedDistricts.toString())
        selectedDistrictAdapter.notifyDataSetChanged()
        // Once the last chip is gone, the grid is hidden and the field shows the alert background.
        if (selectedDistricts.size < 1) {
            findViewById<RecyclerView>(R.id.selectedDistrictRecyclerView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.districtLayout).setBackgroundResource(R.drawable.bg_input_box_alert)
        }
    }

    /**
     * Same steps as districtClicked, applied to upozilas.
     */
    override fun upozilaClicked(position: Int, isChecked: Boolean) {
        if (!isChecked) {
            upozilas[position].isSelected = false
            selectedUpozilas.remove(upozilas[position])
        } else {
            upozilas[position].isSelected = true
            selectedUpozilas.add(upozilas[position])
        }
        Log.e("TAG", selectedUpozilas.toString())
        findViewById<RecyclerView>(R.id.selectedUpozillaRecyclerView).visibility = View.VISIBLE
        selectedUpozilaAdapter = SelectedUpozilaAdapter(mContext, selectedUpozilas)
        selectedUpozilaAdapter.setClickListener(this)
        findViewById<RecyclerView>(R.id.selectedUpozillaRecyclerView).adapter = selectedUpozilaAdapter
        findViewById<LinearLayout>(R.id.upozillaLayout).setBackgroundResource(R.drawable.bg_input_box_alert)
        if (selectedUpozilas.size < 1) {
            findViewById<RecyclerView>(R.id.selectedUpozillaRecyclerView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.upozillaLayout).setBackgroundResource(R.drawable.bg_input_box_alert)
        } else {
            findViewById<LinearLayout>(R.id.upozillaLayout).setBackgroundResource(R.drawable.bg_input_box)
        }
    }

    /**
     * Same steps as selectedDistrictItemClicked, applied to upozila chips.
     */
    override fun selectedUpozilaClicked(position: Int) {
        for (data in upozilas) {
            if (data == selectedUpozilas[position]) {
                data.isSelected = false
                break
            }
        }
        selectedUpozilas.removeAt(position)
        Log.e("TAG", selectedUpozilas.toString())
        selectedUpozilaAdapter.notifyDataSetChanged()
        if (selectedUpozilas.size < 1) {
            findViewById<RecyclerView>(R.id.selectedUpozillaRecyclerView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.upozillaLayout).setBackgroundResource(R.drawable.bg_input_box_alert)
        }
    }

    /**
     * Same steps as districtClicked, applied to officers.
     */
    override fun officerClicked(position: Int, isChecked: Boolean) {
        if (!isChecked) {
            officers[position].isSelected = false
            selectedOfficers.remove(officers[position])
        } else {
            officers[position].isSelected = true
            selectedOfficers.add(officers[position])
        }
        Log.e("TAG", selectedOfficers.toString())
        findViewById<RecyclerView>(R.id.selectedOfficerRecyclerView).visibility = View.VISIBLE
        selectedOfficerAdapter = SelectedOfficerAdapter(mContext, selectedOfficers)
        selectedOfficerAdapter.setClickListener(this)
        findViewById<RecyclerView>(R.id.selectedOfficerRecyclerView).adapter = selectedOfficerAdapter
        findViewById<LinearLayout>(R.id.officerLayout).setBackgroundResource(R.drawable.bg_input_box_alert)
        if (selectedOfficers.size < 1) {
            findViewById<RecyclerView>(R.id.selectedOfficerRecyclerView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.officerLayout).setBackgroundResource(R.drawable.bg_input_box_alert)
        } else {
            findViewById<LinearLayout>(R.id.officerLayout).setBackgroundResource(R.drawable.bg_input_box)
        }
    }

    /**
     * Same steps as selectedDistrictItemClicked, applied to officer chips.
     */
    override fun selectedOfficerClicked(position: Int) {
        for (data in officers) {
            if (data == selectedOfficers[position]) {
                data.isSelected = false
                break
            }
        }
        selectedOfficers.removeAt(position)
        Log.e("TAG", selectedOfficers.toString())
        selectedOfficerAdapter.notifyDataSetChanged()
        if (selectedOfficers.size < 1) {
            findViewById<RecyclerView>(R.id.selectedOfficerRecyclerView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.officerLayout).setBackgroundResource(R.drawable.bg_input_box_alert)
        }
    }

    // Hides the soft keyboard when a touch lands outside the focused EditText
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only finger-up and move events are checked, so a tap released outside the field, or a
        // drag that passes outside it, hides the keyboard.
        if (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) {
            val v = currentFocus
            if (v is EditText) {
                // Focused fields whose class lies in android.webkit are passed straight through.
                if (v.javaClass.name.startsWith("android.webkit.")) {
                    return super.dispatchTouchEvent(ev)
                }
                val sourceCoordinates = IntArray(2)
                v.getLocationOnScreen(sourceCoordinates)
                // Converts the screen touch point into the parent coordinates of the field so it
                // can be compared with left, top, right and bottom. For a field at screen x 100
                // with left 20 and right 220, rawX 50 maps to -30, which is outside, and rawX 150
                // maps to 70, which is inside.
                val x = ev.rawX + v.getLeft() - sourceCoordinates[0]
                val y = ev.rawY + v.getTop() - sourceCoordinates[1]
                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // The keyboard is hidden through the window token, and the event is still
                    // dispatched normally afterwards.
                    imm.hideSoftInputFromWindow(window.decorView.applicationWindowToken, 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
