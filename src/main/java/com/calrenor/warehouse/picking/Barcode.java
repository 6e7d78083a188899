/*
 * Normalizes scanner input and decides whether a scan matches an expected code. normalize is the
 * first step for matching, candidate building and measured-barcode parsing alike. matches compares
 * the candidates built from the scan with the normalized expected code or its digits.
 * parseMeasured splits a 13-digit code that starts with 28 into product, measure and check-digit
 * parts.
 */
package com.calrenor.warehouse.picking;

import java.util.ArrayList;
import java.util.List;

final class Barcode {
    private Barcode() {
    }

    static String normalize(String value) {
        String source = value == null ? "" : value;
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < source.length(); index++) {
            char item = source.charAt(index);
            // Fullwidth digits U+FF10 to U+FF19 shift down by 0xFEE0 onto ASCII '0' to '9', so the
            // later digit filters keep them.
            if (item >= 0xff10 && item <= 0xff19) {
                item -= 0xfee0;
            }
            // Control characters and zero-width, direction and other invisible formatting marks
            // are dropped, and so is whitespace anywhere in the text, not only at the ends.
            boolean hidden = item <= 0x1f
                || (item >= 0x7f && item <= 0x9f)
                || (item >= 0x200b && item <= 0x200f)
                || (item >= 0x202a && item <= 0x202e)
                || (item >= 0x2060 && item <= 0x206f)
                || item == 0xfeff;
            if (!hidden && !Character.isWhitespace(item)) {
                builder.append(item);
            }
        }
        String current = builder.toString().trim();
        // Each pass drops a three-character prefix that starts with ']', such as a symbology
        // identifier, but only while more than three characters remain, so a bare ']C1' is kept.
        while (current.length() > 3 && current.charAt(0) == ']') {
            current = current.substring(3);
        }
        return current;
    }

    static boolean matches(String expected, String scanned) {
        String normalizedExpected = normalize(expected);
        String expectedDigits = normalizedExpected.replaceAll("\\D", "");
        // The expected digit count sets the window length for candidates, or the full normalized
        // length when there are no digits. A candidate then matches either the exact normalized
        // text or those digits alone.
        int length = expectedDigits.length() > 0 ? expectedDigits.length() : normalizedExpected.length();
        for (String candidate : candidates(scanned, length)) {
            if (candidate.equals(normalizedExpected) || (expectedDigits.length() > 0 && candidate.equals(expectedDigits))) {
                return true;
            }
        }
        return false;
    }

    static List<String> candidates(String scanned, int length) {
        List<String> result = new ArrayList<>();
        add(result, normalize(scanned));
        String digits = normalize(scanned).replaceAll("\\D", "");
        add(result, digits);
        // A length of zero or less falls back to windows of 14, 13, 12 and 8 digits.
        int[] lengths = length > 0 ? new int[]{length} : new int[]{14, 13, 12, 8};
        for (int itemLength : lengths) {
            if (itemLength <= 0 || digits.length() < itemLength) {
                continue;
            }
            // Every contiguous window is added. For example, a 13-digit window over a 16-digit
            // scan yields 4 candidates, at offsets 0 to 3.
            for (int offset = 0; offset <= digits.length() - itemLength; offset++) {
                add(result, digits.substring(offset, offset + itemLength));
            }
        }
        return result;
    }

    static MeasuredBarcode parseMeasured(String value) {
        String raw = normalize(value);
        String digits = raw.replaceAll("\\D", "");
        // Only exactly 13 digits starting with 28 are read: digits 0-6 are the product code, 7-11
        // the measure and 12 the check digit.
        if (!digits.matches("^28\\d{11}$")) {
            return null;
        }
        String measure = digits.substring(7, 12);
        int weightGram;
        try {
            weightGram = Integer.parseInt(measure);
        } catch (Exception exception) {
            return null;
        }
        // A zero measure yields null, but a wrong check digit does not; checkDigitValid reports
        // it.
        if (weightGram <= 0) {
            return null;
        }
        String expected = ean13CheckDigit(digits);
        return new MeasuredBarcode(
            raw,
            digits,
            digits.substring(0, 7),
            measure,
            weightGram,
            digits.substring(12),
            expected,
            expected.equals(digits.substring(12))
        );
    }

    private static void add(List<String> target, String value) {
        if (value != null && value.length() != 0 && !target.contains(value)) {
            target.add(value);
        }
    }

    /**
     * Digits at even indexes weigh 1 and those at odd indexes weigh 3. For 281234501250 the sum is
     * 65, so the digit is (10 - 5) % 10 = 5. A non-digit returns an empty string, which never
     * equals the scanned check digit.
     */
    private static String ean13CheckDigit(String base) {
        int sum = 0;
        for (int index = 0; index < 12; index++) {
            int digit = Character.digit(base.charAt(index), 10);
            if (digit < 0) {
                return "";
            }
            sum += index % 2 == 0 ? digit : digit * 3;
        }
        return String.valueOf((10 - sum % 10) % 10);
    }

    static final class MeasuredBarcode {
        final String raw;
        final String digits;
        final String productCode;
        final String measureText;
        final int measureValue;
        final String checkDigit;
        final String expectedCheckDigit;
        final boolean checkDigitValid;

        MeasuredBarcode(
            String raw,
            String digits,
            String productCode,
            String measureText,
            int measureValue,
            String checkDigit,
            String expectedCheckDigit,
            boolean checkDigitValid
        ) {
            this.raw = raw;
            this.digits = digits;
            this.productCode = productCode;
            this.measureText = measureText;
            this.measureValue = measureValue;
            this.checkDigit = checkDigit;
            this.expectedCheckDigit = expectedCheckDigit;
            this.checkDigitValid = checkDigitValid;
        }
    }
}
