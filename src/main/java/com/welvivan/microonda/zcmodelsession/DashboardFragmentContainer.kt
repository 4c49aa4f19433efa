/*
 * Fragments reach this through DashboardContainerFragment.fragmentContainer to set the host's
 * title.
 */
package com.welvivan.microonda.zcmodelsession

/** A screen that hosts dashboard fragments and shows the title they set. */
interface DashboardFragmentContainer {
    fun setTitleText(title: String)
}
