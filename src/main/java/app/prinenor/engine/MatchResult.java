/*
 * Holds the three outcomes of a match: no match, an ambiguous match, or a match that carries a
 * code. None and Ambiguous are singletons with private constructors. All three define value
 * equality, so results can be compared with equals.
 */
package app.prinenor.engine;

import kotlin.jvm.internal.Intrinsics;

public interface MatchResult {
   /**
    * Singleton for an ambiguous outcome. equals accepts any Ambiguous, and hashCode returns a
    * fixed constant, which agrees with equals because all instances are equal.
    */
   public static final class Ambiguous implements app.prinenor.engine.MatchResult {
      public static final app.prinenor.engine.MatchResult.Ambiguous INSTANCE = new app.prinenor.engine.MatchResult.Ambiguous();

      private Ambiguous() {
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else {
            return !(other instanceof MatchResult.Ambiguous) ? false : true;
         }
      }

      @Override
      public int hashCode() {
         return -448751472;
      }

      @Override
      public String toString() {
         return "Ambiguous";
      }
   }

   /**
    * Outcome that carries a non-null code. Two Match values are equal exactly when their codes are
    * equal, and hashCode uses the code's hash to agree with that.
    */
   public static final class Match implements app.prinenor.engine.MatchResult {
      private final String code;

      public Match(String code) {
         Intrinsics.checkNotNullParameter(code, "code");
         this.code = code;
      }

      public final String getCode() {
         return this.code;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof MatchResult.Match)) {
            return false;
         } else {
            app.prinenor.engine.MatchResult.Match that = (app.prinenor.engine.MatchResult.Match)other;
            return !Intrinsics.areEqual(this.code, that.code) ? false : true;
         }
      }

      @Override
      public int hashCode() {
         return this.code.hashCode();
      }

      @Override
      public String toString() {
         // Renders the value in the form Match(code=...); code "42" gives "Match(code=42)".
         StringBuilder builder = new StringBuilder();
         builder.append("Match(code=");
         builder.append(this.code);
         builder.append(")");
         return builder.toString();
      }
   }

   /**
    * Singleton for the no-match outcome, with the same equality rules as Ambiguous.
    */
   public static final class None implements app.prinenor.engine.MatchResult {
      public static final app.prinenor.engine.MatchResult.None INSTANCE = new app.prinenor.engine.MatchResult.None();

      private None() {
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else {
            return !(other instanceof MatchResult.None) ? false : true;
         }
      }

      @Override
      public int hashCode() {
         return 1555733044;
      }

      @Override
      public String toString() {
         return "None";
      }
   }
}
