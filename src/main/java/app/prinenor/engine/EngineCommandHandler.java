/*
 * Maps string-named commands, each with a JSON array of arguments, onto calls to the native Engine
 * and returns the engine's string result. Engine calls that return nothing are answered with an
 * empty string. The one command with logic of its own imports a file the user picked. It works out
 * the file's size from the caller or the content provider. When the size stays unknown, it copies
 * the content into a temporary file within the import limit. When a LAN direct transfer applies,
 * it hands the engine a file reference instead of a stream. Failures while importing are thrown as
 * IllegalStateException whose message is a JSON object with "code" and "message" fields.
 */
package app.prinenor.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobile.CancelToken;
import mobile.Engine;
import mobile.Mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless singleton: it holds no fields, so INSTANCE can be shared by any number of callers.
 */
public final class EngineCommandHandler {
    public static final EngineCommandHandler INSTANCE = new EngineCommandHandler();

    private EngineCommandHandler() {}

    /**
     * Each command reads its arguments by fixed position, so a missing or mistyped argument
     * surfaces as a JSONException from the JSONArray getter. The token is used only by
     * commitContent and resendHistoryItem; several other engine calls are passed null in its
     * place.
     */
    public String dispatch(Context context, Engine engine, String method, JSONArray args, CancelToken token)
            throws JSONException {
        switch (method) {
            case "getState":
                return engine.getState();
            case "getDiagnosticLogLevelState":
                return engine.getDiagnosticLogLevelState();
            case "updateSettings":
                return engine.updateSettings(args.getString(0));
            case "setTelemetryEnabled":
                return engine.setTelemetryEnabled(args.getBoolean(0));
            case "setLocalLogLevelOverride":
                return engine.setLocalLogLevelOverride(args.getString(0), args.getLong(1), args.getBoolean(2));
            case "getTelemetryState":
                return engine.getTelemetryState();
            case "createPairingCode":
                return engine.createPairingCode(null);
            case "getPairingCode":
                return engine.getPairingCode();
            case "cancelPairingCode":
                engine.cancelPairingCode();
                return "";
            case "pairCandidate":
                return engine.pairCandidate(args.getString(0));
            case "approveDevice":
                return engine.approveDevice(args.getString(0));
            case "listDevices":
                return engine.listDevices();
            case "renameDevice":
                return engine.renameDevice(args.getString(0));
            case "ignoreCandidate":
                engine.ignoreCandidate(args.getString(0), args.getBoolean(1));
                return "";
            case "unpairDevice":
                engine.unpairDevice(args.getString(0), args.getLong(1));
                return "";
            case "listCandidates":
                return engine.listCandidates();
            case "ensureCloudRelay":
                return engine.ensureCloudRelay();
            case "refreshRelay":
                engine.refreshRelay();
                return "";
            case "getCloudStatus":
                return engine.getCloudStatus();
            case "getCloudRelayUsage":
                return engine.getCloudRelayUsage();
            case "logoutCloud":
                return engine.logoutCloud();
            case "deleteCloudAccount":
                return engine.deleteCloudAccount();
            case "exportRecentDiagnosticLogs":
                return engine.exportRecentDiagnosticLogs();
            case "recordException":
                engine.recordException(args.getString(0));
                return "";
            case "exportDiagnosticArchive":
                return engine.exportDiagnosticArchive(args.getString(0));
            case "deleteHistoryItem":
                engine.deleteHistoryItem(args.getString(0), args.getString(1));
                return "";
            case "importText":
                return engine.importText(args.getString(0), args.getString(1), args.getString(2));
            case "importFileSource":
                return importPickedFile(context, engine, args);
            case "stageHistoryExport":
                return engine.stageHistoryExport(args.getString(0), args.getBoolean(1));
            case "reconcileHistoryPreviews":
                engine.reconcileHistoryPreviews();
                return "";
            case "clearHistoryPreviews":
                engine.clearHistoryPreviews();
                return "";
            case "exportHistoryImagePreview":
                return engine.exportHistoryImagePreviewWithEncoder(args.getString(0), HeifPreviewEncoder.INSTANCE);
            case "historyFileMetadata":
                return engine.historyFileMetadata(args.getString(0));
            case "listHistoryFolder":
                return engine.listHistoryFolder(args.getString(0), args.getLong(1));
            case "readHistoryTextPreview":
                return engine.readHistoryTextPreview(args.getString(0), args.getLong(1));
            case "readHistoryFullText":
                return engine.readHistoryFullText(args.getString(0), args.getLong(1));
            case "listHistory":
                return engine.listHistory(args.getString(0));
            case "searchHistory":
                return engine.searchHistory(null, args.getString(0));
            case "countHistorySearches":
                return engine.countHistorySearches(null, args.getString(0));
            case "getHistoryItem":
                return engine.getHistoryItem(args.getString(0));
            case "listHistoryTags":
                return engine.listHistoryTags();
            case "updateHistoryItem":
                return engine.updateHistoryItem(args.getString(0));
            case "listReceived":
                return engine.listReceived();
            case "dismissReceived":
                engine.dismissReceived(args.getString(0));
                return "";
            case "listActions":
                return engine.listActions();
            case "getCapabilities":
                return engine.getCapabilities();
            case "runAction":
                return engine.runAction(null, args.getString(0));
            case "getOperation":
                return engine.getOperation(args.getString(0));
            case "commitSharedItem":
                return engine.commitSharedItem(args.getString(0), args.getString(1));
            case "commitContent":
                // The same token both goes to the engine and, through buildRequestJson, marks the
                // request with cancel_on_context.
                return engine.commitContent(token, buildRequestJson(args, token));
            case "releaseContent":
                engine.releaseContent(args.getString(0));
                return "";
            case "resendHistoryItem":
                return engine.resendHistoryItem(token, buildRequestJson(args, token));
            case "joinByTicket":
                return engine.joinByTicket(null, args.getString(0));
            case "joinByCode":
                return engine.joinByCode(null, args.getString(0));
            case "exportPairingTicket":
                return engine.exportPairingTicket(null);
            case "readLatestClipboard":
                return engine.readLatestClipboard();
            case "writeEncryptedClipboard":
                return engine.writeEncryptedClipboard(args.getString(0), args.getString(1), args.getString(2), args.isNull(3) ? null : args.getString(3));
            case "listPeers":
                return engine.listPeers();
            case "connectPeer":
                return engine.connectPeer(args.getString(0));
            case "openQrScanner":
                return engine.openQrScanner();
            case "generateTransferToken":
                return engine.generateTransferToken();
            case "getPeerStatuses":
                return engine.getPeerStatuses();
            case "getSyncSettings":
                return engine.getSyncSettings();
            case "saveSyncSettings":
                return engine.saveSyncSettings(args.getString(0));
            case "fetchEntries":
                return engine.fetchEntries(args.isNull(0) ? null : args.getLong(0), args.isNull(1) ? null : args.getLong(1), args.getLong(2), args.getLong(3));
            case "deleteEntry":
                return engine.deleteEntry(args.getString(0));
            case "fetchEntryResource":
                return engine.fetchEntryResource(args.getString(0));
            case "getDeviceConnectionInfo":
                return engine.getDeviceConnectionInfo();
            case "savePairedDevice":
                return engine.savePairedDevice(args.getString(0), args.getString(1), args.getString(2));
            case "listPairedDevices":
                return engine.listPairedDevices();
            case "removePairedDevice":
                return engine.removePairedDevice(args.getString(0));
            case "updateDevicePubkey":
                return engine.updateDevicePubkey(args.getString(0), args.getString(1));
            case "renamePairedDevice":
                return engine.renamePairedDevice(args.getString(0), args.getString(1));
            case "deriveExtensionSecret":
                return engine.deriveExtensionSecret(args.getString(0));
            case "activateStartupEntry":
                return engine.activateStartupEntry(args.getString(0), args.getString(1), args.isNull(2) ? null : args.getString(2));
            case "clearStartupEntryActivation":
                return engine.clearStartupEntryActivation(args.getString(0));
            case "readStartupEntryRequiredAction":
                return engine.readStartupEntryRequiredAction();
        }
        // Reached only when no case matched, since every case returns.
        throw new IllegalArgumentException("unknown Android Engine method");
    }

