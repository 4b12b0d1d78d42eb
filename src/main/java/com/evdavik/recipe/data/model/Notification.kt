/*
 * Parcelable holder of a notification's title, image URL and description, written and read as
 * three strings in sequence.
 */
package com.evdavik.recipe.data.model

import android.os.Parcel
import android.os.Parcelable

class Notification(val title: String? = "", val imgUrl: String? = "", val description: String = "") : Parcelable {
    override fun describeContents(): Int {
        return 0
    }
    /**
     * The order of these writes must match the reads in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(title)
            writeString(imgUrl)
            writeString(description)
        }
    }
    companion object CREATOR : Parcelable.Creator<Notification> {
        override fun createFromParcel(parcel: Parcel): Notification {
            // description is always written as a non-null String, so this assertion holds for
            // parcels produced by writeToParcel.
            return Notification(parcel.readString(), parcel.readString(), parcel.readString()!!)
        }
        override fun newArray(size: Int): Array<Notification?> {
            return arrayOfNulls(size)
        }
    }
}
