/*
 * Stand-in for the native engine's event sink interface (gomobile package `mobile`; the product's
 * native core is not part of this project): the engine hands its events (JSON) to the sink that the
 * app registers.
 */
package mobile;

public interface EventSink {
    void onEvent(String event);

    void onResyncRequired(String reason);
}
