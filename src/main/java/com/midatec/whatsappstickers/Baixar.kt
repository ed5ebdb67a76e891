/*
 * Unpacks a zip archive into a folder. The target folder is created first, then each entry, read
 * in turn until nextEntry gives null, becomes a directory or a file under it, with missing parent
 * folders made on the way.
 */
package com.midatec.whatsappstickers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

class Baixar {
    @Throws(IOException::class)
    fun unzip(zipFile: File, targetDirectory: File) {
        targetDirectory.mkdirs()
        ZipInputStream(zipFile.inputStream()).use { zip ->
            var entrada = zip.nextEntry
            while (entrada != null) {
                val arquivo = File(targetDirectory, entrada.name)
                if (entrada.isDirectory) {
                    arquivo.mkdirs()
                } else {
                    arquivo.parentFile?.mkdirs()
                    FileOutputStream(arquivo).use { zip.copyTo(it) }
                }
                entrada = zip.nextEntry
            }
        }
    }
}
