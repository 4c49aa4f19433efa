/*
 * Parcelable model of a chosen AR model, flattened to three strings.
 */
package com.zoho.creator.framework.model.ar

import android.os.Parcel
import android.os.Parcelable

/** A 3D model chosen in an AR field: its id, name and where its file is fetched from. */
class ARModel(val modelId: String, val modelName: String, val modelUrl: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Write order must match the read order in createFromParcel: id, name, then URL.
        parcel.writeString(modelId)
        parcel.writeString(modelName)
        parcel.writeString(modelUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ARModel> {
        /**
         * A null string read back becomes "", since the properties are non-null.
         */
        override fun createFromParcel(parcel: Parcel): ARModel =
            ARModel(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "")

        override fun newArray(size: Int): Array<ARModel?> = arrayOfNulls(size)
    }
}
