package com.evdavik.recipe.data.model

import android.os.Parcel
import android.os.Parcelable
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion

/**
 * A search suggestion: the recipe title is what the search view shows, the id is where a click
 * leads.
 */
class Suggestion(val title: String = "", val recipeId: String = "") : SearchSuggestion {
    /**
     * The search view shows only the body, so the recipe id never appears in the suggestion text.
     */
    override fun getBody(): String {
        return title
    }
    override fun describeContents(): Int {
        return 0
    }
    /**
     * Written title then recipeId; createFromParcel reads in that same order, so the two must
     * change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(title)
            writeString(recipeId)
        }
    }
    companion object CREATOR : Parcelable.Creator<Suggestion> {
        override fun createFromParcel(parcel: Parcel): Suggestion {
            return Suggestion(parcel.readString()!!, parcel.readString()!!)
        }
        override fun newArray(size: Int): Array<Suggestion?> {
            return arrayOfNulls(size)
        }
    }
}
