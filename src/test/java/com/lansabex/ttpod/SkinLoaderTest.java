/*
 * Checks SkinLoader against the bundled skin XML. A successful loadTheme records its path in
 * ConfigStore.skinPath, while a file without a Theme root, a missing resource or null fails and
 * leaves that path as it was. The last test walks the skin with kXML and checks that skip consumes
 * a whole View element but only steps past the end tag of anything else.
 */
package com.lansabex.ttpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.kxml2.io.KXmlParser;

import unnamed.Gb2312Reader;

public class SkinLoaderTest {

    @Test
    public void loadThemeReadsTheBuiltInSkinAndRemembersIt() {
        assertTrue(SkinLoader.loadTheme("resource://skin/skin.xml"));
        assertEquals("resource://skin/skin.xml", ConfigStore.skinPath);
    }

    @Test
    public void aFileWithoutThemeRootOrMissingFailsAndKeepsTheCurrent() {
        // A known path is set first so the check does not depend on which test JUnit ran before
        // this one.
        ConfigStore.skinPath = "resource://skin/skin.xml";
        assertFalse(SkinLoader.loadTheme("resource://lang/eng.lng"));
        assertFalse(SkinLoader.loadTheme("resource://skin/missing.xml"));
        assertFalse(SkinLoader.loadTheme(null));
        assertEquals("resource://skin/skin.xml", ConfigStore.skinPath);
    }

    @Test
    public void skipJumpsOverTheSubtreeAndIgnoresOtherEvents() throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setInput(new Gb2312Reader(getClass().getResourceAsStream("/skin/skin.xml")));
        parser.next();
        parser.require(2, null, "Theme");
        int bitmaps = 0;
        int views = 0;
        // Event codes are XmlPullParser's: 1 is END_DOCUMENT, 2 START_TAG and 3 END_TAG.
        while (parser.next() != 1) {
            int event = parser.getEventType();
            if (event == 2 && "View".equals(parser.getName())) {
                views++;
                // Called on a View start tag, skip must stop on the matching end tag, so the next
                // next() resumes after the whole subtree.
                SkinLoader.skip(parser);
                assertEquals(3, parser.getEventType());
                assertEquals("View", parser.getName());
            } else {
                bitmaps += event == 2 && "Bitmap".equals(parser.getName()) ? 1 : 0;
                // whitespace, end tags and the empty Bitmap tags: nothing to skip
                SkinLoader.skip(parser);
                // An empty Bitmap tag is reported as a start tag followed by an end tag, so skip
                // moves onto that end tag (3). Text and end tags keep their own event type.
                assertEquals(event == 2 ? 3 : event, parser.getEventType());
            }
        }
        assertEquals(19, bitmaps);
        assertEquals(2, views);
        assertTrue(parser.getPositionDescription(), parser.getPositionDescription().indexOf("@") >= 0);
    }
}
