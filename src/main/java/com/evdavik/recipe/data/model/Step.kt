/*
 * A recipe step made Parcelable by hand. writeToParcel and createFromParcel must use the same
 * field order: description, then imageURL, then id.
 */
package com.evdavik.recipe.data.model

import android.os.Parcel
import android.os.Parcelable

class Step(var description: String = "", var imageURL: String = "") : Parcelable {
    var id = ""

    override fun describeContents(): Int {
        return 0
    }
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(description)
            writeString(imageURL)
            writeString(id)
        }
    }
    companion object CREATOR : Parcelable.Creator<Step> {
        override fun createFromParcel(parcel: Parcel): Step {
            // Kotlin evaluates arguments left to right, so description is read first, then
            // imageURL, and id last.
            return Step(parcel.readString()!!, parcel.readString()!!).apply { id = parcel.readString()!! }
        }
        override fun newArray(size: Int): Array<Step?> {
            return arrayOfNulls(size)
        }
    }
}
