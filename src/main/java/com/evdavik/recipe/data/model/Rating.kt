/*
 * Data class for one user's rating: uid, name, image URL, integer score, comment and a Long date,
 * made Parcelable. Every field has a default, so a no-argument constructor exists.
 */
package com.evdavik.recipe.data.model

import android.os.Parcel
import android.os.Parcelable

data class Rating(val uid: String = "",
                  val name: String = "",
                  val imageURL: String = "",
                  val rating: Int = 0,
                  val comment: String = "",
                  val date: Long = 0) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }
    /**
     * Writes the six fields in a fixed order that createFromParcel reads back in exactly the same
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(uid)
            writeString(name)
            writeString(imageURL)
            writeInt(rating)
            writeString(comment)
            writeLong(date)
        }
    }
    companion object CREATOR : Parcelable.Creator<Rating> {
        override fun createFromParcel(parcel: Parcel): Rating {
            // Every String is written non-null, so each assertion holds for parcels produced by
            // writeToParcel.
            return Rating(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt(),
                parcel.readString()!!, parcel.readLong())
        }
        override fun newArray(size: Int): Array<Rating?> {
            return arrayOfNulls(size)
        }
    }
}
