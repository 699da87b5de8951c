package tw.com.ralvotra.minnajapan;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GlobalHelperParsingTest {
    private final GlobalHelper helper = GlobalHelper.getSharedInstance();

    @Test
    public void waveTimeTagsBecomeVoiceLinksInMilliseconds() {
        ArrayList<String> result = helper.parsingWaveTimeText(
                "<p>A<wavetime=0:07:0-0:08:5>read</wavetime>B</p><p><wavetime=1:05:0-1:06:0></wavetime></p>");
        assertEquals("<p>A<a href=\"voctime://mebook/?7000#8500\"><img src=\"content_bt_voice01.png\" width=\"40pt\" ></a>B</p>"
                + "<p><a href=\"voctime://mebook/?65000#66000\"><img src=\"content_bt_voice01.png\" width=\"40pt\" ></a></p>",
                result.get(0));
        // The span runs from the first link's begin to the last link's end.
        assertEquals("7000", result.get(1));
        assertEquals("66000", result.get(2));
        assertEquals(Arrays.asList("<p>x</p>", "0", "0"), helper.parsingWaveTimeText("<p>x</p>"));
        // Text after the last tag and a '<' that no '>' closes are kept.
        assertEquals("A<b>B</b>C", helper.parsingWaveTimeText("A<b>B</b>C").get(0));
        assertEquals("ab<c", helper.parsingWaveTimeText("ab<c").get(0));
        assertNull(helper.parsingWaveTimeText(null));
    }

    @Test
    public void aWordLeafGivesTimesKanjiToneAndTranslation() {
        assertEquals(Arrays.asList("7000", "8000", "私", "⓪", "我"), helper.parsingVocContent(
                "<wavetime=0:07:0-0:08:0></wavetime><kanzi>私</kanzi><nos>⓪</nos><trl>我</trl>"));
        // Fields may come in any order or be missing; text outside them is dropped.
        assertEquals(Arrays.asList("0", "0", "", "①", "書"), helper.parsingVocContent(
                "x<trl>書</trl><b>y</b><nos>①</nos>"));
        assertNull(helper.parsingVocContent(null));
    }
}
