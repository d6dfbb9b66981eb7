/*
 * Stand-in for the native engine's image preview encoder interface (gomobile package `mobile`; the
 * product's native core is not part of this project): the platform encodes a preview of the source
 * image, at most maxSize on its longest side, into the destination.
 */
package mobile;

public interface ImagePreviewEncoder {
    void encodeImagePreview(String sourcePath, String destinationPath, long maxSize) throws Exception;
}
