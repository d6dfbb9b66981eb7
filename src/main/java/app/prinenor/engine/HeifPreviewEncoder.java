/*
 * Decodes a HEIF or HEIC image file, scaled down so its longest side is at most maxSize, and
 * writes it to the destination as PNG. The decoder callback checks the MIME type and dimensions
 * before any pixels are decoded, and the bitmap is recycled whether or not the write succeeds.
 */
package app.prinenor.engine;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mobile.ImagePreviewEncoder;

final class HeifPreviewEncoder implements ImagePreviewEncoder {
    public static final HeifPreviewEncoder INSTANCE = new HeifPreviewEncoder();

    private HeifPreviewEncoder() {
    }

    /**
     * An exception thrown here stops decodeBitmap, so a file of any other image type is rejected
     * even though it could be decoded.
     */
    private static final void configureDecoder(long maxSize, ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        Intrinsics.checkNotNullParameter(info, "info");
        Intrinsics.checkNotNullParameter(source, "<unused var>");
        if (!Intrinsics.areEqual(info.getMimeType(), "image/heif") && !Intrinsics.areEqual(info.getMimeType(), "image/heic")) {
            throw new IllegalArgumentException("invalid HEIF image");
        }
        int width = info.getSize().getWidth();
        int height = info.getSize().getHeight();
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("invalid HEIF image dimensions");
        }
        long longestSide = Math.max(width, height);
        // Scale down so that the longest side fits within maxSize.
        if (longestSide > maxSize) {
            // Scales both sides by the same factor. For 4000x3000 with maxSize 1024 the target is
            // 1024x768. A side that rounds to 0, such as the 2 in 5000x2 at maxSize 100, is raised
            // to 1.
            decoder.setTargetSize(Math.max(1, (int) ((width * maxSize) / longestSide)), Math.max(1, (int) ((height * maxSize) / longestSide)));
        }
        // Allocator 1 is ImageDecoder.ALLOCATOR_SOFTWARE, which keeps the pixels in ordinary
        // memory.
        decoder.setAllocator(1);
    }

    @Override // mobile.ImagePreviewEncoder
    public void encodeImagePreview(String sourcePath, String destinationPath, long maxSize) throws IOException {
        Intrinsics.checkNotNullParameter(sourcePath, "sourcePath");
        Intrinsics.checkNotNullParameter(destinationPath, "destinationPath");
        // Keeping maxSize between 1 and 2^31-1 means every scaled side fits the int casts in
        // configureDecoder.
        if (1 > maxSize || maxSize >= 2147483648L) {
            throw new IllegalArgumentException("invalid image preview size");
        }
        Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(new File(sourcePath)), (decoder, info, source) -> {
            configureDecoder(maxSize, decoder, info, source);
        });
        Intrinsics.checkNotNullExpressionValue(bitmap, "decodeBitmap(...)");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(destinationPath));
            try {
                // PNG is lossless, so the quality value 100 has no effect; a false return becomes
                // an IOException.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                    throw new IOException("cannot encode HEIF preview");
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(fileOutputStream, th);
                throw th;
            }
            CloseableKt.closeFinally(fileOutputStream, null);
        } finally {
            bitmap.recycle();
        }
    }
}
