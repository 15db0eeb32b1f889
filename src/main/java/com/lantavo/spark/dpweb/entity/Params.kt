/*
 * Holds a URL and refresh data as a Parcelable value that can be written to an Android Parcel and
 * rebuilt from one.
 */
package com.lantavo.spark.dpweb.entity

import android.os.Parcel
import android.os.Parcelable

data class Params(
    val url: String? = "",
    val refreshData: String? = ""
) : Parcelable {

    /**
     * Reads url, then refreshData, in the same order writeToParcel writes them; a null that was
     * written comes back as null, not as the empty default.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeString(refreshData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Params> {
        override fun createFromParcel(parcel: Parcel): Params {
            return Params(parcel)
        }

        override fun newArray(size: Int): Array<Params?> {
            return arrayOfNulls(size)
        }
    }
}
