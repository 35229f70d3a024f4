/*
 * Removes a repeated character from both ends of a string, returning the same instance when
 * nothing is removed.
 */
package unnamed;

public final class StringTrimmer {

    public static String trimChar(String stringToTrim, char charToRemove) {
        int length = stringToTrim.length();
        int startPosition = 0;
        while (startPosition < length && stringToTrim.charAt(startPosition) == charToRemove) {
            startPosition++;
        }
        while (startPosition < length && stringToTrim.charAt(length - 1) == charToRemove) {
            length--;
        }
        // Example: trimChar("//a/b//", '/') gives start 2 and length 5, so "a/b". A string made
        // only of that character becomes empty.
        return startPosition > 0 || length < stringToTrim.length() ? stringToTrim.substring(startPosition, length) : stringToTrim;
    }
}
