package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The skin parser: kXML's pull parser with a position text for errors and a subtree skip.
 */
public final class Position extends KXmlParser {

    public final String describe() {
        return getPositionDescription();
    }

    /**
     * On a start tag, moves to its matching end tag; on any other event, does nothing.
     */
    public final void skip() throws XmlPullParserException, IOException {
        if (getEventType() != START_TAG) {
            return;
        }
        int depth = 1;
        while (depth > 0) {
            switch (next()) {
                case START_TAG:
                    depth++;
                    break;
                case END_TAG:
                    depth--;
                    break;
                case END_DOCUMENT:
                    return;
            }
        }
    }
}
