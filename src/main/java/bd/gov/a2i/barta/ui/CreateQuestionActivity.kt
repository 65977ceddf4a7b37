/*
 * Composes a titled message with follow-up questions and sends it to chosen districts, upazilas
 * and officers through ApiService. Targets are picked in a chain. onCreate loads the districts of
 * the stored division. The district dialog's DONE fetches upazilas for the picked districts and
 * opens the upazila dialog, whose DONE fetches officers and opens the officer dialog. Each level
 * keeps a loaded list, a picked list shown as chips, a select-all flag and an ID list, and the
 * adapter callbacks keep these in step. The send button checks the text, rebuilds the officer IDs
 * and calls postBarta, which turns the IDs and the non-blank questions into JSON and closes the
 * screen once the server reports success.
 */
package bd.gov.a2i.barta.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.model.District
import bd.gov.a2i.barta.model.DistrictData
import bd.gov.a2i.barta.model.NewQuestion
import bd.gov.a2i.barta.model.Officer
import bd.gov.a2i.barta.model.OfficerData
import bd.gov.a2i.barta.model.Upozila
import bd.gov.a2i.barta.model.UpozilaData
import bd.gov.a2i.barta.ui.adapters.AddExtraQuestionRVAdapter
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
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.mlsdev.rximagepicker.RxImagePicker
import com.mlsdev.rximagepicker.Sources
import com.orhanobut.hawk.Hawk

import java.util.Date

import kotlinx.android.synthetic.main.activity_create_question.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * The activity is the click listener for all six selection adapters and the question-row adapter,
 * so every selection change arrives in one of the callbacks below and changes the activity's
 * shared lists. The (NewQuestion) -> Unit function type is met by invoke.
 */
class CreateQuestionActivity : AppCompatActivity(), DistrictAdapter.DistrictClickListener, SelectedDistrictAdapter.SelectedDistrictClickListener, UpozilaAdapter.UpozilaClickListener, SelectedUpozilaAdapter.SelectedUpozilaClickListener, OfficerAdapter.OfficerClickListener, SelectedOfficerAdapter.SelectedOfficerClickListener, (NewQuestion) -> Unit, AddExtraQuestionRVAdapter.ItemClickListener {


    /**
     * Sent unchanged with every post as the status and message-type arguments of postQuestion.
     */
    var status = "1"
    var messageType = "NORMAL"
    /**
     * Set in onCreate and used by the adapters, toasts and network callbacks.
     */
    lateinit var mContext : Context
    /**
     * Read from Hawk in onCreate. userID is sent as the sender in postQuestion, and divisionID
     * picks which districts loadDistricts fetches.
     */
    lateinit var userID : String
    lateinit var role : String
    lateinit var divisionID : String
    /**
     * Lists last loaded from the server, each replaced as a whole by its load callback. The click
     * callbacks index into these by adapter position, so each adapter is built over the list that
     * is current here.
     */
    var districts = mutableListOf<DistrictData>()
    var upozilas = mutableListOf<UpozilaData>()
    var officers = mutableListOf<OfficerData>()
    lateinit var districtAdapter : DistrictAdapter
    lateinit var upozilaAdapter : UpozilaAdapter
    lateinit var officerAdapter : OfficerAdapter

    /**
     * Items picked at each level and shown as chips. The entries are the same objects as in the
     * loaded lists, added by reference in the click callbacks, which lets the chip callbacks find
     * and unflag them.
     */
    private var selectedDistricts = mutableListOf<DistrictData>()
    lateinit var selectedDistrictAdapter : SelectedDistrictAdapter
    private var selectedUpozilas = mutableListOf<UpozilaData>()
    lateinit var selectedUpozilaAdapter : SelectedUpozilaAdapter
    private var selectedOfficers = mutableListOf<OfficerData>()
    lateinit var selectedOfficerAdapter : SelectedOfficerAdapter
    /**
     * Picked IDs as strings, parsed back to Int when serialised. districtIDs is filled by
     * loadUpozila, upozilaIDs by loadOfficer and officerIDs by the send button.
     */
    val districtIDs = ArrayList<String>()
    val upozilaIDs = ArrayList<String>()
    val officerIDs = ArrayList<String>()
    /**
     * Rows behind questionRVAdapter. onCreate seeds one blank row and onItemClicked never removes
     * the last one, so addMoreButton can always read the final element.
     */
    private var newQuestions = ArrayList<NewQuestion>()
    lateinit var title : String
    lateinit var description : String
    lateinit var inputDateTime : String
    /**
     * Remember each dialog's select-all checkbox between openings. The DONE handlers read them,
     * and loadOfficer reads upazilaSelectAll to decide which upazila IDs to send.
     */
    var districtSelectAll = false
    var upazilaSelectAll = false
    var officerSelectAll = false
    /**
     * JSON array of the non-blank questions, or an empty string when there are none; postBarta
     * fills it just before the request.
     */
    var questionsList : String? = null

