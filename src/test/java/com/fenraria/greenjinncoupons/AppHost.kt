package com.fenraria.greenjinncoupons

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenraria.common.layouts.GJCouponsGridLayout
import com.fenraria.greenjinncoupons.activities.main.GJMainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendStandIn
import java.time.Duration

/**
 * The host's part of an app start, as Android does it and Robolectric doesn't: the backend stand-in is up and
 * `backend.url` points at it; the manifest's providers run, in Android's order, in the main process; then the
 * launcher activity starts. Robolectric has already created GJApplication.
 */
object AppHost {
    val backend: BackendStandIn get() = BackendStandIn.shared

    /**
     * The Application the app's process started with. Robolectric makes a new Application for every test method, but
     * a JVM is one process here: the statics (the app's singletons, prepared with this context, and the libraries')
     * live on. Read the app's files and preferences through this context.
     */
    lateinit var processContext: Context
        private set

    /**
     * A preferences file as the app's process keeps it, read from the file: the app holds the SharedPreferences of
     * its start, while Robolectric hands each test method new ones, so they are read again (MODE_MULTI_PROCESS).
     */
    @Suppress("DEPRECATION")
    fun preferences(name: String): SharedPreferences = processContext.getSharedPreferences(name, Context.MODE_MULTI_PROCESS)

    /**
     * Runs the manifest's providers, as Android does when the process starts. A later start in the same JVM (the next
     * test method of a class) finds the process running, as Android relaunches an activity in a live process: the
     * providers ran already and the app keeps its user, data and settings.
     */
    fun startProcess() {
        backend
        val app = RuntimeEnvironment.getApplication()
        ShadowApplication.setProcessName(app.applicationInfo.processName)
        if (::processContext.isInitialized) return
        processContext = app
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers
            .sortedByDescending { it.initOrder }
            .forEach { @Suppress("UNCHECKED_CAST") Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
    }

    private var launched: ActivityController<GJMainActivity>? = null

    /** Starts the launcher activity; one an earlier test method left open is closed first, as the user leaves it. */
    fun launch(intent: Intent? = null): ActivityController<GJMainActivity> {
        startProcess()
        launched?.let { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        return Robolectric.buildActivity(GJMainActivity::class.java, intent).setup().also { launched = it }
    }

    /** Launches the app and waits until the home screen shows the selected shop's coupons. */
    fun launchHome(intent: Intent? = null): GJMainActivity {
        val main = launch(intent).get()
        val grid = main.findViewById<GJCouponsGridLayout>(R.id.gj_layout_coupons_grid)
        // The grid holds the selected shop's coupons and shows its first row (on a small screen, maybe a header only).
        waitFor("the home screen's coupons") {
            grid.coupons?.isNotEmpty() == true && grid.findViewById<RecyclerView>(R.id.recycler_view).childCount > 0 && grid.isShown
        }
        return main
    }

    /** Runs the main looper (and lets the app's background threads work) until [done] holds. */
    fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The next screen [from] starts that is a [screen], once it is started. */
    fun <T : Activity> started(from: Activity, screen: Class<T>, seconds: Long = 20): Intent {
        var intent: Intent? = null
        waitFor("${screen.simpleName} to start", seconds) {
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
            intent != null
        }
        return intent!!
    }

    /** The item of a list, or the list's own child, that shows [text], scrolled into view. */
    fun itemWithText(parent: View, text: String): View {
        val list = parent as? RecyclerView ?: parent.findViewById(R.id.recycler_view)
        for (position in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(position)
            waitFor("the list's layout", 5) { !list.isLayoutRequested }
            val item = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
            if (item != null) return item
        }
        error("No item shows \"$text\"")
    }

    /** The last dialog shown that still shows [text]. */
    fun shownDialog(text: String): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window?.decorView?.let { view -> text in texts(view) } == true }

    /** Waits for a dialog that shows [text] and returns it. */
    fun waitForDialog(text: String): Dialog {
        waitFor("a dialog with \"$text\"") { shownDialog(text) != null }
        return shownDialog(text)!!
    }

    /** Taps a button of an alert dialog (the framework's or AppCompat's): DialogInterface.BUTTON_POSITIVE etc. */
    fun press(dialog: Dialog, which: Int) {
        ((dialog as? androidx.appcompat.app.AlertDialog)?.getButton(which) ?: (dialog as android.app.AlertDialog).getButton(which)).performClick()
    }

    /** The texts a view shows, depth first, from its visible TextViews. */
    fun texts(view: View?): List<String> = when {
        view == null || !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
