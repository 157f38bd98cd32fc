/*
 * Round-trips XML through XmlDocument: an int colour written as element text parses back as its
 * decimal string, an unclosed tag parses to null, and a leading comment is skipped when the root
 * element is found.
 */
package app.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlDocumentTest {
    @Test
    public void colourWrittenToXmlIsParsedBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlDocument.createWithText("color", 0xff336699).write(out);

        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(out.toByteArray()));
        // 0xff336699 is negative as an int, so the expected text is the signed decimal that
        // String.valueOf gives.
        assertEquals(String.valueOf(0xff336699), doc.getTextByTag("color"));
        assertNull(XmlDocument.parseString("<color>"));
    }

    @Test
    public void rootFollowsALeadingComment() {
        assertEquals("folder_info", XmlDocument.parseString("<!-- folders --><folder_info/>").getRoot().getTagName());
    }
}
