/*
 * Walks folders through a chain of list dialogs, each built anew for the folder tapped, until a
 * tapped file ends the walk with its path.
 */
package com.taldetor.keygen.ui.filechooser

import android.app.AlertDialog
import android.content.Context
import com.taldetor.keygen.util.StoragePaths
import java.io.File

/**
 * Lists the folders and files of the folder that holds path. A folder opens in its place, ".."
 * goes up, and a file is handed to the callback.
 */
class FileChooserDialog(
    private val context: Context,
    private val callback: Callback,
    private val path: String
) {
    interface Callback {
        fun onPathSelected(path: String)
    }

    /**
     * absoluteFile lets a relative path find its parent; "/" has no parent, so the walk starts at
     * "/" itself.
     */
    fun show() = show(File(path).absoluteFile.parentFile ?: File("/"))

    private fun show(dir: File) {
        // The root has no parent, so it gets no ".." row.
        val parent = listOfNotNull(dir.parentFile)
        // Folders come first (false sorts before true), then names in order; an unreadable folder
        // lists as empty.
        val files = parent + dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name }))
        val names = files.mapIndexed { i, file ->
            if (i < parent.size) ".." else if (file.isDirectory) "${file.name}/" else file.name
        }
        AlertDialog.Builder(context)
            .setTitle(StoragePaths.normalizePath(dir.path, true))
            .setItems(names.toTypedArray()) { _, which ->
                val file = files[which]
                if (file.isDirectory) show(file) else callback.onPathSelected(file.path)
            }
            .show()
    }
}
