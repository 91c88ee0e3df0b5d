/*
 * Joins already-recorded MP4 segments, in list order, into one MP4 by copying their compressed
 * samples through MediaMuxer, with no re-encoding. merge skips unusable segments and takes the
 * output track formats from the first segment that has a video track. For each segment it copies
 * the video samples and then the audio samples, shifting their timestamps by a running offset so
 * the segments play back to back. selectTrack finds tracks by MIME prefix, and writeTrackSamples
 * copies one track and reports its last timestamp. copyFile covers the single-segment case with a
 * plain byte copy.
 */
package com.pelbelia.video.record;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/** 将已录完的多段 MP4 按顺序拼成一个文件（直接复制采样重新封装，不重新编码）。 */
public final class YbMp4Concat {

    private static final String TAG = "YbMp4Concat";
    /**
     * Added after a segment's last video timestamp so that the next segment's first frame does not
     * reuse that timestamp.
     */
    private static final long VIDEO_GAP_US = 33_333L;

    private YbMp4Concat() {
    }

    /**
     * Returns true only when the output file exists and is larger than 100 bytes. It returns false
     * for a null or empty list or on any exception. Later segments are written into tracks created
     * from the first usable segment's formats.
     */
    public static boolean merge(List<String> segmentPaths, String outputPath) {
        if (segmentPaths == null || segmentPaths.isEmpty()) {
            return false;
        }
        // A single segment is copied byte for byte, without the existence and size checks used in
        // the loop.
        if (segmentPaths.size() == 1) {
            return copyFile(new File(segmentPaths.get(0)), new File(outputPath));
        }
        // Removes any old output so that the final size check reflects this run only.
        new File(outputPath).delete();
        MediaMuxer muxer = null;
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoTrack = -1;
            int audioTrack = -1;
            long videoPtsUs = 0;
            long audioPtsUs = 0;
            boolean started = false;
            for (String path : segmentPaths) {
                if (path == null) {
                    continue;
                }
                File f = new File(path);
                // Missing files and files shorter than 32 bytes are treated as unusable and
                // skipped.
                if (!f.exists() || f.length() < 32) {
                    continue;
                }
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(path);
                int vi = selectTrack(extractor, "video/");
                int ai = selectTrack(extractor, "audio/");
                // A segment without a video track is skipped entirely, including its audio.
                if (vi < 0) {
                    extractor.release();
                    continue;
                }
                // Tracks are added only once, from the first usable segment, because MediaMuxer
                // accepts addTrack only before start. If that segment has no audio, audioTrack
                // stays -1 and audio from later segments is dropped by the check below.
                if (!started) {
                    videoTrack = muxer.addTrack(extractor.getTrackFormat(vi));
                    if (ai >= 0) {
                        audioTrack = muxer.addTrack(extractor.getTrackFormat(ai));
                    }
                    muxer.start();
                    started = true;
                }
                // Only one track is selected at a time, so the extractor yields only that track's
                // samples.
                extractor.selectTrack(vi);
                long vEnd = writeTrackSamples(extractor, muxer, videoTrack, videoPtsUs);
                extractor.unselectTrack(vi);
                // Both tracks of the next segment start at the later track end plus its gap.
                // Video ending at 4_966_667 µs makes the next segment start at 5_000_000 µs.
                videoPtsUs = vEnd + VIDEO_GAP_US;
                if (ai >= 0 && audioTrack >= 0) {
                    extractor.selectTrack(ai);
                    long aEnd = writeTrackSamples(extractor, muxer, audioTrack, audioPtsUs);
                    extractor.unselectTrack(ai);
                    audioPtsUs = aEnd + 23_219L;
                }
                // Example: video ends at 4_966_667 and gives 5_000_000, audio ends at 4_990_000
                // and gives 5_013_219, so both offsets become 5_013_219.
                videoPtsUs = audioPtsUs = Math.max(videoPtsUs, audioPtsUs);
                extractor.release();
            }
            // If no segment had video, the muxer never started, and the size check below returns
            // false.
            if (started) {
                muxer.stop();
            }
            File out = new File(outputPath);
            return out.exists() && out.length() > 100;
        } catch (Exception e) {
            Log.e(TAG, "merge", e);
            return false;
        } finally {
            if (muxer != null) {
                try {
                    // Release errors are ignored so that they cannot replace the result already
                    // chosen.
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, or -1 if there
     * is none.
     */
    private static int selectTrack(MediaExtractor extractor, String mimeType) {
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimeType)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies every remaining sample of the selected track, shifted by ptsOffsetUs. Returns the
     * highest shifted timestamp written, or ptsOffsetUs when there were no samples.
     */
    private static long writeTrackSamples(
            MediaExtractor extractor,
            MediaMuxer muxer,
            int outTrack,
            long ptsOffsetUs
    ) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer buffer = ByteBuffer.allocate(512 * 1024);
        long lastPts = ptsOffsetUs;
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            long sampleTime = extractor.getSampleTime();
            // A negative sample time is clamped to 0 so that the shifted timestamp never falls
            // before the offset.
            if (sampleTime < 0) {
                sampleTime = 0;
            }
            long pts = sampleTime + ptsOffsetUs;
            bufferInfo.offset = 0;
            bufferInfo.size = size;
            bufferInfo.presentationTimeUs = pts;
            bufferInfo.flags = extractor.getSampleFlags();
            muxer.writeSampleData(outTrack, buffer, bufferInfo);
            // Samples come in stored order, which need not be ascending presentation order, so the
            // maximum is kept rather than the last value.
            if (pts > lastPts) {
                lastPts = pts;
            }
            // Resets the buffer before the next read reuses it.
            buffer.clear();
            extractor.advance();
        }
        return lastPts;
    }

    /**
     * Deletes dst first, then transfers src in a single transferFrom call. Returns true only when
     * dst ends up non-empty.
     */
    private static boolean copyFile(File src, File dst) {
        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            if (dst.exists()) {
                dst.delete();
            }
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            FileChannel inChannel = is.getChannel();
            FileChannel outChannel = os.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            return dst.length() > 0;
        } catch (IOException e) {
            Log.e(TAG, "copyFile", e);
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
