package com.zoho.quartz.extensions

import java.io.File

/** Deletes [folder] with everything in it; true when nothing of it is left. */
fun deleteFolder(folder: File): Boolean = folder.deleteRecursively()
