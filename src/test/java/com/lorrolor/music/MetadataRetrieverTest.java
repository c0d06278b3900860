/*
 * Checks the now-playing title that MetadataRetriever reads from an HTTP stream. Each test builds
 * its retriever through retrieve(), so getStreamTitle is only read after a metadata fetch. A
 * stream that cannot be read surfaces as an IOException out of that helper.
 */
package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrolor.AppDriver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

/** The now-playing title read from the stand-in's streams. */
@RunWith(RobolectricTestRunner.class)
public class MetadataRetrieverTest {

    @BeforeClass
    public static void server() throws Exception {
        AppDriver.startServer();
    }

    /**
     * Sets the URL first and calls refreshMeta before returning. The caller gets either a
     * refreshed retriever or the IOException from the URL or the fetch.
     */
    private static MetadataRetriever retrieve(String url) throws IOException {
        MetadataRetriever retriever = new MetadataRetriever();
        retriever.setStreamUrl(new URL(url));
        retriever.refreshMeta();
        return retriever;
    }

    @Test
    public void theStreamTitleComesFromTheIcyBlock() throws Exception {
        // Either of the two titles passes, so the test does not depend on which one the stream
        // carries at the moment it is read.
        String title = retrieve("http://www.feedhost.example/stream/3.mp3").getStreamTitle();
        assertTrue(title, Arrays.asList("Talk Back Radio - Live Call-In Hour", "Talk Back Radio - News at the Top of the Hour").contains(title));
    }

    @Test
    public void aStreamWithoutMetadataHasNoTitle() throws Exception {
        assertEquals("", retrieve("http://www.feedhost.example/media/102.mp3").getStreamTitle());
    }

    @Test
    public void aDeadStreamFails() {
        try {
            retrieve("http://www.feedhost.example/stream/9.mp3");
            fail();
        } catch (IOException expected) {
        }
    }
}
