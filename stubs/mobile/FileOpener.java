/*
 * Stand-in for the native engine's file source interface (gomobile package `mobile`; the product's
 * native core is not part of this project): a source of known size and version that the engine
 * opens and reads through FileStream.
 */
package mobile;

public interface FileOpener {
    long size() throws Exception;

    String version() throws Exception;

    FileStream open() throws Exception;
}
