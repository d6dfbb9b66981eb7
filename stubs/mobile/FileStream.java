/*
 * Stand-in for the native engine's file stream interface (gomobile package `mobile`; the product's
 * native core is not part of this project): an empty chunk ends the stream.
 */
package mobile;

public interface FileStream {
    byte[] readChunk(long maxBytes) throws Exception;

    void close() throws Exception;
}
