/*
 * String utilities: a character substitution through a fixed 32-entry table, list joining with a
 * separator, and MD5 hex digests.
 */
package com.cyrelor.base.core.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

public class StringHelper {
	private static final char[] symbolTable = new char[] {
		'e', 'h', 'A', 'I', 'L', '0', 'l', 'n',
		'm', 's', 't', 'x', 'r', 'Y', 'f', 'O',
		'N', 'Q', 'G', 'j', 'd', 'a', 'P', '9',
                'z', 'i', 'E', 'J', '5', 'u', '3', 'D'
	};

    /*
     * Substitute characters. Maps each character from index 2 on to a
     * symbol, picked by its hex digit value and the parity of the
     * previous character.
     */
    public static String substituteChars( String str ) {

        // Short-circuit for empty strings or nulls
        if ( (str == null) || str.isEmpty() )
            return ("*XyZ1@3");

        StringBuilder result = new StringBuilder( );
        char offset     = '\0'; // Start seed value
        int  index      = 0;    // String index
        int  length     = str.length( );

        // Characters before index 2 are skipped, so inputs of length 1 or 2 give an empty string.
        for ( index = 2; index < length; index++ ) {

            // Process one character
            char  c = str.charAt( index );

            // Hex digit value of the character
            int value;
            // Expects lowercase hex digits: '0'-'9' give 0-9 and 'a'-'f' give 10-15, so the index
            // value*2 plus the previous character's parity stays in 0..31. For "0x1a", '1' gives
            // 1*2+0 = 2, then 'a' gives 10*2+1 = 21 since '1' is 49, odd. Other characters fall
            // outside the table and throw ArrayIndexOutOfBoundsException.
            if ( c > '9' )
                value = c - 87;
            else
               value = c - 48;

            result.append( symbolTable[ (value * 2) + (offset % 2) ] );
            offset = c;
        }

        return (result.toString( ));

    } /* substituteChars */

    public static String join(List<String> stringList, char separator) {
        // Null and empty lists both return null rather than "", a one-element list returns that
        // element alone, and ["a","b"] with ',' gives "a,b".
        if (stringList == null) {
            return null;
        }

        if (stringList.size() == 0) {
            return null;
        }

        StringBuilder sb = new  StringBuilder();
        Iterator<String> iter = stringList.iterator();
        sb.append(iter.next());

        while (iter.hasNext()) {
            sb.append(separator).append(iter.next());
        }

        return sb.toString();
    }

    public static final String md5Hex(final String message) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(message.getBytes());

            byte[] bytes = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte is masked to 0..255 and left-padded to two hex digits, so 0x0a becomes
                // "0a" and the digest is 32 characters.
                String temp = Integer.toHexString(b & 0xff);
                while (temp.length() < 2) {
                    temp = "0" + temp;
                }
                sb.append(temp);
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // An empty string is returned only when no MD5 provider exists.
        return "";
    }
}
