// Replacement for Firebase Storage (com.google.firebase.storage), which no registry serves: an
// object in the bucket, kept as a file under the app's files dir (see FirebaseStorage).
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(
    private val storage: FirebaseStorage,
    private val path: List<String>
) {
    private val file: File
        get() = File(storage.root, path.joinToString(File.separator))

    /** The object at pathString ("a" or "a/b") below this one. */
    fun child(pathString: String) =
        StorageReference(storage, path + pathString.split('/').filter { it.isNotEmpty() })

    /**
     * Copies the content of uri (file:, content: ...) into this object's file, replacing it, before
     * returning; the UploadTask reports the bytes copied, or the error that stopped the copy.
     */
    fun putFile(uri: Uri): UploadTask = try {
        val target = file
        target.parentFile?.mkdirs()
        val input = storage.context.contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("Cannot open $uri")
        val bytes = input.use { source -> target.outputStream().use { source.copyTo(it) } }
        // This task is already complete. A Firebase upload finishes later, in the background.
        UploadTask(Tasks.forResult(UploadTask.TaskSnapshot(bytes, bytes)))
    } catch (e: Exception) {
        UploadTask(Tasks.forException(e))
    }

    /** The local file Uri of the object, or a failure when nothing was uploaded here. */
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(FileNotFoundException("Object does not exist at location."))

    fun delete(): Task<Void> =
        if (file.isFile && file.delete()) Tasks.forResult(null)
        else Tasks.forException(FileNotFoundException("Object does not exist at location."))
}
