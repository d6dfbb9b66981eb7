/*
 * Stand-in for the native engine's secret provider interface (gomobile package `mobile`; the
 * product's native core is not part of this project): asked for a key when a migration needs one.
 */
package mobile;

public interface SecretProvider {
    byte[] readSecret(String keyName, String keyLabel) throws Exception;
}
