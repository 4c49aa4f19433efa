/*
 * Wraps any overlay as a media clip of type OVERLAY and parcels it together with the overlay's
 * concrete class name.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

class OverlayMediaClip(val overlay: Overlay) :
    MediaClip(MediaType.OVERLAY) {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OverlayMediaClip> = Creator()
    }

    class Creator : Parcelable.Creator<OverlayMediaClip> {
        override fun createFromParcel(parcel: Parcel): OverlayMediaClip {
            // readParcelable uses the stored class name and this class loader to find the matching
            // Overlay subclass's CREATOR. A null entry fails the assertion.
            return OverlayMediaClip(parcel.readParcelable(OverlayMediaClip::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<OverlayMediaClip?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(overlay, flags)
    }
}
