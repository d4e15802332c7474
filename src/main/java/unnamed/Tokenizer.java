/*
 * Splits a string into tokens at delimiter characters and also exposes them as an Enumeration.
 * Whitespace is the default delimiter set. hasMoreTokens stores where the next token begins in
 * matchPos so the following nextToken can reuse it instead of skipping delimiters again. Both
 * public constructors pass returnDelims false, so delimiters are never returned as tokens.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class Tokenizer implements Enumeration {
   private int pos = 0;
   private String str;
   private int length;
   private String delims;
   private boolean returnDelims;
   private boolean tokenPending = false;
   /**
    * Token start found by hasMoreTokens, or -1 when none is cached.
    */
   private int matchPos = -1;
   // highest delimiter character, lets most characters skip the indexOf lookup
   private char maxDelim;

   /**
    * For delimiters ',;' maxDelim is ';', so any char above it counts as a token char without an
    * indexOf call.
    */
   private void computeMaxDelim() {
      if(this.delims == null) {
         this.maxDelim = 0;
      } else {
         char max = 0;

         for(int index = 0; index < this.delims.length(); ++index) {
            char ch;
            if(max < (ch = this.delims.charAt(index))) {
               max = ch;
            }
         }

         this.maxDelim = max;
      }
   }

   private Tokenizer(String str, String delims, boolean returnDelims) {
      this.str = str;
      this.length = str.length();
      this.delims = delims;
      this.returnDelims = returnDelims;
      this.computeMaxDelim();
   }

   public Tokenizer(String str, String delims) {
      this(str, delims, false);
   }

   public Tokenizer(String str) {
      this(str, " \t\n\r\f", false);
   }

   /**
    * Index of the first non-delimiter at or after start, or length when only delimiters remain.
    */
   private int skipDelims(int start) {
      if(this.delims == null) {
         throw new NullPointerException();
      } else {
         int position;
         char ch;
         for(position = start; !this.returnDelims && position < this.length && (ch = this.str.charAt(position)) <= this.maxDelim && this.delims.indexOf(ch) >= 0; ++position) {
            ;
         }

         return position;
      }
   }

   /**
    * Index just past the token beginning at start, that is of the next delimiter or the end.
    */
   private int scanToken(int start) {
      int position;
      char ch;
      for(position = start; position < this.length && ((ch = this.str.charAt(position)) > this.maxDelim || this.delims.indexOf(ch) < 0); ++position) {
         ;
      }

      if(this.returnDelims && start == position && (ch = this.str.charAt(position)) <= this.maxDelim && this.delims.indexOf(ch) >= 0) {
         ++position;
      }

      return position;
   }

   public final boolean hasMoreTokens() {
      this.matchPos = this.skipDelims(this.pos);
      return this.matchPos < this.length;
   }

   /**
    * With delimiter ',' on 'a,,b', the first call gives 'a' and the second skips both commas to
    * give 'b'; a third throws NoSuchElementException.
    */
   public final String nextToken() {
      if(this.matchPos >= 0 && !this.tokenPending) {
         this.pos = this.matchPos;
      } else {
         this.pos = this.skipDelims(this.pos);
      }

      this.tokenPending = false;
      this.matchPos = -1;
      if(this.pos >= this.length) {
         throw new NoSuchElementException();
      } else {
         int start = this.pos;
         this.pos = this.scanToken(this.pos);
         return this.str.substring(start, this.pos);
      }
   }

   public final boolean hasMoreElements() {
      return this.hasMoreTokens();
   }

   public final Object nextElement() {
      return this.nextToken();
   }

   /**
    * Counts from pos without moving it: after one nextToken on 'a b c' it returns 2.
    */
   public final int countTokens() {
      int count = 0;
      int position = this.pos;

      while(position < this.length) {
         int tokenStart;
         if((tokenStart = this.skipDelims(position)) >= this.length) {
            break;
         }

         position = this.scanToken(tokenStart);
         ++count;
      }

      return count;
   }
}
