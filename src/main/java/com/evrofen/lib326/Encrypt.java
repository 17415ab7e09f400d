/*
 * Encodes a numeric string as a five-character checksum part followed by a scrambled, scaled form
 * of the number.
 */
package com.evrofen.lib326;

public class Encrypt {
    public static final String moriNumberEncode(String number) {
        String result = "";
        // Only numeric input is encoded
        try {
            Long.valueOf(number).longValue();
        } catch (NumberFormatException e) {
            return result;
        }
        int sum = 99999;
        // Adds each digit of "1"+number to 99999; "1234567" adds 29, giving 100028, and so 300837
        // is passed on with 5.
        for (char chStr : ("1" + number).toCharArray()) {
            sum += Integer.valueOf(String.valueOf(chStr)).intValue();
        }
        String hugou = StringUtils326.right(String.valueOf((sum + 251) * 3), 5);
        char[] chArray = "1".concat(number).toCharArray();
        // Swaps the 5th and 7th digits of number, which must have at least seven; "11234567"
        // becomes "11234765".
        char temp = chArray[5];
        chArray[5] = chArray[7];
        chArray[7] = temp;
        String chgString = String.valueOf((Long.valueOf(String.valueOf(chArray)).longValue() - 2383162196L) * 71);
        // Inserts '7' after three characters and '2' after six, then triples.
        long chgNumber = Long.valueOf(chgString.substring(0, 3) + String.valueOf(7) + chgString.substring(3, 6) + String.valueOf(2) + chgString.substring(6)).longValue() * 3;
        result = hugou + String.valueOf(chgNumber);
        return result;
    }
}
