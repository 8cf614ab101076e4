/*
 * Spells a non-negative long as Arabic words. The number is zero-padded to twelve digits and split
 * into four three-digit groups: billions, millions, thousands and the last three digits.
 * groupToWords spells each group from 0 to 999. toArabicWords adds a scale word to each group and
 * joins the non-empty parts with " و ". Zero is handled before any grouping, and a thousands group
 * of 1 or 2 uses a fixed word instead of a spelled group.
 */
package galnotia.yemoney.network;

import java.text.DecimalFormat;

public class ArabicNumberWords {

    /**
     * Indexed by the tens digit 0–9. Index 0 is empty so a group with no tens adds nothing. Index
     * 1 is never reached from groupToWords, because 10–19 are taken from unitsWords.
     */
    private static final String[] tensWords =
            {
                    "",
                    " عشرة",
                    " عشرين",
                    " ثلاثين",
                    " اربعين",
                    " خمسين",
                    " ستين",
                    " سبعون",
                    " ثمانون",
                    " تسعين"
            };

    /**
     * Covers 0–19 so each teen has its own entry. groupToWords also uses it for the hundreds digit
     * 3–9 in front of the word for hundred.
     */
    private static final String[] unitsWords =
            {
                    "",
                    " واحد",
                    " اثنين",
                    " ثلاثة",
                    " اربعة",
                    " خمسة",
                    " ستة",
                    " سبعة",
                    " ثمانية",
                    " تسعة",
                    " عشرة",
                    " احدى عشر",
                    " اثنى عشر",
                    " ثلاثة عشر",
                    " اربعة عشر",
                    " خمسة عشر",
                    " ستة عشر",
                    " سبعة عشر",
                    " ثمانية عشر",
                    " تسعة عشر"
            };

    /**
     * Returns "" for 0, which lets callers skip empty groups. Example for 345: 345 % 100 = 45 is
     * 20 or more, so the result is unitsWords[5] + " و " + tensWords[4]; value becomes 3, giving
     * unitsWords[3] + " مائة و " + that text.
     */
    private static String groupToWords(int value) {
        String temp;
        temp = "";

        // Values below 20, including the teens, come straight from unitsWords and need no tens
        // word.
        if (value % 100 < 20) {
            temp = unitsWords[value % 100];
            value /= 100;
        } else {

            temp = unitsWords[value % 10];
            // The connector is added only when there is a units word. For 40, units is empty, so
            // only tensWords[4] is used.
            if (!temp.equals("")) {
                temp = temp + " و " + tensWords[(value / 10) % 10];
            } else {
                temp = temp + tensWords[(value / 10) % 10];
            }
            value /= 100;
        }

        // After the division by 100, value holds only the hundreds digit.
        if (value == 0) {
            return temp;
        }
        // One hundred and two hundred have their own words instead of a units prefix.
        if (value == 1) {
            if (!temp.equals("")) {
                return " مائة و " + temp;
            } else {
                return " مائة" + temp;
            }
        }
        if (value == 2) {
            if (!temp.equals("")) {
                return " مائتين و " + temp;
            } else {
                return " مائتين" + temp;
            }
        }
        if (!temp.equals("")) {
            return unitsWords[value] + " مائة و " + temp;
        } else {
            return unitsWords[value] + " مائة" + temp;
        }

    }

    /**
     * Each group is spelled with its scale word. A part is joined to the text built so far with "
     * و " only when both are non-empty, so zero groups leave no stray connectors.
     */
    public static String toArabicWords(long value) {

        if (value == 0) {
            return "صفر";
        }

        String tempWord = "";
        String snum = Long.toString(value);
        String mask = "000000000000";
        // The twelve-zero pattern pads the digits. For example, 1234567 becomes "000001234567",
        // which gives billions 0, millions 1, thousands 234 and hundreds 567.
        DecimalFormat df = new DecimalFormat(mask);
        snum = df.format(value);

        int billions = Integer.parseInt(snum.substring(0, 3));
        int millions = Integer.parseInt(snum.substring(3, 6));
        int thousands = Integer.parseInt(snum.substring(6, 9));
        int hundreds = Integer.parseInt(snum.substring(9, 12));

        switch (billions) {
            case 0:
                tempWord = "";
                break;
            case 1:
                tempWord = groupToWords(billions) + " مليار ";
                break;
            default:
                tempWord = groupToWords(billions) + " مليار ";
        }

        String result = tempWord;
        switch (millions) {
            case 0:
                tempWord = "";
                break;
            case 1:
                tempWord = groupToWords(millions) + " مليون ";
                break;
            default:
                tempWord = groupToWords(millions) + " مليون ";
        }
        if (!tempWord.equals("")) {
            if (!result.equals("")) {
                result = result + " و " + tempWord;
            } else {
                result = result + tempWord;
            }

        } else {
            result = result + tempWord;
        }

        // Thousands equal to 1 or 2 take a fixed word and skip groupToWords. Every other non-zero
        // value is spelled and followed by the word for thousand.
        switch (thousands) {
            case 0:
                tempWord = "";
                break;
            case 1:
                tempWord = "ألف ";
                break;
            case 2:
                tempWord = "الفين ";
                break;
            default:
                tempWord = groupToWords(thousands) + " ألف ";
        }

        if (!tempWord.equals("")) {
            if (!result.equals("")) {
                result = result + " و " + tempWord;
            } else {
                result = result + tempWord;
            }

        } else {
            result = result + tempWord;
        }

        // The last three digits get no scale word. For 0 this adds nothing, so 5000 ends with the
        // thousands word only.
        tempWord = groupToWords(hundreds);

        if (!tempWord.equals("")) {
            if (!result.equals("")) {
                result = result + " و " + tempWord;
            } else {
                result = result + tempWord;
            }

        } else {
            result = result + tempWord;
        }

        return result;
    }
}