    internal lateinit var questionRVAdapter: AddExtraQuestionRVAdapter
    /**
     * Path of the photo taken in launchCamera; empty until a photo arrives.
     */
    var imagePath = ""
    override fun invoke(newQuestion: NewQuestion) {
    }


    /**
     * Runs before any child view sees the touch. Only on UP or MOVE, while an EditText outside
     * android.webkit has focus, does it test where the touch fell. The event always goes on to
     * super afterwards, so the tap still reaches the view underneath.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        var v = currentFocus
        if (v != null && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) && v is EditText &&
                !v.javaClass.name.startsWith("android.webkit.")) {
            var scrcoords = IntArray(2)
            v.getLocationOnScreen(scrcoords)
            // rawX is in screen space. Subtracting the field's screen origin and adding its left
            // gives the touch in the parent's space, the same space as left, right, top and
            // bottom. Example: a field at screen x 100 with left 20, touched at rawX 50, gives x =
            // 50 + 20 - 100 = -30. That is less than 20, so the keyboard is hidden.
            val x = ev.rawX + v.left - scrcoords[0]
            val y = ev.rawY + v.top - scrcoords[1]

            // Hide the keyboard when touching outside the focused text field
            if (x < v.left || x > v.right || y < v.top || y > v.bottom)
                (this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(this.window.decorView.applicationWindowToken, 0);
        }
        return super.dispatchTouchEvent(ev)

    }

    /**
     * Order matters here: Hawk is built before the three keys are read, and divisionID is read
     * before loadDistricts uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_question)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        Hawk.init(this).build()
        mContext = this
        userID = Hawk.get("uid")
        role = Hawk.get("role")
        divisionID = Hawk.get("divisionID")
        // Chips for picked items are laid out two to a row.
        selectedDistrictRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        selectedUpozillaRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        selectedOfficerRecyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        // Starts the asynchronous district fetch. Until it succeeds, districts is empty and the
        // district tap below does nothing.
        loadDistricts()

        // A fresh adapter over the current district list is built on every open.
        districtLayout.setOnClickListener {
            if(districts.size > 0){
                districtAdapter = DistrictAdapter(mContext, districts, districts)
                districtAdapter.setClickListener(this)
                showMultiSelectDialog("\u099c\u09c7\u09b2\u09be \u09ac\u09be\u099b\u09be\u09df \u0995\u09b0\u09c1\u09a8", districtAdapter)
            }
        }

        // upozilas is only filled by loadUpozila, so this tap opens nothing until a district
        // dialog has been confirmed and its fetch has succeeded.
        upozillaLayout.setOnClickListener {
            if(upozilas.size > 0){
                upozilaAdapter = UpozilaAdapter(mContext, upozilas, upozilas)
                upozilaAdapter.setClickListener(this)
                showMultiSelectUpozilaDialog("\u0989\u09aa\u099c\u09c7\u09b2\u09be \u09ac\u09be\u099b\u09be\u09df \u0995\u09b0\u09c1\u09a8", upozilaAdapter)
            }
        }

        // officers is only filled by loadOfficer, so this needs a confirmed upazila dialog whose
        // fetch returned officers.
        officerLayout.setOnClickListener {
            if(officers.size > 0){
                officerAdapter = OfficerAdapter(mContext, officers, officers)
                officerAdapter.setClickListener(this)
                showMultiSelectDialog("\u0985\u09ab\u09bf\u09b8\u09be\u09b0 \u09ac\u09be\u099b\u09be\u09df \u0995\u09b0\u09c1\u09a8", officerAdapter)
            }
        }

        val recyclerViewLayoutManager = LinearLayoutManager(this)
        questionsRecyclerView.setNestedScrollingEnabled(false)
        questionsRecyclerView.layoutManager = recyclerViewLayoutManager
        newQuestions = arrayListOf()
        newQuestions.add(NewQuestion("", ""))
        questionRVAdapter = AddExtraQuestionRVAdapter(this, newQuestions)
        questionsRecyclerView.adapter = questionRVAdapter
        // Row delete events come back to onItemClicked.
        questionRVAdapter.setClickListener(this)

        // A blank row is appended only when the last row already has text; otherwise a toast is
        // shown and the list is unchanged.
        addMoreButton.setOnClickListener {
            if(newQuestions[newQuestions.size - 1].question!!.isEmpty()){
                Toast.makeText(this, "\u098f\u0995\u099f\u09bf \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09af\u09c1\u0995\u09cd\u09a4 \u0995\u09b0\u09c1\u09a8 ", Toast.LENGTH_SHORT).show()
            }else{
                newQuestions.add(NewQuestion("", ""))
                // Only the new row is announced to the adapter, so the rows above are not rebound.
                questionRVAdapter.notifyItemInserted(newQuestions.size - 1)
                questionsRecyclerView.smoothScrollToPosition(newQuestions.size)
            }
        }

        // The title and description properties set here are read by postBarta, so they are filled
        // in before it is called.
        sendButton.setOnClickListener {
            title = titleEditText.text.toString()
            description = descriptionEditText.text.toString()

            val currentDate = Date()
            // Timestamp taken when the button is pressed, formatted with Config.serverDateFormat
            // and sent as the input date-time.
            inputDateTime = Config.serverDateFormat.format(currentDate)

            // Officer IDs are collected afresh on each press.
            officerIDs.clear()
            // With no officer picked, officerIDs stays empty and serialises to [].
            if(selectedOfficers.size > 0){
                for(item in selectedOfficers){
                    officerIDs.add(item.id!!.toString())
                }
            }
            Timber.e("INPUT : $title ---- $description")


            // Only title and description are required; targets and questions may be empty. Once
            // the text is present the network is checked, and without a connection a dialog is
            // shown and nothing is sent.
            if (title.isEmpty() || description.isEmpty()){
                Toast.makeText(mContext, "Please enter Barta Title and Details!", Toast.LENGTH_LONG).show()

            }else{
                if (Utility.isNetworkAvailable(mContext)){
                    postBarta()
                }else {
                    Utility.showNoInternetDialog(mContext, this, true)
                }
            }
        }

    }

    /**
     * The toolbar up arrow closes the screen; super is still called for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the camera through RxImagePicker. When a photo arrives, Utility turns its URI into a
     * file path and displayImageView shows it.
     */
    fun launchCamera() {
        RxImagePicker.with(mContext).requestImage(Sources.CAMERA).subscribe{
            uri ->
            imagePath = Utility.getRealPathFromURI(mContext, uri)
            Timber.e(imagePath)
            displayImageView.setImageURI(uri)

        }
    }

