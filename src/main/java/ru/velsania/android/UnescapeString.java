/*
 * Scans the input once, copying ordinary characters and replacing each backslash sequence with the
 * character it encodes. After an escape that consumes digits or braces, i is moved to the last
 * character consumed, so the loop's increment resumes just past it.
 */
package ru.velsania.android;

/**
 * Turns the Perl-style backslash escapes of a server reply into the characters they stand for.
 */
public class UnescapeString {

    /**
     * Handles \\, \", \', \/, \n, \t, \r, \f, \b, \a, \e, \0 with octal digits, \xHH, \x{HHHH},
     * \\uHHHH and \cX. An unknown escape keeps the escaped character; a trailing backslash stays.
     */
    public static String unescape_perl_string(String oldstr) {
        StringBuilder newstr = new StringBuilder(oldstr.length());
        int len = oldstr.length();
        for (int i = 0; i < len; i++) {
            char ch = oldstr.charAt(i);
            // A backslash that is the very last character is copied as is, like every character
            // that is not a backslash.
            if (ch != '\\' || i + 1 >= len) {
                newstr.append(ch);
                continue;
            }
            ch = oldstr.charAt(++i);
            switch (ch) {
                case 'n': newstr.append('\n'); break;
                case 't': newstr.append('\t'); break;
                case 'r': newstr.append('\r'); break;
                case 'f': newstr.append('\f'); break;
                case 'b': newstr.append('\b'); break;
                case 'a': newstr.append('\007'); break;
                case 'e': newstr.append('\033'); break;
                case 'c':
                    if (i + 1 < len) {
                        // The next character is upper-cased and XORed with 64, so \cA and \ca give
                        // 1 and \c[ gives 27. A \c at the end keeps the c.
                        newstr.append((char) (Character.toUpperCase(oldstr.charAt(++i)) ^ 64));
                    } else {
                        newstr.append(ch);
                    }
                    break;
                // Octal takes up to three digits, starting with this one, so \101 gives 'A' (65),
                // and \0 followed by a non-digit gives the zero character.
                case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': {
                    int end = i;
                    while (end < len && end < i + 3 && oldstr.charAt(end) >= '0' && oldstr.charAt(end) <= '7')
                        end++;
                    newstr.append((char) Integer.parseInt(oldstr.substring(i, end), 8));
                    i = end - 1;
                    break;
                }
                case 'x': {
                    int start = i + 1;
                    int end;
                    // With braces, the hex digits between them form a code point, appended as a
                    // surrogate pair above 0xFFFF. Without a closing brace only the x is kept, and
                    // the brace and what follows are copied as text.
                    if (start < len && oldstr.charAt(start) == '{') {
                        end = oldstr.indexOf('}', start);
                        if (end < 0) {
                            newstr.append(ch);
                            break;
                        }
                        // Empty or non-hex contents make parseInt throw NumberFormatException,
                        // which reaches the caller.
                        newstr.appendCodePoint(Integer.parseInt(oldstr.substring(start + 1, end), 16));
                        i = end;
                    } else {
                        // Without braces, up to two hex digits are read, so \x41g gives "Ag"; with
                        // no digits at all the x is kept.
                        end = start;
                        while (end < len && end < start + 2 && Character.digit(oldstr.charAt(end), 16) >= 0)
                            end++;
                        if (end == start) {
                            newstr.append(ch);
                            break;
                        }
                        newstr.append((char) Integer.parseInt(oldstr.substring(start, end), 16));
                        i = end - 1;
                    }
                    break;
                }
                case 'u': {
                    // Exactly four hex digits are required; with fewer, the u is kept and the text
                    // after it is copied as it stands.
                    if (i + 4 < len && oldstr.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                        newstr.append((char) Integer.parseInt(oldstr.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        newstr.append(ch);
                    }
                    break;
                }
                default:
                    newstr.append(ch);
                    break;
            }
        }
        return newstr.toString();
    }
}
