/*
 * Carries a lookup result map and a query string across a Parcel. writeToParcel writes the map
 * size, then for each entry its key, a type tag and the value, and finally the query string. The
 * Parcel constructor reads the same sequence back, so the two must stay in step. The tags are 1
 * for ARModel, 2 for NameFieldValues, 3 for AddressFieldValues and 0 for anything else.
 */
package com.zoho.creator.ui.form

import android.os.Parcel
import android.os.Parcelable
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.components.form.model.AddressFieldValues
import com.zoho.creator.framework.model.components.form.model.NameFieldValues

class LookUpPassParamDataRequest() : Parcelable {

    var resultHashMap:HashMap<String,Any>? = null
    var lookUpQueryString:String = ""

    /**
     * Android uses this creator to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<LookUpPassParamDataRequest> {
        override fun createFromParcel(parcel: Parcel): LookUpPassParamDataRequest {
            return LookUpPassParamDataRequest(parcel)
        }

        override fun newArray(size: Int): Array<LookUpPassParamDataRequest?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Rebuilds the map entry by entry. A null key or query string read back becomes an empty
     * string.
     */
    constructor(parcel: Parcel) : this() {
        val resultHashMapSize = parcel.readInt()
        resultHashMap = HashMap<String, Any>(resultHashMapSize)
        for(i in 0 until resultHashMapSize) {
            var key:String? = ""
            key = parcel.readString()
            if(key == null) {
                key = ""
            }
            val dataValueType = parcel.readInt()
            // Any tag other than 1 to 3 falls to readValue, matching the writeValue used for tag
            // 0.
            val value:Any? = when(dataValueType) {
                1-> parcel.readParcelable(ARModel::class.java.classLoader)
                2-> parcel.readParcelable(NameFieldValues::class.java.classLoader)
                3-> parcel.readParcelable(AddressFieldValues::class.java.classLoader)
                else -> parcel.readValue(Any::class.java.classLoader)
            }
            resultHashMap!!.put(key, value as Any)
        }
        var queryString = parcel.readString()
        if(queryString == null) {
            queryString = ""
        }
        lookUpQueryString = queryString
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null map is written as size 0, so it reads back as an empty map rather than null.
        parcel.writeInt(resultHashMap?.size ?: 0)
        resultHashMap?.let { map ->
            for((key, value) in map) {
                parcel.writeString(key)
                // Tagged values are written with writeParcelable so the reader can use the
                // matching class's loader.
                if(value is ARModel) {
                    parcel.writeInt(1)
                    parcel.writeParcelable(value, flags)
                } else if(value is NameFieldValues) {
                    parcel.writeInt(2)
                    parcel.writeParcelable(value, flags)
                } else if(value is AddressFieldValues) {
                    parcel.writeInt(3)
                    parcel.writeParcelable(value, flags)
                } else {
                    parcel.writeInt(0)
                    parcel.writeValue(value)
                }
            }
        }
        parcel.writeString(lookUpQueryString)
    }

    override fun describeContents(): Int {
        return 0
    }
}
