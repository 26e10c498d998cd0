package com.dorlarex.weather.core

import java.io.File
import java.io.IOException

/** Never truncate a good file in place — one interrupted write must not wipe it. */
object AtomicFiles {
    fun write(f: File, text: String) {
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.outputStream().use { os ->
            os.write(text.toByteArray())
            // Sync the data to disk before the rename, so a crash cannot leave the renamed file
            // empty.
            os.fd.sync()
        }
        if (!tmp.renameTo(f)) {
            // The rename may fail while the target exists: delete the target and retry.
            f.delete()
            if (!tmp.renameTo(f)) {
                tmp.delete()
                throw IOException("could not replace ${f.name}")
            }
        }
    }

    /**
     * Any read failure gives null, the same as a missing file.
     */
    fun read(f: File): String? = runCatching { if (f.isFile) f.readText() else null }.getOrNull()
}
