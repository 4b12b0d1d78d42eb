// Replacement for Firebase Storage (com.google.firebase.storage), which no registry serves.
package com.google.firebase.storage

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}
