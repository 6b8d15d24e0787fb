package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PositionTest {

    @Test
    public void skipJumpsOverTheSubtreeAndIgnoresOtherEvents() throws Exception {
        Position parser = new Position();
        parser.setInput(new Gb2312Reader(getClass().getResourceAsStream("/skin/skin.xml")));
        parser.next();
        parser.require(2, null, "Theme");
        int bitmaps = 0;
        int views = 0;
        while (parser.next() != 1) {
            int event = parser.getEventType();
            if (event == 2 && "View".equals(parser.getName())) {
                views++;
                parser.skip();
                assertEquals(3, parser.getEventType());
                assertEquals("View", parser.getName());
            } else {
                bitmaps += event == 2 && "Bitmap".equals(parser.getName()) ? 1 : 0;
                // whitespace, end tags and the empty Bitmap tags: nothing to skip
                parser.skip();
                assertEquals(event == 2 ? 3 : event, parser.getEventType());
            }
        }
        assertEquals(19, bitmaps);
        assertEquals(2, views);
        assertTrue(parser.describe(), parser.describe().indexOf("@") >= 0);
    }
}
