/*
 * Robolectric tests of YbMp4Concat.merge. Segment files are real temporary files, while their
 * tracks and sample bytes are registered against each path with ShadowMediaExtractor.
 * ShadowTimedMuxer logs every sample the muxer writes, so one test can check both the joined bytes
 * and each sample's track and time. The tests cover three outcomes: a single input copied as it
 * is, several inputs joined in order with unusable ones dropped, and input with nothing joinable
 * giving false.
 */
package com.pelbelia.video.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class YbMp4ConcatTest {

    /** Notes the track and time of each sample written. */
    @Implements(MediaMuxer.class)
    public static class ShadowTimedMuxer extends ShadowMediaMuxer {
        /**
         * Static because the shadowed native method is static. It holds one "track@timeUs " entry
         * per written sample, in write order.
         */
        static String sWritten = "";

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size, long timeUs, int flags) {
            sWritten += track + "@" + timeUs + " ";
            // Delegates so the base shadow still writes the sample, which the file-content
            // assertion in the join test reads back.
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }
    }

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** A segment file of the given size whose video and audio tracks hold one sample each. */
    private String segment(int fileSize, String video, String audio) throws Exception {
        File file = mFolder.newFile();
        // The file holds only zeros. Its size is the only property taken from it, while the
        // samples come from the tracks registered below.
        Files.write(file.toPath(), new byte[fileSize]);
        DataSource source = DataSource.toDataSource(file.getPath());
        if (video != null) {
            // Each track holds a single sample made of the given string's bytes, so the joined
            // output can be checked as a concatenation of those strings.
            ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480), video.getBytes());
        }
        if (audio != null) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), audio.getBytes());
        }
        return file.getPath();
    }

    private String out() {
        // Has a fixed name under the folder root, so every call within a test names the same file
        // that merge wrote.
        return new File(mFolder.getRoot(), "out.mp4").getPath();
    }

    @Test
    public void oneSegmentIsCopiedByteForByte() throws Exception {
        File only = mFolder.newFile();
        Files.write(only.toPath(), "one small segment".getBytes());
        // The content is no MP4 and has no registered tracks, yet it comes out unchanged, so a
        // single segment is copied rather than remuxed.
        assertTrue(YbMp4Concat.merge(Collections.singletonList(only.getPath()), out()));
        assertArrayEquals("one small segment".getBytes(), Files.readAllBytes(new File(out()).toPath()));
    }

    @Test
    @Config(shadows = ShadowTimedMuxer.class)
    public void segmentsAreJoinedInOrderSkippingUnusableOnes() throws Exception {
        String v1 = "first video ".repeat(8);
        String v2 = "second video ".repeat(4);
        String first = segment(64, v1, "audio 1 ");
        String tiny = segment(16, "tiny ", null);
        String noVideo = segment(64, null, "no video ");
        String second = segment(64, v2, "audio 2 ");
        // The null entry, the missing path, the 16-byte file and the audio-only file contribute
        // nothing to the expected bytes below.
        assertTrue(YbMp4Concat.merge(Arrays.asList(first, null, "/no/such.mp4", tiny, noVideo, second), out()));
        assertArrayEquals((v1 + "audio 1 " + v2 + "audio 2 ").getBytes(), Files.readAllBytes(new File(out()).toPath()));
        // the second segment's audio starts with its video, after the first segment's longer track
        assertEquals("0@0 1@0 0@33333 1@33333 ", ShadowTimedMuxer.sWritten);
    }

    @Test
    public void nothingToJoinIsRefused() throws Exception {
        assertFalse(YbMp4Concat.merge(Collections.emptyList(), out()));
        // An audio-only segment plus a missing file still gives false.
        assertFalse(YbMp4Concat.merge(Arrays.asList(segment(64, null, "no video ".repeat(20)), "/no/such.mp4"), out()));
    }
}
