/*
 * Backs content URIs in tests with a temporary directory for file contents and an in-memory map
 * for rows. insert adds a numbered child URI, while update and delete act only on rows already
 * present and return 0 otherwise. openFile maps any URI to a file in the directory, and query and
 * getType answer null.
 */
package com.zaldevo.eronest

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files

/**
 * Plays a content provider where Android would have one (the media store, a picked document): each
 * row is a file, its values kept in memory.
 */
class TestFiles : ContentProvider() {
    val rows = LinkedHashMap<Uri, ContentValues>()
    private val dir: File = Files.createTempDirectory("provider").toFile()

    fun file(uri: Uri) = File(dir, uri.path!!.replace('/', '_'))

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, "${rows.size + 1}").also { rows[it] = ContentValues(values) }

    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int =
        rows[uri]?.let { it.putAll(values); 1 } ?: 0

    override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (rows.remove(uri) != null) 1 else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
}
