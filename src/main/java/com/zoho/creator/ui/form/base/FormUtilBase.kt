/*
 * Copies picked documents and free text into the app's cache so later code gets a plain file path.
 * storeDocumentToFile opens the Uri through the content resolver, asks uniqueFile for a free name
 * in the upload folder, and streams the bytes across. getUploadDirectory runs mkdirs on every
 * call, so the folder exists before each copy. Text goes to a separate folder as a temp file.
 */
package com.zoho.creator.ui.form.base

import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileNotFoundException

/** File helpers of the form: local copies of picked documents and text handed on as files. */
object FormUtilBase {

    /** Folder in the app's cache where picked files are copied before upload. */
    @JvmStatic
    fun getUploadDirectory(context: Context): File = File(context.cacheDir, "form_uploads").apply { mkdirs() }

    /**
     * Copies the document at [uri] into the upload folder under [fileName] and returns the copy's
     * path. Throws FileNotFoundException when the document cannot be opened.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun storeDocumentToFile(uri: Uri, activity: AppCompatActivity, fileName: String): String? {
        // openInputStream can return null, and that case is turned into the same
        // FileNotFoundException callers already expect.
        val input = activity.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        // An empty name becomes "file", so the target is a file in the folder rather than the
        // folder itself.
        val target = uniqueFile(getUploadDirectory(activity), fileName.ifEmpty { "file" })
        // Both streams are closed by use, even when copyTo throws.
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
        return target.absolutePath
    }

    /** Writes [text] to a new file in the cache and returns its path. */
    @JvmStatic
    fun writeTextToFileAndReturnFilePath(context: Context, text: String): String {
        val dir = File(context.cacheDir, "form_text").apply { mkdirs() }
        // createTempFile picks an unused name, so repeated calls never overwrite an earlier text
        // file.
        val file = File.createTempFile("text_", ".txt", dir)
        file.writeText(text)
        return file.absolutePath
    }

    /** [name] in [dir], or "name_1.ext", "name_2.ext"... when that is taken. */
    @JvmStatic
    fun uniqueFile(dir: File, name: String): File {
        var file = File(dir, name)
        val base = name.substringBeforeLast('.')
        // Without a dot the whole name is the base, for example "notes" then "notes_1", while
        // "report.pdf" becomes "report_1.pdf" and then "report_2.pdf".
        val ext = if (name.contains('.')) "." + name.substringAfterLast('.') else ""
        var i = 1
        while (file.exists()) {
            file = File(dir, "${base}_$i$ext")
            i++
        }
        return file
    }
}
