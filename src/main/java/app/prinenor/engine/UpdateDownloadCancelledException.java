/*
 * An IOException with a fixed message, signalling that an update download was cancelled.
 */
package app.prinenor.engine;

import java.io.IOException;

public final class UpdateDownloadCancelledException extends IOException {
    public UpdateDownloadCancelledException() {
        super("update download cancelled");
    }
}
