/*
 * Holds one user's profile as mutable properties. Every parameter has a default, so the JVM class
 * also has a no-argument constructor. Favourites, history, following and followers are
 * string-keyed maps.
 */
package com.evdavik.recipe.data.model

class User(var uid: String = "",
           var name: String = "",
           var email: String = "",
           var imageUrl: String = "",
           var bgImageUrl: String = "",
           var city: String = "",
           var about: String = "",
           var point: Int = 0,
           var favourites: HashMap<String, String> = HashMap(),
           var history: HashMap<String, String> = HashMap(),
           var following: HashMap<String, String> = HashMap(),
           var followers: HashMap<String, String> = HashMap())
