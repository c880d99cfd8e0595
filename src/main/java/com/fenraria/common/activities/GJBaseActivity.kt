/*
 * Base activity that inflates an optional layout, wires up a toolbar with an Up button and treats
 * Back as fragment back-stack navigation. It also shows and hides a single tagged progress dialog
 * and owns a main-thread coroutine scope that is cancelled in onDestroy.
 */
package com.fenraria.common.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import com.google.android.gms.common.wrappers.InstantApps
import com.fenraria.common.R
import com.fenraria.common.components.dialogFragments.ProgressDialogFragment
import com.fenraria.common.models.common.maps.GJMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class GJBaseActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener {

    fun isInstantApp() = InstantApps.isInstantApp(this)

    /**
     * Lazy, so if nothing launches on it before onDestroy, the cancel call creates the scope just
     * to cancel it.
     */
    val mainScope: CoroutineScope by lazy { MainScope() }
    companion object {
        const val kProgress = "progress"
        const val maxActivityCode = 9999
        val activityCodesRange = 0..maxActivityCode
        /**
         * Picked once per process from 0..9999 and shared by every activity and the
         * startWithFinishOnSuccessRequestCode helper.
         */
        val finishOnSuccessRequestCode: Int by lazy {
            activityCodesRange.random()
        }
    }

    protected var toolbar: Toolbar? = null
        private set
    private var toolbarTitleTextView: TextView? = null
    protected open val layoutId: Int?
        get() = R.layout.activity_base

    protected open val extrasMap get() = GJMap(intent.extras)


    val progressDialogFragment
        get() = supportFragmentManager.findFragmentByTag(kProgress) as? ProgressDialogFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Subclasses returning null skip setContentView, so the toolbar lookups below find nothing
        // and the support action bar is set to null.
        layoutId?.also {
            setContentView(it)
        }

        toolbar = findViewById(R.id.toolbar)
        toolbarTitleTextView = findViewById(R.id.toolbar_title)
        supportFragmentManager.addOnBackStackChangedListener(this)

        initToolbar()

    }


    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    fun hideToolbar() {
        toolbar?.visibility = View.GONE
    }

    fun overridePendingTransitionWithDefault() {
        overridePendingTransition(0, 0)
    }

    @JvmOverloads
    protected fun setToolbarTitle(title: String, @ColorInt color: Int? = null) {
        toolbarTitleTextView?.text = title
        // The built-in title is blanked so only the custom title view shows text.
        supportActionBar?.title = ""
        if (color != null) toolbarTitleTextView?.setTextColor(color)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    open fun render() {}

    override fun onDestroy() {
        super.onDestroy()
        mainScope.cancel()
    }

    override fun onBackStackChanged() {

    }

    override fun onBackPressed() {
        backToPreviousFragment()
    }

    /**
     * With 0 or 1 back-stack entries it finishes the activity and returns true, so the last
     * fragment is never popped. With 2 or more it pops immediately and returns the result of
     * popBackStackImmediate.
     */
    fun backToPreviousFragment() =
        supportFragmentManager.backStackEntryCount.takeUnless { backStackEntries ->
            backStackEntries > 1
        }?.run {
            finish()
            true
        } ?: supportFragmentManager.popBackStackImmediate()


    open fun showProgressIndicator() {
        // Any existing dialog with the same tag is dismissed first, so at most one is looked up
        // and dismissed later.
        hideProgressIndicator()
        val progressDialogFragment = ProgressDialogFragment()
        if (progressDialogFragment.isStateSaved) return
        progressDialogFragment.apply {
            arguments = ProgressDialogFragment.arguments(false)
            // Exceptions from showNow are swallowed, so a failed show leaves no dialog.
            runCatching {
                showNow(supportFragmentManager, kProgress)
            }
        }
    }

    open fun hideProgressIndicator() {
        progressDialogFragment?.dismissAllowingStateLoss()
    }

    fun withProgressIndicatorOnMainScope(function: suspend () -> Unit) {
        mainScope.launch {
            showProgressIndicator()
            try {
                function()
            } finally {
                hideProgressIndicator()
            }
        }
    }

    open fun showCartActivity() {

    }


    open fun reloadData() {}

}
