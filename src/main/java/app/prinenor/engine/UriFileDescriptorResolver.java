/*
 * Hands native code raw file descriptors for content URIs through the FileDescriptorResolver
 * interface. isReadableWithSize is the gate: it checks that a content URI opens as a regular file
 * of the expected byte size, then takes a persistable read grant and confirms that the grant was
 * recorded. openFileDescriptor later requires that persisted grant before it opens the document
 * and detaches the descriptor, so the caller owns and must close the returned number. Both paths
 * share openDocument, which rejects non-regular files and rewinds to offset 0.
 */
package app.prinenor.engine;

import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

import mobile.FileDescriptorResolver;

import runtime.Result;

public final class UriFileDescriptorResolver implements FileDescriptorResolver {
    private final ContentResolver contentResolver;

    public UriFileDescriptorResolver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.contentResolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * Opens read-only. If any check after opening fails, the descriptor is closed and the original
     * exception is rethrown, so a rejected document never leaves a descriptor open; a failure in
     * close itself is swallowed.
     */
    private final ParcelFileDescriptor openDocument(Uri uri) throws ErrnoException, IOException {
        ParcelFileDescriptor descriptor = this.contentResolver.openFileDescriptor(uri, "r");
        if (descriptor == null) {
            throw new IOException("document is unavailable");
        }
        try {
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            // Only regular files are handed out, rewound to the start.
            if (!OsConstants.S_ISREG(Os.fstat(fileDescriptor).st_mode)) {
                throw new IOException("document is not a regular file");
            }
            // Rewinding means the caller's reads always start at byte 0, whatever offset the
            // provider's descriptor had.
            Os.lseek(fileDescriptor, 0L, OsConstants.SEEK_SET);
            return descriptor;
        } catch (Exception e) {
            try {
                descriptor.close();
            } catch (Throwable th) {
            }
            throw e;
        }
    }

    /**
     * Only persisted grants count, matched by exact Uri equality, and the grant must include read;
     * an empty grant list gives false.
     */
    private final boolean hasReadPermission(Uri uri) {
        List<UriPermission> persistedUriPermissions = this.contentResolver.getPersistedUriPermissions();
        Intrinsics.checkNotNullExpressionValue(persistedUriPermissions, "getPersistedUriPermissions(...)");
        if (persistedUriPermissions != null && persistedUriPermissions.isEmpty()) {
            return false;
        }
        for (UriPermission uriPermission : persistedUriPermissions) {
            if (Intrinsics.areEqual(uriPermission.getUri(), uri) && uriPermission.isReadPermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never throws: a non-content scheme, an open failure, a size mismatch or a failure to persist
     * the grant all give false. For example, with expectedSize 1024 and a stat size of 1000, it
     * returns false before any permission is taken.
     */
    public final boolean isReadableWithSize(Uri uri, long expectedSize) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        try {
            if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
                return false;
            }
            ParcelFileDescriptor descriptor = openDocument(uri);
            boolean sizeMatches;
            try {
                sizeMatches = descriptor.getStatSize() == expectedSize;
            } catch (Throwable th) {
                CloseableKt.closeFinally(descriptor, th);
                throw th;
            }
            // The descriptor is only needed for its size, so it is closed before the grant is
            // taken.
            CloseableKt.closeFinally(descriptor, null);
            if (!sizeMatches) {
                return false;
            }
            // hasReadPermission then confirms the grant actually appears in the persisted list.
            this.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return hasReadPermission(uri);
        } catch (Throwable th) {
            Object b = ResultKt.createFailure(th);
            return ((Boolean) (Result.isFailure(b) ? Boolean.FALSE : b)).booleanValue();
        }
    }

    @Override // mobile.FileDescriptorResolver
    public long openFileDescriptor(String reference) throws ErrnoException, IOException {
        Intrinsics.checkNotNullParameter(reference, "reference");
        Uri uri = Uri.parse(reference);
        if (!Intrinsics.areEqual(uri.getScheme(), "content")) {
            throw new IOException("document read access is unavailable");
        }
        Intrinsics.checkNotNull(uri);
        if (!hasReadPermission(uri)) {
            throw new IOException("document read access is unavailable");
        }
        ParcelFileDescriptor descriptor = openDocument(uri);
        int detachFd;
        try {
            // detachFd hands the descriptor number over, so closing the wrapper afterwards leaves
            // the returned descriptor open.
            detachFd = descriptor.detachFd();
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(descriptor, th);
            }
        }
        CloseableKt.closeFinally(descriptor, null);
        return detachFd;
    }
}
