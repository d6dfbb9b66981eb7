/*
 * Stand-in for the native engine's descriptor resolver interface (gomobile package `mobile`; the
 * product's native core is not part of this project): turns a file reference into an open file
 * descriptor that the engine owns and closes.
 */
package mobile;

public interface FileDescriptorResolver {
    long openFileDescriptor(String reference) throws Exception;
}
