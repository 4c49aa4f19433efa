/*
 * Parcelable holder of an address value's eight strings, written and read by position in
 * constructor order.
 */
package com.zoho.creator.framework.model.components.form.model

import android.os.Parcel
import android.os.Parcelable

/** The parts of an ADDRESS field's value (with its coordinates), carried between forms. */
class AddressFieldValues(
    val addressLine1: String,
    val addressLine2: String,
    val districtCity: String,
    val stateProvince: String,
    val postalCode: String,
    val country: String,
    val latitude: String,
    val longitude: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The list order is the parcel layout; createFromParcel reads indexes 0 to 7 in the same
        // order, so a new part means changing the list, the Array size and the constructor call
        // together.
        listOf(addressLine1, addressLine2, districtCity, stateProvince, postalCode, country, latitude, longitude)
            .forEach { parcel.writeString(it) }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AddressFieldValues> {
        override fun createFromParcel(parcel: Parcel): AddressFieldValues {
            // Each null read back becomes "", since the properties are non-null.
            val parts = Array(8) { parcel.readString() ?: "" }
            return AddressFieldValues(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6], parts[7])
        }

        override fun newArray(size: Int): Array<AddressFieldValues?> = arrayOfNulls(size)
    }
}
