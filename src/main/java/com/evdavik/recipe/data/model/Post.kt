/*
 * Holds title, image URL and post URL, each defaulting to empty.
 */
package com.evdavik.recipe.data.model

class Post(val title: String = "", val imgUrl: String = "", val postUrl: String = "") {
    val id = ""
}
