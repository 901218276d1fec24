/**
 * Wraps a mutable string with a byte of flags, offering concatenation and filling of
 * backslash-digit placeholders; append changes the receiver, while plus, plusText, substitute and
 * substituteOne return new Text objects.
 */
public class Text {
   String text;
   public byte flags;
   int cursor = 0;
   int id;

   public Text(String text, int flags) {
      this.text = text;
      this.flags = (byte)flags;
   }

   public static Text fromString(String value, int flags) {
      Text result = new Text();
      result.text = value;
      result.flags = (byte)flags;
      return result;
   }

   public Text() {
      this.text = "";
   }

   public Text append(Text other) {
      // Changes and returns the receiver itself, unlike plus.
      this.text = (new StringBuffer()).append(this.text).append(other.text).toString();
      return this;
   }

   public short charAt(int index) {
      // Indexes at or past the end give 0 instead of throwing.
      return index < this.text.length()?(short)this.text.charAt(index):0;
   }

   // Replaces each "\N" placeholder with args[N]
   public Text substitute(Text[] args) {
      // Text before each placeholder is copied, then the placeholder is replaced.
      String result = "";
      String template = this.text;
      for(int i = 0; this.text.length() > 0 && i < this.text.length(); ++i) {
         if(this.charAt(i) == 92) {
            // Only one digit is read, so placeholders run from \0 to \9; for "Hi \0!" with args
            // {"Bob"} the result is "Hi Bob!".
            int argIndex = this.charAt(i + 1) - 48;
            if(i > 0) {
               result = (new StringBuffer()).append(result).append(this.text.substring(0, i)).toString();
            }

            result = (new StringBuffer()).append(result).append(args[argIndex]).toString();
            this.text = this.text.substring(i + 2);
            // The text is cut just past the placeholder and, after the loop's increment, the scan
            // restarts at index 0 of the remainder.
            i = -1;
         }
      }

      if(this.text.length() > 0) {
         result = (new StringBuffer()).append(result).append(this.text).toString();
      }

      // The receiver keeps its template, so it can be filled again; only the copy holds the result.
      this.text = template;
      Text copy = new Text();
      copy.text = result;
      return copy;
   }

   public Text substituteOne(String value) {
      // The value inherits this Text's flags and fills placeholder \0.
      Text[] args = new Text[]{new Text(value, this.getFlags())};
      return this.substitute(args);
   }

   public Text plus(Text other) {
      Text result = new Text();
      result.text = this.text;
      result.append(other);
      return result;
   }

   public String toString() {
      return this.text;
   }

   public int getFlags() {
      // The stored byte keeps the low 8 bits and the mask drops the top one, so flags given as 200
      // are read back as 72.
      return this.flags & 127;
   }

   public Text plusText(String value) {
      return this.plus(fromString(value, this.getFlags()));
   }
}
