/*
 * Registers a back camera and a front camera in Robolectric's shadow CameraManager. Both share the
 * same characteristics apart from facing: LIMITED hardware level, the backward-compatible
 * capability, sensor orientation 90, a 1920x1080 active array, and three output sizes in three
 * formats. It also adds one AVC encoder to the shadow codec list, taking surface input, High
 * profile at level 5.1, 1920x1080. Tests call add before an activity starts CameraX, and idleUntil
 * lets them wait for CameraX results by pumping the main looper.
 */
package com.pelbelia.video.record;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Size;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.function.BooleanSupplier;

/** A back and a front camera and an H.264 encoder in Robolectric's shadows, for CameraX. */
public final class FakeCameras {

    private FakeCameras() {
    }

    public static void add(Context context) {
        for (int facing : new int[] {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            // Each facing gets a new characteristics object, so the two cameras share no state.
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics s = shadowOf(characteristics);
            s.set(CameraCharacteristics.LENS_FACING, facing);
            s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
            s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
            s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
            s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN);
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            // Every size is offered in all three formats, so any output requested finds 1920x1080,
            // 1280x720 or 640x480.
            for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)}) {
                map.addOutputSize(ImageFormat.PRIVATE, size);
                map.addOutputSize(ImageFormat.YUV_420_888, size);
                map.addOutputSize(0x21 /* the internal JPEG format */, size);
            }
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
            // The camera ids are the facing constants as strings, "1" for back and "0" for front,
            // so the two never clash.
            shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(facing), characteristics);
        }
        // This single profile-level entry, AVC High at level 5.1, is the only one the encoder
        // claims.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        // ShadowMediaCodecList.addCodec is static, so the encoder is listed for any code in this
        // test that queries codecs.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("fake.avc.encoder")
            .setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setIsEncoder(true)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                .build())
            .build());
    }

    /** Idles the main looper while CameraX works on its own threads, until done or 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // done is checked before each sleep, so a condition that is already true returns at once
        // without idling; on timeout the method returns quietly and the caller's assertion fails
        // instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
