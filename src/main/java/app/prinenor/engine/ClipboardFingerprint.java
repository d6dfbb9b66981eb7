/*
 * Builds a fingerprint of clipboard contents and tags clips with a random write id, so that a clip
 * written here can be recognized when it is read back. fingerprint turns the label, the stored
 * write id, the MIME types and each item's text, HTML, URI and intent into one length-prefixed
 * string. It hashes that string through sha256Hex and puts the timestamp and item count in front
 * of the hash. The write id is part of the hashed text, so withWriteId must run before a clip is
 * fingerprinted. matchesWriteId returns a fingerprint only for a clip that carries the given id.
 */
package app.prinenor.engine;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.PersistableBundle;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.Charsets;

public abstract class ClipboardFingerprint {
   /**
    * Returns "timestamp:itemCount:hash". For example, a clip stamped 1000 with 2 items gives
    * "1000:2:" followed by 64 hex digits. A null clip and a clip with no items both give "empty",
    * so these two cases compare equal.
    */
   public static final String fingerprint(ClipData clip) {
      if (clip != null && clip.getItemCount() != 0) {
         long timestamp = clip.getDescription().getTimestamp();
         StringBuilder builder = new StringBuilder();
         CharSequence label = clip.getDescription().getLabel();
         appendPart(builder, label);
         BaseBundle extras = clip.getDescription().getExtras();
         CharSequence part;
         if (extras != null) {
            part = extras.getString("app.prinenor.engine.CLIPBOARD_WRITE_ID");
         } else {
            part = null;
         }

         appendPart(builder, part);
         // The type count goes in front of the types, so the list has a fixed prefix: one type
         // "text/plain" appends "1:10:text/plain".
         builder.append(clip.getDescription().getMimeTypeCount());
         builder.append(':');
         int n = clip.getDescription().getMimeTypeCount();

         int i;
         for(i = 0; i < n; ++i) {
            appendPart(builder, clip.getDescription().getMimeType(i));
         }

         i = clip.getItemCount();

         for(n = 0; n < i; ++n) {
            ClipData.Item item = clip.getItemAt(n);
            appendPart(builder, item.getText());
            appendPart(builder, item.getHtmlText());
            Uri uri = item.getUri();
            // A missing URI or intent still appends "-1:" instead of being skipped, so every item
            // adds exactly four parts and no field can slide into the next item's slots.
            if (uri != null) {
               part = uri.toString();
            } else {
               part = null;
            }

            appendPart(builder, part);
            Intent intent = item.getIntent();
            if (intent != null) {
               part = intent.toUri(0);
            } else {
               part = null;
            }

            appendPart(builder, part);
         }

         String text = builder.toString();
         int itemCount = clip.getItemCount();
         Charset charset = Charsets.UTF_8;
         byte[] bytes = text.getBytes(charset);
         Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
         StringBuilder result = new StringBuilder();
         result.append(timestamp);
         result.append(":");
         result.append(itemCount);
         result.append(":");
         result.append(sha256Hex(bytes));
         return result.toString();
      } else {
         return "empty";
      }
   }

   /**
    * Writes the part's length, a colon, then the part itself, using -1 for null so that null
    * ("-1:") differs from empty ("0:"). The prefix keeps joined parts unambiguous: "a" then "bc"
    * gives "1:a2:bc", while "ab" then "c" gives "2:ab1:c".
    */
   private static final void appendPart(StringBuilder builder, CharSequence sequence) {
      int length;
      if (sequence != null) {
         length = sequence.length();
      } else {
         length = -1;
      }

      builder.append(length);
      builder.append(':');
      if (sequence == null) {
         sequence = "";
      }

      builder.append(sequence);
   }

   /**
    * Stores a fresh random UUID string under the write-id key, replacing any earlier one, and
    * creates the extras bundle when there is none. The clip's description is changed in place, and
    * the id is returned for a later matchesWriteId call.
    */
   public static final String withWriteId(ClipData clip) {
      Intrinsics.checkNotNullParameter(clip, "<this>");
      String writeId = UUID.randomUUID().toString();
      Intrinsics.checkNotNullExpressionValue(writeId, "toString(...)");
      ClipDescription description = clip.getDescription();
      PersistableBundle existing = clip.getDescription().getExtras();
      Object extras = existing;
      if (existing == null) {
         extras = new PersistableBundle();
      }

      ((BaseBundle)extras).putString("app.prinenor.engine.CLIPBOARD_WRITE_ID", writeId);
      description.setExtras((PersistableBundle)extras);
      return writeId;
   }

   /**
    * Returns the SHA-256 digest as 64 lowercase hex characters, two per byte; %02x on a Byte
    * prints a negative byte as its unsigned value, so -1 becomes "ff".
    */
   public static final String sha256Hex(byte[] bytes) {
      try {
         Intrinsics.checkNotNullParameter(bytes, "bytes");
         byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
         StringBuilder builder = new StringBuilder(digest.length * 2);
         int length = digest.length;

         for(int i = 0; i < length; ++i) {
            Object[] formatArgs = new Object[]{digest[i]};
            StringCompanionObject companion = StringCompanionObject.INSTANCE;
            String hex = String.format("%02x", Arrays.copyOf(formatArgs, 1));
            Intrinsics.checkNotNullExpressionValue(hex, "format(...)");
            builder.append(hex);
         }

         String result = builder.toString();
         Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
         return result;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns the fingerprint when the clip's stored write id equals writeId, otherwise null.
    * Because writeId is checked non-null, a null clip, a missing description or missing extras
    * always gives null.
    */
   public static final String matchesWriteId(ClipData clip, String writeId) {
      Intrinsics.checkNotNullParameter(writeId, "writeId");
      CharSequence storedId;
      if (clip != null) {
         ClipDescription description = clip.getDescription();
         if (description != null) {
            BaseBundle extras = description.getExtras();
            if (extras != null) {
               storedId = extras.getString("app.prinenor.engine.CLIPBOARD_WRITE_ID");
               return !Intrinsics.areEqual(storedId, writeId) ? null : fingerprint(clip);
            }
         }
      }

      storedId = null;
      return !Intrinsics.areEqual(storedId, writeId) ? null : fingerprint(clip);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
