// Stand-in for the PDF viewer library's PDFView, whose renderer is native code that cannot load on
// a JVM. It has only the members the app calls: it opens the file, counts its pages and shows
// that count as text.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.DataFormatException
import java.util.zip.Inflater

class PDFView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    fun fromFile(file: File) = Configurator(file)

    inner class Configurator(private val file: File) {
        private var spacing = 0

        fun spacing(spacing: Int) = apply { this.spacing = spacing }

        // One text has nothing to snap to.
        fun pageSnap(pageSnap: Boolean) = this

        fun load() {
            setPadding(0, spacing, 0, spacing)
            text = "${file.name}: ${countPages(file.readBytes())} Seiten"
        }
    }

    companion object {
        // Each page is an object of type /Page; the page tree nodes are /Pages. A file without a
        // PDF header has no pages.
        private val PAGE = Regex("/Type\\s*/Page(?![A-Za-z])")
        private val STREAM = Regex("stream\r?\n")

        fun countPages(bytes: ByteArray): Int {
            val text = String(bytes, Charsets.ISO_8859_1)
            if (!text.startsWith("%PDF-")) return 0
            // Newer files keep their objects in compressed object streams: those are read too.
            val objects = StringBuilder(text)
            STREAM.findAll(text).forEach { objects.append(inflate(bytes, it.range.last + 1)) }
            return PAGE.findAll(objects).count()
        }

        private fun inflate(bytes: ByteArray, start: Int): String {
            val inflater = Inflater()
            inflater.setInput(bytes, start, bytes.size - start)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            try {
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    out.write(buffer, 0, n)
                }
            } catch (e: DataFormatException) {
                // Not a Flate stream: nothing to read in it.
            } finally {
                inflater.end()
            }
            return String(out.toByteArray(), Charsets.ISO_8859_1)
        }
    }
}
