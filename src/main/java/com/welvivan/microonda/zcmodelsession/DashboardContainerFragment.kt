/*
 * Gives dashboard fragments typed access to their host: both properties cast the current activity
 * on each read and yield null while the fragment is detached or when the host lacks that type.
 */
package com.welvivan.microonda.zcmodelsession

import android.view.View
import androidx.fragment.app.Fragment

/** Base of the fragments shown inside a dashboard screen. */
abstract class DashboardContainerFragment : Fragment() {

    abstract fun getFragmentView(): View?

    /** Loads the fragment's content again (after a sign-in or a change of application). */
    abstract fun reloadComponent()

    /** The hosting screen, when it shows the fragment's title. */
    val fragmentContainer: DashboardFragmentContainer?
        get() = activity as? DashboardFragmentContainer

    /** The application the hosting screen works in; null outside an application. */
    val zCApplication: ZCApplication?
        get() = (activity as? DashboardContainerActivity)?.zcApplication
}
