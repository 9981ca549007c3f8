package ru.zaldania.utils;

/**
 * Russian word forms.
 */
public class Lexical {

    /**
     * Picks the plural form for n out of {one, few, many}: 1, 21, 101 take forms[0]; 2-4, 22-24
     * take forms[1]; 0, 5-20, 25-30, 111-114 take forms[2].
     */
    public static String declOfNum(int n, String[] forms) {
        int tens = Math.abs(n) % 100;
        int units = tens % 10;
        if (tens > 10 && tens < 20) {
            return forms[2];
        }
        if (units == 1) {
            return forms[0];
        }
        if (units >= 2 && units <= 4) {
            return forms[1];
        }
        return forms[2];
    }
}
