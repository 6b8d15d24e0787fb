package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class PositionTest {

    @Test
    public void skipJumpsOverTheSubtreeAndIgnoresOtherEvents() throws Exception {
        InputStream in = getClass().getResourceAsStream("/skin-test/skin.xml");
        Position parser = new Position();
        parser.setInput(new Gb2312Reader(in));
        parser.next();
        parser.require(2, null, "Theme");
        StringBuffer seen = new StringBuffer();
        while (parser.next() != 1) {
            if (parser.getEventType() == 2) {
                seen.append(parser.getName()).append(' ');
                if ("Comment".equals(parser.getName()) || "View".equals(parser.getName())) {
                    parser.skip();
                    assertEquals(3, parser.getEventType());
                }
            } else {
                // whitespace text and end tags: nothing to skip
                int event = parser.getEventType();
                parser.skip();
                assertEquals(event, parser.getEventType());
            }
        }
        assertEquals("Bitmap Bitmap Bitmap Comment View ", seen.toString());
        assertTrue(parser.describe(), parser.describe().indexOf("@") >= 0);
    }
}
