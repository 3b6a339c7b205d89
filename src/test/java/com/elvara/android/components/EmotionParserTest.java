package com.elvara.android.components;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Face codes in chat text: the 7 x 8 face sheet and the emoji sheet give the codes and their
 * images, and a message is drawn with its known codes as images.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EmotionParserTest {

    private final EmotionParser parser = new EmotionParser(RuntimeEnvironment.getApplication());

    @Test
    public void facesAreTheSheetsCellsInOrder() {
        assertEquals(56, parser.getFaceList().size());
        assertEquals("[开心]", parser.getFaceIndex(0));
        assertEquals("[OK]", parser.getFaceIndex(55));
        assertEquals("\ue401", parser.getEmojiIndex(0));
        // A face is one cell of the sheet: an eighth of its width, a seventh of its height.
        assertEquals(24, parser.getFaceImage("[微笑]").getWidth());
        assertEquals(20, parser.getEmojiImage("\ue537").getHeight());
    }

    @Test
    public void knownCodesAreDrawnAndEveryCodeIsReported() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        String info = parser.checkReplaceFace(view, "Hi[开心]x\ue401[nope]!");
        assertEquals("Hi\uFFFCx\uFFFC[nope]!", view.getText().toString());
        assertEquals(2, ((Spanned) view.getText()).getSpans(0, view.length(), ImageSpan.class).length);
        assertEquals("[开心]@\ue401@[nope]@", info);
        assertEquals("", parser.checkReplaceFace(view, ""));
    }
}
