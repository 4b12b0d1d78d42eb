/*
 * Base holder of a mutable title, which toString returns unchanged.
 */
package com.evdavik.recipe.data.model

open class NestedRecyclerViewModel(var title: String) {
    override fun toString(): String {
        return title
    }
}
