/*
 * Holds page display options, mostly as nullable strings, and carries them between Android
 * components as a Parcelable. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order, so both lists must
 * change together.
 */
package com.lantavo.spark.dpweb.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * Flags and colors are all Strings; only disableHistoryBack has a non-null default, "0".
 */
data class JsHandlerConfigEntity(
    var hideHead: String? = null,
    var showBackIcon: String? = null,
    var showCloseIcon: String? = null,
    var closePrevPage: String? = null,
    var extendToStatusBar: String? = null,
    var disableBackGesture: String? = null,
    var showCloseMiniAppIcon: String? = null,
    var backToHistoryPage: BackToHistoryPageEntity? = null,
    var headerTextColor: String? = null,
    var headerBgColor: String? = null,
    var statusBarTextColor: String? = null,
    var statusBarBgColor: String? = null,
    var bottomNavBarTextColor: String? = null,
    var bottomNavBarBgColor: String? = null,
    var disableHistoryBack: String? = "0"
) : Parcelable {
    /**
     * A null disableHistoryBack written to the parcel is read back as null, not "0", because the
     * read value is passed in explicitly.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(BackToHistoryPageEntity::class.java.classLoader),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(hideHead)
        parcel.writeString(showBackIcon)
        parcel.writeString(showCloseIcon)
        parcel.writeString(closePrevPage)
        parcel.writeString(extendToStatusBar)
        parcel.writeString(disableBackGesture)
        parcel.writeString(showCloseMiniAppIcon)
        // writeParcelable also records the class name, so the read side needs
        // BackToHistoryPageEntity's class loader; null is allowed.
        parcel.writeParcelable(backToHistoryPage, flags)
        parcel.writeString(headerTextColor)
        parcel.writeString(headerBgColor)
        parcel.writeString(statusBarTextColor)
        parcel.writeString(statusBarBgColor)
        parcel.writeString(bottomNavBarTextColor)
        parcel.writeString(bottomNavBarBgColor)
        parcel.writeString(disableHistoryBack)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field Android looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<JsHandlerConfigEntity> {
        override fun createFromParcel(parcel: Parcel): JsHandlerConfigEntity {
            return JsHandlerConfigEntity(parcel)
        }

        override fun newArray(size: Int): Array<JsHandlerConfigEntity?> {
            return arrayOfNulls(size)
        }
    }
}
