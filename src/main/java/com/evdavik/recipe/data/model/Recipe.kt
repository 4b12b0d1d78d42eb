/*
 * Holds one recipe as mutable properties. Steps, ratings and views are maps keyed by strings, and
 * AboutFragment orders the step values by their numeric id.
 */
package com.evdavik.recipe.data.model

/**
 * Every parameter has a default, so the JVM class also gets a no-argument constructor.
 */
class Recipe(var id: String = "",
             var description: String = "",
             var imageURL: String = "",
             var ingredients: List<String> = listOf(),
             var prepTime: Int = 0,
             var publishDate: Long = 0,
             var servings: Int = 0,
             var step: HashMap<String, Step> = HashMap(),
             var tags: List<String> = listOf(),
             var title: String = "",
             var uid: String = "",
             var rating: HashMap<String, Rating> = HashMap(),
             var totalViews: HashMap<String, String> = HashMap(),
             var eligible: Boolean = false)
