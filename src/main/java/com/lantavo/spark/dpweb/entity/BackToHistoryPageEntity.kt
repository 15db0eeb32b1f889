/*
 * Parcelable holder for an app module name and optional Params, so the pair can be written to and
 * rebuilt from a Parcel.
 */
package com.lantavo.spark.dpweb.entity

import android.os.Parcel
import android.os.Parcelable

data class BackToHistoryPageEntity(
    val appModule: String? = "",
    val params: Params? = null
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them; changing the order on either side
     * corrupts the rebuilt object. A null written here reads back as null, not as the default.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readParcelable(Params::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appModule)
        parcel.writeParcelable(params, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BackToHistoryPageEntity> {
        override fun createFromParcel(parcel: Parcel): BackToHistoryPageEntity {
            return BackToHistoryPageEntity(parcel)
        }

        override fun newArray(size: Int): Array<BackToHistoryPageEntity?> {
            return arrayOfNulls(size)
        }
    }
}
