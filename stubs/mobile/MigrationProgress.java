/*
 * Stand-in for the native engine's migration progress interface (gomobile package `mobile`; the
 * product's native core is not part of this project).
 */
package mobile;

public interface MigrationProgress {
    void onProgress(String status, long done, long total);
}