    /**
     * Sends the whole form as one request. Every list argument is a JSON string: parent IDs and
     * officer IDs as integer arrays, and questions as the serialised NewQuestion list. It relies
     * on title, description and inputDateTime having been set by the send button.
     */
    private fun postBarta() {
        val gson = Gson()
        // With no collected upazila ID the district IDs are sent as parent IDs; otherwise the
        // upazila IDs are sent. Example: no upazila IDs and district IDs ["3"] give "[3]"; upazila
        // IDs ["7", "8"] give "[7,8]".
        val parentIDs = if (upozilaIDs.size < 1){
            // The IDs were stored with toString on the items' ids, so each parses back and the
            // JSON holds numbers rather than strings.
            gson.toJson(districtIDs.map { it.toInt() })
        } else{
            gson.toJson(upozilaIDs.map { it.toInt() })
        }
        val removeList = ArrayList<NewQuestion>()
        // Blank questions are collected first and left out of what is sent; the rows on screen
        // stay as they are, so a failed send can be edited and sent again.
        for (question in newQuestions){
            if (question.question!!.isEmpty()){
                removeList.add(question)
            }
        }
        // List minus list drops every element equal to one in removeList and keeps the rest in
        // order.
        val sentQuestions = newQuestions - removeList

        if (sentQuestions.size > 0){
            questionsList = Gson().toJson(sentQuestions)

        }
        else{
            // When no question has text, an empty string is sent rather than "[]".
            questionsList = ""
        }

        val apiServices = ApiService.create()
        // Officer IDs get the same integer JSON conversion inline. Retrofit delivers these
        // callbacks on the Android main thread, so they can touch views.
        apiServices.postQuestion(userID, title, description, messageType, questionsList!!, status, inputDateTime, parentIDs, Gson().toJson(officerIDs.map { it.toInt() })) .enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                Timber.e("RESPONSE" + response.raw().toString())
                // Success needs both HTTP 200 and success true in the body. Any other outcome
                // shows a snackbar and leaves the screen open with its inputs.
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {
                        Utility.showLongToast(mContext, "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b8\u09ab\u09b2 \u09b9\u09df\u09c7\u099b\u09c7!!!")
                        finish()

                    } else {
                        Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                    }
                } else {
                    Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
                }
            }
        })

    }

    /**
     * Fetches the districts of divisionID, called once from onCreate. On success it replaces
     * districts and prebuilds districtAdapter; the district tap in onCreate still builds its own
     * adapter on every open.
     */
    private fun loadDistricts() {
        val apiServices = ApiService.create()
        apiServices.getDistricts(divisionID).enqueue(object : Callback<District> {
            override fun onFailure(call: Call<District>, t: Throwable) {
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Something went wrong in server!!!", Snackbar.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<District>, response: Response<District>) {
                Timber.e("RESPONSE" + response.raw().toString())
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {

                        // The reference is replaced rather than refilled, and the adapter is
                        // rebuilt right after so it indexes the same list that districtClicked
                        // uses.
                        districts = response.body()!!.data as MutableList<DistrictData>

                         districtAdapter = DistrictAdapter(mContext, districts, districts)
                         districtAdapter.setClickListener(this@CreateQuestionActivity)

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
     * Uses the same searchable-list layout as the other two dialogs, and overloads the officer
     * version by adapter type. Only the checkbox state belongs to this level alone.
     */
    private fun showMultiSelectDialog(title: String, adapter: DistrictAdapter) {
        val alertDialog = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.my_searchable_list_dialog, null)
        alertDialog.setView(dialogView)
        alertDialog.setTitle(title)

        val selectAllCheckBox = dialogView.findViewById<AppCompatCheckBox>(R.id.selectAllCheckBox)
        // The label is a fixed string with the adapter's item count appended in brackets; 12
        // districts give "... (12)".
        selectAllCheckBox.text = "\u09b8\u09ac\u0997\u09c1\u09b2\u09cb \u09b8\u09bf\u09b2\u09c7\u0995\u09cd\u099f \u0995\u09b0\u09c1\u09a8 (" + adapter.getItemCount() + ")"

        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter

        // Restores the checkbox from the last opening. Ticking it only flips districtSelectAll;
        // the picks change on DONE.
        selectAllCheckBox.isChecked = districtSelectAll
        selectAllCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            districtSelectAll = isChecked
        }

        // Picking districts voids everything below them, so the chosen upazilas, their IDs and the
        // chosen officers are dropped first. Select-all then replaces the picks with every loaded
        // district; otherwise the picks made through districtClicked stand. loadUpozila runs in
        // both cases. Closing the dialog any other way skips all of this, and no fetch happens.
        alertDialog.setPositiveButton("DONE", { dialog, which ->
            dialog.dismiss()
            selectedUpozilas.clear()
            upozilaIDs.clear()
            selectedOfficers.clear()
            if (districtSelectAll) {
                selectedDistricts.clear()
                selectedDistricts.addAll(districts)

                // IF SELECT ALL CHECK BOX CHECKED
                selectedDistrictRecyclerView.visibility = View.VISIBLE
                selectedDistrictAdapter = SelectedDistrictAdapter(mContext, selectedDistricts)
                selectedDistrictAdapter.setClickListener(this)
                selectedDistrictRecyclerView.adapter = selectedDistrictAdapter

                // The normal background is used here because the alert background marks an empty
                // pick.
                districtLayout.setBackgroundResource(R.drawable.bg_input_box)
            }

            loadUpozila()

        })

        alertDialog.show()
    }

    /**
     * The same flow one level down. DONE applies select-all to the upazila picks and then calls
     * loadOfficer, which fetches officers and opens the officer dialog. Unlike the district
     * dialog, it does not clear the officer picks first.
     */
    private fun showMultiSelectUpozilaDialog(title: String, adapter: UpozilaAdapter) {
        val alertDialog = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.my_searchable_list_dialog, null)
        alertDialog.setView(dialogView)
        alertDialog.setTitle(title)

        val selectAllCheckBox = dialogView.findViewById<AppCompatCheckBox>(R.id.selectAllCheckBox)
        selectAllCheckBox.text = "\u09b8\u09ac\u0997\u09c1\u09b2\u09cb \u09b8\u09bf\u09b2\u09c7\u0995\u09cd\u099f \u0995\u09b0\u09c1\u09a8 (" + adapter.getItemCount() + ")"

        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter

        // The checkbox opens as the flag was left and only sets it; the selection itself changes
        // when DONE is pressed.
        selectAllCheckBox.isChecked = upazilaSelectAll
        selectAllCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                upazilaSelectAll = true
            } else {
                upazilaSelectAll = false
            }
        }

        alertDialog.setPositiveButton("DONE", { dialog, which ->
            dialog.dismiss()

            if (upazilaSelectAll) {
                selectedUpozilas.clear()
                selectedUpozilas.addAll(upozilas)

                // IF SELECT ALL CHECK BOX CHECKED
                selectedUpozillaRecyclerView.visibility = View.VISIBLE
                selectedUpozilaAdapter = SelectedUpozilaAdapter(mContext, selectedUpozilas)
                selectedUpozilaAdapter.setClickListener(this)
                selectedUpozillaRecyclerView.adapter = selectedUpozilaAdapter

                upozillaLayout.setBackgroundResource(R.drawable.bg_input_box)
            }

            loadOfficer()

        })

        alertDialog.show()
    }

    /**
     * Last step of the chain. DONE only applies select-all to the officer picks and fetches
     * nothing; the chosen officers are read when send is pressed.
     */
    private fun showMultiSelectDialog(title: String, adapter: OfficerAdapter) {
        val alertDialog = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.my_searchable_list_dialog, null)
        alertDialog.setView(dialogView)
        alertDialog.setTitle(title)

        val selectAllCheckBox = dialogView.findViewById<AppCompatCheckBox>(R.id.selectAllCheckBox)
        selectAllCheckBox.text = "\u09b8\u09ac\u0997\u09c1\u09b2\u09cb \u09b8\u09bf\u09b2\u09c7\u0995\u09cd\u099f \u0995\u09b0\u09c1\u09a8 (" + adapter.getItemCount() + ")"

        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(mContext)
        recyclerView.adapter = adapter

        selectAllCheckBox.isChecked = officerSelectAll
        selectAllCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                officerSelectAll = true

            } else {
                officerSelectAll = false
            }
        }

        alertDialog.setPositiveButton("DONE", { dialog, which ->
            dialog.dismiss()
            if (officerSelectAll) {
                selectedOfficers.clear()
                selectedOfficers.addAll(officers)

                // IF SELECT ALL CHECK BOX CHECKED
                selectedOfficerRecyclerView.visibility = View.VISIBLE
                selectedOfficerAdapter = SelectedOfficerAdapter(mContext, selectedOfficers)
                selectedOfficerAdapter.setClickListener(this)
                selectedOfficerRecyclerView.adapter = selectedOfficerAdapter

                officerLayout.setBackgroundResource(R.drawable.bg_input_box)
            }

        })

        alertDialog.show()
    }

    /**
     * Called from the upazila dialog's DONE. It builds upozilaIDs, which postBarta also sends as
     * the parent IDs, then fetches officers for them. The request goes out even when the ID list
     * is empty.
     */
    private fun loadOfficer() {
        val apiServices = ApiService.create()


        // With select-all every loaded upazila is sent, even ones not shown as chips; otherwise
        // only the checked ones. The list is refilled on each call.
        upozilaIDs.clear()
        if (upazilaSelectAll){
            for (item in upozilas){
                upozilaIDs.add(item.id!!.toString())
            }
        }else{
            for (item in selectedUpozilas){
                upozilaIDs.add(item.id!!.toString())

            }
        }

        apiServices.getOfficers(upozilaIDs).enqueue(object : Callback<Officer> {
            override fun onFailure(call: Call<Officer>, t: Throwable) {
                Timber.e("onFailure ---> $t")
                Snackbar.make(window.decorView, "Network error!!!", Snackbar.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<Officer>, response: Response<Officer>) {
                Timber.e("RESPONSE" + response.raw().toString())
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {
                        // A null officerData with success true counts as no officers, and only a
                        // toast is shown. Otherwise the officer dialog opens at once over the new
                        // list.
                        if (response.body()!!.officerData != null) {
                            officers = response.body()!!.officerData as MutableList<OfficerData>

                            officerAdapter = OfficerAdapter(mContext, officers, officers)
                            officerAdapter.setClickListener(this@CreateQuestionActivity)
                            showMultiSelectDialog("\u0985\u09ab\u09bf\u09b8\u09be\u09b0 \u09ac\u09be\u099b\u09be\u09df \u0995\u09b0\u09c1\u09a8", officerAdapter)
                        } else {
                            Utility.showShortToast(mContext, "\u0995\u09cb\u09a8\u09cb \u0985\u09ab\u09bf\u09b8\u09be\u09b0 \u09a8\u09be\u0987!!!")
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
     * Called from the district dialog's DONE. It fetches upazilas for the picked districts and, on
     * success, replaces upozilas and opens the upazila dialog at once.
     */
    private fun loadUpozila() {
        val apiServices = ApiService.create()

        // districtIDs is refilled here, and also feeds the parent IDs in postBarta.
        districtIDs.clear()
        for (item in selectedDistricts){
            districtIDs.add(item.id!!.toString())
        }

        apiServices.getUpazilas(districtIDs).enqueue(object : Callback<Upozila> {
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
                        upozilaAdapter.setClickListener(this@CreateQuestionActivity)
                        showMultiSelectUpozilaDialog("\u0989\u09aa\u099c\u09c7\u09b2\u09be \u09ac\u09be\u099b\u09be\u09df \u0995\u09b0\u09c1\u09a8",upozilaAdapter)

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
     * Called by DistrictAdapter as rows are ticked in the open dialog. It keeps the loaded item's
     * isSelected flag and selectedDistricts in step, then rebuilds the chip strip.
     */
    override fun districtClicked(position: Int, isChecked: Boolean) {
        if (!isChecked){
            districts[position].isSelected = false
            // The loop breaks right after remove, because continuing to iterate a list it has just
            // changed would throw ConcurrentModificationException. Only the first equal entry is
            // removed.
            for (item in selectedDistricts){
                if (item == districts[position]){
                    selectedDistricts.remove(item)
                    break
                }
            }

        }else{
            districts[position].isSelected = true
            // Ticking appends, so chip order follows the order of the ticks.
            selectedDistricts.add(districts[position])
        }
        Log.e("TAG", selectedDistricts.toString())
        selectedDistrictRecyclerView.visibility = View.VISIBLE
        // A new chip adapter is made on every change instead of notifying the old one.
        selectedDistrictAdapter = SelectedDistrictAdapter(mContext, selectedDistricts)
        selectedDistrictAdapter.setClickListener(this)
        selectedDistrictRecyclerView.adapter = selectedDistrictAdapter

        districtLayout.setBackgroundResource(R.drawable.bg_input_box_alert)

        // An empty pick hides the chips and keeps the alert background; any pick gets the normal
        // background.
        if (selectedDistricts.size < 1){
            selectedDistrictRecyclerView.visibility = View.GONE
            districtLayout.setBackgroundResource(R.drawable.bg_input_box_alert)
        }else{
            districtLayout.setBackgroundResource(R.drawable.bg_input_box)

        }
    }

    /**
     * Chip removal. It clears isSelected on the matching loaded district, then removes the chip at
     * position and refreshes the strip.
     */
    override fun selectedDistrictItemClicked(position: Int) {
        for (item in districts){
            if (item == selectedDistricts[position]){
                item.isSelected = false
                break
            }
        }
        selectedDistricts.removeAt(position)
        Log.e("TAG", selectedDistricts.toString())
        selectedDistrictAdapter.notifyDataSetChanged()

        // After the last chip goes, the strip is hidden and the field gets the alert background
        // again.
        if (selectedDistricts.size < 1){
            selectedDistrictRecyclerView.visibility = View.GONE
            districtLayout.setBackgroundResource(R.drawable.bg_input_box_alert)
        }
    }



    /**
     * The same bookkeeping as districtClicked, for upazilas. Unless select-all is set, loadOfficer
     * reads the resulting selectedUpozilas.
     */
    override fun upozilaClicked(position: Int, isChecked: Boolean) {
        if (!isChecked){
            upozilas[position].isSelected = false
            for (item in selectedUpozilas){
                if (item == upozilas[position]){
                    selectedUpozilas.remove(item)
                    break
                }
            }

        }else{
            upozilas[position].isSelected = true
            selectedUpozilas.add(upozilas[position])
        }
        Log.e("TAG", selectedUpozilas.toString())
        selectedUpozillaRecyclerView.visibility = View.VISIBLE
        selectedUpozilaAdapter = SelectedUpozilaAdapter(mContext, selectedUpozilas)
        selectedUpozilaAdapter.setClickListener(this)
        selectedUpozillaRecyclerView.adapter = selectedUpozilaAdapter

        upozillaLayout.setBackgroundResource(R.drawable.bg_input_box_alert)

        if (selectedUpozilas.size < 1){
            selectedUpozillaRecyclerView.visibility = View.GONE
            upozillaLayout.setBackgroundResource(R.drawable.bg_input_box_alert)
        }else{
            upozillaLayout.setBackgroundResource(R.drawable.bg_input_box)
        }
    }

    /**
     * Chip removal for upazilas, in the same steps as the district version.
     */
    override fun selectedUpozilaClicked(position: Int) {
        for (item in upozilas){
            if (item == selectedUpozilas[position]){
                item.isSelected = false
                break
            }
        }
        selectedUpozilas.removeAt(position)
        Log.e("TAG", selectedUpozilas.toString())
        selectedUpozilaAdapter.notifyDataSetChanged()

        if (selectedUpozilas.size < 1){
            selectedUpozillaRecyclerView.visibility = View.GONE
            upozillaLayout.setBackgroundResource(R.drawable.bg_input_box_alert)
        }
    }

    /**
     * The same bookkeeping for officers. selectedOfficers becomes officerIDs when send is pressed.
     */
    override fun officerClicked(position: Int, isChecked: Boolean) {
        if (!isChecked){
            officers[position].isSelected = false
            for (item in selectedOfficers){
                if (item == officers[position]){
                    selectedOfficers.remove(item)
                    break
                }
            }

        }else{
            officers[position].isSelected = true
            selectedOfficers.add(officers[position])
        }
        Log.e("TAG", selectedOfficers.toString())
        selectedOfficerRecyclerView.visibility = View.VISIBLE
        selectedOfficerAdapter = SelectedOfficerAdapter(mContext, selectedOfficers)
        selectedOfficerAdapter.setClickListener(this)
        selectedOfficerRecyclerView.adapter = selectedOfficerAdapter

        officerLayout.setBackgroundResource(R.drawable.bg_input_box_alert)

        if (selectedOfficers.size < 1){
            selectedOfficerRecyclerView.visibility = View.GONE
            officerLayout.setBackgroundResource(R.drawable.bg_input_box_alert)
        }else{
            officerLayout.setBackgroundResource(R.drawable.bg_input_box)
        }
    }

    /**
     * Chip removal for officers, in the same steps as the district version.
     */
    override fun selectedOfficerClicked(position: Int) {
        for (item in officers){
            if (item == selectedOfficers[position]){
                item.isSelected = false
                break
            }
        }
        selectedOfficers.removeAt(position)
        Log.e("TAG", selectedOfficers.toString())
        selectedOfficerAdapter.notifyDataSetChanged()

        if (selectedOfficers.size < 1){
            selectedOfficerRecyclerView.visibility = View.GONE
            officerLayout.setBackgroundResource(R.drawable.bg_input_box_alert)
        }
    }


    /**
     * Delete request from a question row. The size check keeps at least one row, and the
     * whole-list refresh rebinds the rows after the removed one to their new positions. type is
     * not read.
     */
    override fun onItemClicked(position: Int, type: Int) {
        if (newQuestions.size > 1) {
            newQuestions.removeAt(position)
            questionRVAdapter.notifyDataSetChanged()
        }
    }
}
