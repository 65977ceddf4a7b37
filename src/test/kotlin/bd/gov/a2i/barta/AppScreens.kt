package bd.gov.a2i.barta

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.model.NewQuestion
import bd.gov.a2i.barta.ui.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import bd.gov.a2i.barta.utils.Config
import com.google.gson.Gson
import com.velrinex.fpm.utils.ApiService
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.provider.FirebaseInitProvider
import com.karumi.dexter.Dexter
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer
import java.time.Duration

/**
 * Shared by the screen tests: the stub server in-process on a free port with Config pointed at it,
 * Firebase started as the system does, and the library statics reset after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppScreens {
    lateinit var server: StubServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer()
        Config.BASE_URL_LOGIN = server.start()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Hawk.init(app).build()
    }

    @After
    fun resetStatics() {
        server.stop()
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.getApps(app).toList().forEach { it.delete() }
        FirebaseMessaging::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
    }

    /** Hawk as LoginActivity leaves it after the given seeded user logged in. */
    fun loginAs(phone: String) {
        val user = server.users.first { it.phone == phone }
        Hawk.put("number", user.phone)
        Hawk.put("password", user.password)
        Hawk.put("isLoggedIn", true)
        Hawk.put("isFCMTokenSaved", false)
        Hawk.put("uid", user.id.toString())
        Hawk.put("username", user.name)
        Hawk.put("role", user.role)
        Hawk.put("address", user.address)
        Hawk.put("email", user.email)
        Hawk.put("designation", user.designation)
        Hawk.put("divisionID", user.divisionId)
        Hawk.put("districtID", user.districtId)
        Hawk.put("upazillaID", user.upazillaId)
    }

    private fun part(value: String) = RequestBody.create(MediaType.parse("text/plain"), value)

    /** The manager sends a barta (with a picture, if given) to these officers, as the app would. */
    fun sendBarta(title: String, officers: List<Long>, picture: ByteArray? = null) {
        val image = picture?.let { MultipartBody.Part.createFormData("picture_message", "p.jpeg", RequestBody.create(MediaType.parse("image/*"), it)) }
        ApiService.create().postBarta(part("1"), part(title), part("About $title"), part("1"), part("2026-12-01 10:00:00"), part(""),
            part("NORMAL"), part("[]"), part(officers.toString()), image, null).execute()
    }

    /** The manager sends a questionnaire with these questions to these officers. */
    fun sendQuery(title: String, questions: List<String>, officers: List<Long>) {
        ApiService.create().postQuestion("1", title, "About $title", "NORMAL", Gson().toJson(questions.map { NewQuestion(it, "") }),
            "1", "2026-12-01 10:00:00", "[]", officers.toString()).execute()
    }

    /** MainActivity as it opens after a login of this user. */
    fun open(phone: String): MainActivity {
        loginAs(phone)
        Hawk.put("isFCMTokenSaved", true)
        return start(MainActivity::class.java).also { settle(it.window.decorView) }
    }

    /** Shows a tab and waits for its first load, as a user would before moving on. */
    fun MainActivity.tab(item: Int): Fragment {
        findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = item
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentById(R.id.container)!!.also { settle(it.requireView()) }
    }

    /** Waits until no progress bar shows under the view: the screen's requests have answered. */
    fun settle(view: View) = idleUntil { !busy(view) }

    private fun busy(view: View): Boolean = view.visibility == View.VISIBLE &&
        (view is ProgressBar || view is ViewGroup && (0 until view.childCount).any { busy(view.getChildAt(it)) })

    /** The texts of each row of the fragment's list, once the list has loaded. */
    fun Fragment.rows(list: Int): List<List<String>> {
        val recycler = requireView().findViewById<RecyclerView>(list)!!
        idleUntil { recycler.adapter != null }
        return (0 until recycler.adapter!!.itemCount).map { texts(recycler.findViewHolderForAdapterPosition(it)!!.itemView) }
    }

    fun Fragment.tap(list: Int, position: Int) =
        requireView().findViewById<RecyclerView>(list)!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    /** Types the title and details on a create screen and presses send. */
    fun Activity.send(title: String, details: String) {
        findViewById<TextView>(R.id.titleEditText)!!.text = title
        findViewById<TextView>(R.id.descriptionEditText)!!.text = details
        findViewById<View>(R.id.sendButton)!!.performClick()
    }

    /**
     * On a create screen with districts loaded: picks Salma Begum of Gazipur's two upazilas, sends
     * without a title, drops her chip, unpicks Sreepur and sends again; Karim Uddin is left.
     */
    fun Activity.repickAfterAFailedSend() {
        findViewById<View>(R.id.districtLayout)!!.performClick()
        val officers = choose(choose(choose(null, "Gazipur"), "Kaliakair", "Sreepur"), "Salma Begum")
        send("", "No title yet")
        val chips = findViewById<RecyclerView>(R.id.selectedOfficerRecyclerView)!!
        idleUntil { chips.findViewHolderForAdapterPosition(0) != null }
        chips.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.deleteImageView)!!.performClick()
        findViewById<View>(R.id.upozillaLayout)!!.performClick()
        choose(choose(officers, "Sreepur"))
        send("Kaliakair only", "Picked again")
    }

    /**
     * Waits for the next pick dialog after `previous`, ticks these names (or its select-all box)
     * and presses DONE.
     */
    fun choose(previous: Dialog?, vararg names: String, all: Boolean = false): Dialog {
        idleUntil { ShadowDialog.getLatestDialog().let { it != null && it !== previous && it.isShowing } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (all) dialog.findViewById<CheckBox>(R.id.selectAllCheckBox)!!.performClick()
        names.forEach { find(dialog.window!!.decorView, it, CheckBox::class.java)!!.performClick() }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog
    }

    /** Runs the main looper until done() holds, as callbacks from other threads arrive. */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out waiting", done())
    }

    fun <T : Activity> start(activity: Class<T>): T = Robolectric.buildActivity(activity).setup().get()

    fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /** Starts the activity that this one asked for, as the system would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The first view of that type under root that shows exactly that text. */
    fun <T : View> find(root: View, text: String, type: Class<T>): T? {
        if (type.isInstance(root) && (root as? TextView)?.text?.toString() == text) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text, type)?.let { return it }
        return null
    }

    companion object {
        const val MANAGER = "01700000001"
        const val OFFICER = "01700000002"

        /** Every text (or hint, while empty) shown under a view, depth first. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
