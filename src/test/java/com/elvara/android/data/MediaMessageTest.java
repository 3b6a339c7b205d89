package com.elvara.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The JSON of chat media messages: what a picture, a voice clip and a place carry, and what makes
 * a received one invalid or not yet ready to send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaMessageTest {

    @Test
    public void mediaComeBackFromTheirJson() {
        MediaMessage picture = MediaMessage.newImageMessage("f1001", 40960, "dGh1bWI=");
        picture.addTextMessage("At the beach");
        MediaMessage read = new MediaMessage(picture.toJSON().toString());
        assertTrue(read.isValid());
        assertEquals(MediaMessage.MediaType.img, read.getFileMediaObject().type);
        assertEquals("f1001", read.getFileMediaObject().fileId);
        assertEquals(40960, read.getFileMediaObject().size);
        assertEquals("dGh1bWI=", read.getFileMediaObject().thumb);
        assertEquals("At the beach", read.getFullText());

        MediaMessage.MediaObject clip = new MediaMessage(
                MediaMessage.newVoiceMessage("f1002", 3200, "2.3").toJSON().toString()).getFileMediaObject();
        assertEquals("2.3", clip.timeLong);

        MediaMessage place = new MediaMessage(
                MediaMessage.newLocationMessageWithThumb("bWFw", "geo:39.9,116.4").toJSON().toString());
        assertEquals("geo:39.9,116.4", place.items.get(0).geo);
        assertEquals(null, place.getFileMediaObject()); // a place has no file to fetch
    }

    @Test
    public void brokenOrIncompleteMediaAreRefused() {
        assertTrue(new MediaMessage("hello").isBadFormat);
        assertTrue(new MediaMessage("[]").isBadFormat);
        assertFalse(new MediaMessage("[{\"m\":\"sticker\",\"c\":{\"id\":\"f1\"}}]").isValid());
        assertFalse(new MediaMessage("[{\"m\":\"voice\",\"c\":{\"id\":\"f1\",\"sz\":10}}]").isValid()); // no length
        assertFalse(new MediaMessage("[{\"m\":\"loc\",\"c\":{\"tb\":\"bWFw\"}}]").isValid()); // no place
        assertFalse(new MediaMessage("[{\"m\":\"img\",\"c\":\"f1\"}]").isValid());

        // A place still being located is stored but not sent; under 2 KiB a picture is "little".
        assertFalse(MediaMessage.newLocationMessage(null, 0, MediaMessage.LOC_SEND_PREPARE).postValidateChatContent());
        assertTrue(MediaMessage.newImageMessage("f1", 2047, null).isImageAndSizeLittle());
        assertFalse(MediaMessage.newImageMessage("f1", 2048, null).isImageAndSizeLittle());
        // a received picture that tells no size is fetched, not taken as little
        assertFalse(new MediaMessage("[{\"m\":\"img\",\"c\":{\"id\":\"f1\"}}]").isImageAndSizeLittle());
    }
}
