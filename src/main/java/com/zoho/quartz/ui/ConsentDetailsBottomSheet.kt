/*
 * A bottom sheet dialog whose content comes wholly from the inflated consent layout. It keeps no
 * state, so getInstance just returns a new one.
 */
package com.zoho.quartz.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.quartz.R

/** Tells the user what a screen recording captures and where it is sent. */
class ConsentDetailsBottomSheet : BottomSheetDialogFragment() {

    /**
     * Inflated without attaching, because the dialog adds the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qz_consent_details_bottom_sheet_layout, container, false)

    companion object {
        fun getInstance() = ConsentDetailsBottomSheet()
    }
}
