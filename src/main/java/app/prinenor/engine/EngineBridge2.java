/*
 * Exposes engine operations as typed Java methods that all go through one two-argument function
 * given to the constructor. Each method checks its required parameters, then passes the operation
 * name and its arguments, encoded by JsonArrays.toJsonArray, to that function. It returns the
 * function's result as a String, or drops it for void operations. The bridge holds no state
 * besides the function, so the calls are independent of one another. Parameters typed Void only
 * fill a signature and are never forwarded.
 */
package app.prinenor.engine;

import java.util.Arrays;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class EngineBridge2 {
   /**
    * The single entry point for every operation; it receives the method name first and the encoded
    * argument array second.
    */
   private final Function2 invoker;

   public EngineBridge2(Function2 invoke) {
      Intrinsics.checkNotNullParameter(invoke, "invoke");
      this.invoker = invoke;
   }

   /**
    * Copies the varargs, encodes them as one array and casts the function's result to String, so a
    * non-String result fails here with ClassCastException. An operation with no arguments still
    * passes the encoding of an empty argument array.
    */
   private final String call(String method, Object ... args) {
      Function2 function = this.invoker;
      return (String)function.invoke(method, JsonArrays.toJsonArray(Arrays.copyOf(args, args.length)));
   }

   /**
    * Follows the same path as call but drops the returned string, so the engine's reply to a void
    * operation is never examined.
    */
   private final void callVoid(String method, Object ... args) {
      this.call(method, Arrays.copyOf(args, args.length));
   }

   public String approveDevice(String requestJSON) {
      // The Intrinsics checks throw before the invoker runs, so a null required argument never
      // reaches the engine.
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("approveDevice", requestJSON);
   }

   public void cancelPairingCode() {
      this.callVoid("cancelPairingCode");
   }

   public void clearHistoryPreviews() {
      this.callVoid("clearHistoryPreviews");
   }

   public String commitContent(String requestJSON, String extra) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      // extra is not null-checked and may be passed through as null, unlike requestJSON.
      return this.call("commitContent", requestJSON, extra);
   }

   /**
    * Both the path and the device-id JSON are required, and they are sent in that order.
    */
   public String commitSharedItem(String path, String deviceIDsJSON) {
      Intrinsics.checkNotNullParameter(path, "path");
      Intrinsics.checkNotNullParameter(deviceIDsJSON, "deviceIDsJSON");
      return this.call("commitSharedItem", path, deviceIDsJSON);
   }

   /**
    * The Void argument is dropped, so only requestJSON reaches the engine.
    */
   public String countHistorySearches(Void unused, String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("countHistorySearches", requestJSON);
   }

   public String createPairingCode(Void unused) {
      return this.call("createPairingCode");
   }

   public String deleteCloudAccount() {
      return this.call("deleteCloudAccount");
   }

   /**
    * Both the history id and the expected revision are required, and the engine's reply is
    * discarded.
    */
   public void deleteHistoryItem(String historyID, String expectedRevision) {
      Intrinsics.checkNotNullParameter(historyID, "historyID");
      Intrinsics.checkNotNullParameter(expectedRevision, "expectedRevision");
      this.callVoid("deleteHistoryItem", historyID, expectedRevision);
   }

   public void dismissReceived(String receiptID) {
      Intrinsics.checkNotNullParameter(receiptID, "receiptID");
      this.callVoid("dismissReceived", receiptID);
   }

   public String ensureCloudRelay() {
      return this.call("ensureCloudRelay");
   }

   public String exportDiagnosticArchive(String metaJSON) {
      Intrinsics.checkNotNullParameter(metaJSON, "metaJSON");
      return this.call("exportDiagnosticArchive", metaJSON);
   }

   public String exportHistoryImagePreview(String historyID) {
      Intrinsics.checkNotNullParameter(historyID, "historyID");
      return this.call("exportHistoryImagePreview", historyID);
   }

   public String exportPairingTicket(Void unused) {
      return this.call("exportPairingTicket");
   }

   public String exportRecentDiagnosticLogs() {
      return this.call("exportRecentDiagnosticLogs");
   }

   public String finishCloudLogin(String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("finishCloudLogin", requestJSON);
   }

   public String getCapabilities() {
      return this.call("getCapabilities");
   }

   public String getCloudRelayUsage() {
      return this.call("getCloudRelayUsage");
   }

   public String getCloudStatus() {
      return this.call("getCloudStatus");
   }

   public String getDiagnosticLogLevelState() {
      return this.call("getDiagnosticLogLevelState");
   }

   public String getFileCacheState() {
      return this.call("getFileCacheState");
   }

   public String getHistoryItem(String historyID) {
      Intrinsics.checkNotNullParameter(historyID, "historyID");
      return this.call("getHistoryItem", historyID);
   }

   public String getOperation(String operationID) {
      Intrinsics.checkNotNullParameter(operationID, "operationID");
      return this.call("getOperation", operationID);
   }

   public String getPairingCode() {
      return this.call("getPairingCode");
   }

   public String getState() {
      return this.call("getState");
   }

   public String getTelemetryState() {
      return this.call("getTelemetryState");
   }

   public String historyFileMetadata(String historyID) {
      Intrinsics.checkNotNullParameter(historyID, "historyID");
      return this.call("historyFileMetadata", historyID);
   }

   /**
    * The boolean is boxed by the varargs call and encoded in the same array as the string.
    */
   public void ignoreCandidate(String deviceID, boolean ignored) {
      Intrinsics.checkNotNullParameter(deviceID, "deviceID");
      this.callVoid("ignoreCandidate", deviceID, ignored);
   }

   /**
    * Arguments are forwarded in a different order from the parameters: extra goes before option
    * and otherOption. The engine therefore sees name, mime, uri, size, version, extra, option,
    * otherOption. extra is the only string that is not checked and may be null.
    */
   public String importFileSource(String name, String mime, String uri, long size, String version, boolean option, String extra, boolean otherOption) {
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(mime, "mime");
      Intrinsics.checkNotNullParameter(uri, "uri");
      Intrinsics.checkNotNullParameter(version, "version");
      return this.call("importFileSource", name, mime, uri, size, version, extra, option, otherOption);
   }

   /**
    * text, html and observationKey must be non-null; only extra may be null, and the four are sent
    * in parameter order.
    */
   public String importText(String text, String html, String observationKey, String extra) {
      Intrinsics.checkNotNullParameter(text, "text");
      Intrinsics.checkNotNullParameter(html, "html");
      Intrinsics.checkNotNullParameter(observationKey, "observationKey");
      return this.call("importText", text, html, observationKey, extra);
   }

   public String joinByCode(Void unused, String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("joinByCode", requestJSON);
   }

   public String joinByTicket(Void unused, String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("joinByTicket", requestJSON);
   }

   public String listActions() {
      return this.call("listActions");
   }

   public String listCandidates() {
      return this.call("listCandidates");
   }

   public String listDevices() {
      return this.call("listDevices");
   }

   public String listHistory(String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("listHistory", requestJSON);
   }

   /**
    * limit is sent as a boxed long in the second position, after the history id.
    */
   public String listHistoryFolder(String historyID, long limit) {
      Intrinsics.checkNotNullParameter(historyID, "historyID");
      return this.call("listHistoryFolder", historyID, limit);
   }

   public String listHistoryTags() {
      return this.call("listHistoryTags");
   }

   public String listReceived() {
      return this.call("listReceived");
   }

   public String logoutCloud() {
      return this.call("logoutCloud");
   }

   public String pairCandidate(String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("pairCandidate", requestJSON);
   }

   public String readHistoryFullText(String historyID, long limit) {
      Intrinsics.checkNotNullParameter(historyID, "historyID");
      return this.call("readHistoryFullText", historyID, limit);
   }

   public String readHistoryTextPreview(String historyID, long limit) {
      Intrinsics.checkNotNullParameter(historyID, "historyID");
      return this.call("readHistoryTextPreview", historyID, limit);
   }

   public void reconcileHistoryPreviews() {
      this.callVoid("reconcileHistoryPreviews");
   }

   /**
    * The reply to recordException is discarded, so the caller cannot tell from this method whether
    * the payload was accepted.
    */
   public void recordException(String payloadJSON) {
      Intrinsics.checkNotNullParameter(payloadJSON, "payloadJSON");
      this.callVoid("recordException", payloadJSON);
   }

   public void refreshRelay() {
      this.callVoid("refreshRelay");
   }

   public void releaseContent(String leaseID) {
      Intrinsics.checkNotNullParameter(leaseID, "leaseID");
      this.callVoid("releaseContent", leaseID);
   }

   public String renameDevice(String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("renameDevice", requestJSON);
   }

   public String resendHistoryItem(String requestJSON, String extra) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("resendHistoryItem", requestJSON, extra);
   }

   /**
    * As with the other methods that take Void, the first argument is ignored.
    */
   public String runAction(Void unused, String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("runAction", requestJSON);
   }

   public String searchHistory(Void unused, String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("searchHistory", requestJSON);
   }

   public String setBindingSync(String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("setBindingSync", requestJSON);
   }

   /**
    * Sends level, duration and option in parameter order, with duration and option boxed.
    */
   public String setLocalLogLevelOverride(String level, long duration, boolean option) {
      Intrinsics.checkNotNullParameter(level, "level");
      return this.call("setLocalLogLevelOverride", level, duration, option);
   }

   /**
    * The boolean is the only argument and is boxed into the array.
    */
   public String setTelemetryEnabled(boolean enabled) {
      return this.call("setTelemetryEnabled", enabled);
   }

   /**
    * option is sent after historyID as a boxed boolean.
    */
   public String stageHistoryExport(String historyID, boolean option) {
      Intrinsics.checkNotNullParameter(historyID, "historyID");
      return this.call("stageHistoryExport", historyID, option);
   }

   /**
    * Declared void, so whatever the engine returns for unpairDevice is dropped by callVoid.
    */
   public void unpairDevice(String deviceID, long option) {
      Intrinsics.checkNotNullParameter(deviceID, "deviceID");
      this.callVoid("unpairDevice", deviceID, option);
   }

   public String updateHistoryItem(String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("updateHistoryItem", requestJSON);
   }

   public String updateSettings(String requestJSON) {
      Intrinsics.checkNotNullParameter(requestJSON, "requestJSON");
      return this.call("updateSettings", requestJSON);
   }
}
