// Replacement for Firebase Storage (com.google.firebase.storage), which no registry serves: the
// outcome of StorageReference.putFile, which has finished copying by the time the app holds it.
package com.google.firebase.storage

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task

class UploadTask internal constructor(private val task: Task<TaskSnapshot>) {

    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    /** Called on the main thread, as for any completed Task. */
    fun addOnSuccessListener(listener: OnSuccessListener<TaskSnapshot>): UploadTask = apply {
        task.addOnSuccessListener(listener)
    }

    fun addOnFailureListener(listener: OnFailureListener): UploadTask = apply {
        task.addOnFailureListener(listener)
    }

    /**
     * The copy is over, so a successful upload reports its final progress (all bytes) once, right
     * away, ahead of the success listeners; a failed one reports none.
     */
    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>): UploadTask = apply {
        // Called synchronously, once, only on success; Firebase reports progress repeatedly during
        // upload.
        if (task.isSuccessful) listener.onProgress(task.result!!)
    }
}
