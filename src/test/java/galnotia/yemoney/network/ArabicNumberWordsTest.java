/*
 * Checks that ArabicNumberWords.toArabicWords spells numbers in Arabic as expected, from zero
 * through units, teens, tens, hundreds, thousands, millions and billions, comparing each result
 * after its whitespace is normalised.
 */
package galnotia.yemoney.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArabicNumberWordsTest {

    /**
     * Trims the result and collapses each run of whitespace to one space, so the expected strings
     * depend only on the words and their order, not on how the converter spaces them.
     */
    private static String words(long value) {
        return ArabicNumberWords.toArabicWords(value).trim().replaceAll("\\s+", " ");
    }

    @Test
    public void unitsTeensAndTens() {
        assertEquals("صفر", words(0));
        assertEquals("سبعة", words(7));
        assertEquals("خمسة عشر", words(15));
        assertEquals("عشرين", words(20));
        assertEquals("خمسة و عشرين", words(25));
    }

    @Test
    public void hundredsUseTheirOwnWordsForOneAndTwo() {
        assertEquals("مائة", words(100));
        assertEquals("مائتين و خمسين", words(250));
        assertEquals("ثلاثة مائة و واحد", words(301));
    }

    @Test
    public void thousandsMillionsAndBillionsAreJoinedWithWaw() {
        assertEquals("ألف", words(1000));
        assertEquals("الفين و خمسة مائة", words(2500));
        // For 12003, the expected text has no word for the empty hundreds place between the
        // thousands and the units.
        assertEquals("اثنى عشر ألف و ثلاثة", words(12003));
        assertEquals("واحد مليون و ألف", words(1001000));
        assertEquals("اثنين مليار و ثلاثة", words(2000000003L));
    }
}
