/*
 * Carries the text of one engine call or reply across the bridge binder, flagged as an error reply
 * or not. Texts above the binder's comfortable size travel in an unlinked cache file whose
 * descriptor is parcelled instead; close releases that file.
 */
package app.prinenor.engine

import android.content.Context
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.io.Closeable
import java.io.File
import java.io.FileInputStream

/**
 * Exactly one of text and file carries the content. create and createFromParcel each fill one and
 * leave the other null, and close clears both.
 */
class EngineMessage private constructor(
    private var text: String?,
    private var file: ParcelFileDescriptor?,
    val isError: Boolean,
) : Parcelable, Closeable {
    fun readText(): String {
        text?.let { return it }
        val descriptor = file ?: throw IllegalStateException("engine message is closed")
        val stream = FileInputStream(descriptor.fileDescriptor)
        // The descriptor's offset is shared and an earlier read leaves it at the end, so each read
        // rewinds first and returns the whole UTF-8 text again.
        stream.channel.position(0)
        return stream.readBytes().toString(Charsets.UTF_8)
    }

    /**
     * After close, readText throws IllegalStateException, for inline messages as well, since the
     * text is dropped too.
     */
    override fun close() {
        text = null
        file?.close()
        file = null
    }

    override fun describeContents(): Int = if (file != null) Parcelable.CONTENTS_FILE_DESCRIPTOR else 0

    /**
     * The layout is the error flag, then 1 with the descriptor or 0 with the string;
     * createFromParcel must read them in this same order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (isError) 1 else 0)
        val descriptor = file
        if (descriptor != null) {
            out.writeInt(1)
            descriptor.writeToParcel(out, flags)
        } else {
            out.writeInt(0)
            out.writeString(text)
        }
    }

    companion object Factory {
        /**
         * Counted in chars: a 300,000-char text spills to a file, while one of 262,144 chars stays
         * inline.
         */
        private const val INLINE_LIMIT_CHARS = 256 * 1024

        @JvmField
        val CREATOR = object : Parcelable.Creator<EngineMessage> {
            override fun createFromParcel(source: Parcel): EngineMessage {
                val isError = source.readInt() != 0
                return if (source.readInt() != 0) {
                    EngineMessage(null, ParcelFileDescriptor.CREATOR.createFromParcel(source), isError)
                } else {
                    EngineMessage(source.readString().orEmpty(), null, isError)
                }
            }

            override fun newArray(size: Int): Array<EngineMessage?> = arrayOfNulls(size)
        }

        fun create(context: Context, text: String, isError: Boolean = false): EngineMessage {
            if (text.length <= INLINE_LIMIT_CHARS) return EngineMessage(text, null, isError)
            val spill = File.createTempFile("engine-message-", ".txt", context.cacheDir)
            try {
                spill.writeText(text)
                // The descriptor opened here keeps the file readable after the finally block
                // removes its name, so no cache file is left behind, even when writing fails.
                return EngineMessage(null, ParcelFileDescriptor.open(spill, ParcelFileDescriptor.MODE_READ_ONLY), isError)
            } finally {
                spill.delete()
            }
        }
    }
}