    /**
     * Builds the exception but leaves throwing it to the caller, e.g. a message of
     * {"code":"unavailable","message":"cannot stage selected file"}.
     */
    private IllegalStateException newCodedException(String code, String message) throws JSONException {
        return new IllegalStateException(new JSONObject().put("code", code).put("message", message).toString());
    }

    /**
     * Argument layout: 0 display name, 1 MIME type, 2 content URI, 3 caller-known size, 4
     * idempotency key, 6 require non-empty, 7 opt into LAN direct; index 5 is not read here. It ends in
     * one of three ways: streaming from a staged copy, passing a file reference, or streaming
     * straight from the URI.
     */
    private String importPickedFile(Context context, Engine engine, JSONArray args) throws JSONException {
        String idempotencyKey = args.getString(4);
        String name = args.getString(0);
        Uri uri = Uri.parse(args.getString(2));
        // Argument 6 requests a non-empty file.
        long minSize = args.getBoolean(6) ? 1L : 0L;
        // A size below minSize counts as unknown: with argument 6 true, a declared 0 is discarded,
        // and a declared -1 is discarded in either case.
        Long checkedSize = args.getLong(3);
        if (checkedSize < minSize) {
            checkedSize = null;
        }
        if (checkedSize == null) {
            // Fall back to the length reported by the content provider; any failure means unknown.
            try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                // getLength may report AssetFileDescriptor.UNKNOWN_LENGTH (-1), which the check
                // below turns back into null.
                checkedSize = descriptor != null ? descriptor.getLength() : null;
            } catch (Throwable th) {
                checkedSize = null;
            }
            if (checkedSize != null && checkedSize < minSize) {
                checkedSize = null;
            }
        }
        String mimeType = args.getString(1);
        if (checkedSize == null) {
            // Size unknown: copy the content into a temporary file within the import limit.
            long importLimit = Mobile.fileImportMaxBytes();
            File staged;
            try {
                staged = File.createTempFile("unic-picked-file-", ".tmp", context.getCacheDir());
            } catch (IOException th) {
                throw newCodedException("unavailable", "cannot stage selected file");
            }
            try {
                try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                    if (input == null) {
                        throw newCodedException("unavailable", "cannot read selected file");
                    }
                    try (FileOutputStream output = new FileOutputStream(staged)) {
                        // Copies in 64 KiB chunks, so no chunk can exceed 65536 bytes.
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            // A stream that keeps returning 0 would otherwise spin this loop
                            // forever; it is treated as an I/O failure.
                            if (read == 0) {
                                throw new IOException("selected file stream made no progress");
                            }
                            if (((long) read) > importLimit) {
                                throw newCodedException("limit_exceeded", "selected file exceeds the import size limit");
                            }
                            output.write(buffer, 0, read);
                            importLimit -= (long) read;
                        }
                    }
                } catch (SecurityException th) {
                    throw newCodedException("permission_denied", "cannot read selected file");
                } catch (IllegalArgumentException th) {
                    throw newCodedException("invalid_argument", "invalid selected file");
                } catch (IOException th) {
                    throw newCodedException("unavailable", "cannot stage selected file");
                }
                // Measured from the file actually written, because the provider gave no usable
                // size.
                long stagedSize = staged.length();
                if (stagedSize < minSize) {
                    throw newCodedException("invalid_argument", "selected image is empty");
                }
                Uri stagedUri = Uri.fromFile(staged);
                // The staged copy is opened by file URI with its measured size. It is deleted as
                // soon as importFileSource returns, so anything the engine reads from it must
                // happen during this call.
                return engine.importFileSource(idempotencyKey, name, true, new ContentUriFileOpener(context, stagedUri, stagedSize, mimeType, null));
            } finally {
                // Runs on success and on every exception, so temporary copies do not pile up in
                // the cache directory.
                staged.delete();
            }
        }
        // Reached only with a known size. optBoolean yields false when argument 7 is absent, so
        // the LAN direct path is opt-in.
        if ((args.optBoolean(7)) && isLanDirectEligible(engine, checkedSize)) {
            UriFileDescriptorResolver descriptorResolver = new UriFileDescriptorResolver(context);
            // If the descriptor cannot be opened or its size does not match, control falls through
            // to the streaming import below.
            if ((descriptorResolver.isReadableWithSize(uri, checkedSize))) {
                // Passes the original URI as a string reference rather than an opener, so no bytes
                // are copied here.
                return engine.importFileReference(idempotencyKey, name, checkedSize, uri.toString());
            }
        }
        // A known size lets the engine read the original URI directly, with no temporary copy.
        return engine.importFileSource(idempotencyKey, name, true, new ContentUriFileOpener(context, uri, checkedSize, mimeType, null));
    }

    /**
     * Re-parses the full engine state on every call and reads settings.value.sync. Any missing key
     * throws JSONException out of the import. It returns true when LAN direct is enabled and
     * either the cross-network cap is 0 or the file exceeds the cap. With a cap of 100000000, a
     * 150000000-byte file qualifies and a 50000000-byte one does not.
     */
    private boolean isLanDirectEligible(Engine engine, long size) throws JSONException {
        JSONObject sync = new JSONObject(engine.getState()).getJSONObject("settings").getJSONObject("value").getJSONObject("sync");
        long crossNetworkMax = sync.getLong("cross_network_file_max_bytes");
        JSONObject lanDirect = sync.getJSONObject("lan_direct");
        return lanDirect.getBoolean("enabled") && (crossNetworkMax == 0 || size > crossNetworkMax);
    }

    /**
     * Without a token the request passes through unchanged. With one, {"id":"a"} becomes
     * {"id":"a","cancel_on_context":true}, and any existing field of that name is overwritten.
     */
    private String buildRequestJson(JSONArray args, CancelToken token) throws JSONException {
        String requestJson = args.getString(0);
        if (token == null) {
            return requestJson;
        }
        return new JSONObject(requestJson).put("cancel_on_context", true).toString();
    }
}
