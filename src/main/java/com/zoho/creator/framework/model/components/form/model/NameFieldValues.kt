/*
 * Parcelable holder of a NAME value's four parts, flattened to strings in constructor order.
 */
package com.zoho.creator.framework.model.components.form.model

import android.os.Parcel
import android.os.Parcelable

/** The four parts of a NAME field's value, carried between forms. */
class NameFieldValues(val firstName: String, val lastName: String, val prefix: String, val suffix: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Order is first name, last name, prefix, suffix, unlike ZCField's prefix-first order;
        // createFromParcel reads in this same order.
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(prefix)
        parcel.writeString(suffix)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<NameFieldValues> {
        /**
         * Nulls read back as "".
         */
        override fun createFromParcel(parcel: Parcel): NameFieldValues =
            NameFieldValues(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "")

        override fun newArray(size: Int): Array<NameFieldValues?> = arrayOfNulls(size)
    }
}
