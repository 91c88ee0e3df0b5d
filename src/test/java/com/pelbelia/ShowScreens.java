/*
 * Runs as a JUnit method but asserts nothing. It grants camera and microphone, opens the live-push
 * screen and, if the push.url system property is set, pushes to that URL and waits for a Push
 * status before printing every visible text. It then adds two fake cameras, opens the recording
 * screen, waits for its first status and prints that screen too, and finally shuts down CameraX.
 */
package com.pelbelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.pelbelia.live.LivePushActivity;
import com.pelbelia.live.R;
import com.pelbelia.video.record.FakeCameras;
import com.pelbelia.video.record.VideoRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The README's start, no test: opens each screen under Robolectric and prints its texts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowScreens {

    @Test
    public void show() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity live = Robolectric.buildActivity(LivePushActivity.class).setup().get();
        // Advances the main looper by 500 ms so that posted work, such as the preview status, runs
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String url = System.getProperty("push.url");
        if (url != null) {
            ((EditText) live.findViewById(R.id.push_url)).setText(url);
            live.findViewById(R.id.btn_push).performClick();
            TextView status = live.findViewById(R.id.status);
            // Both Pushing and Push failed start with Push, so the wait ends on either result, or
            // when idleUntil gives up.
            FakeCameras.idleUntil(() -> status.getText().toString().startsWith("Push"));
        }
        print(live);

        // Robolectric has no camera of its own: give it two, as a phone has
        FakeCameras.add(RuntimeEnvironment.getApplication());
        Activity record = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        TextView status = record.findViewById(R.id.status);
        FakeCameras.idleUntil(() -> status.getText().length() > 0);
        print(record);
        // Ends the CameraX instance started by the record screen so that it does not outlive the
        // run.
        ProcessCameraProvider.shutdown().get();
    }

    private static void print(Activity activity) {
        StringBuilder screen = new StringBuilder("\n=== " + activity.getTitle() + " ===\n");
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    /**
     * Walks the view tree depth first. A visible TextView, including subclasses such as EditText
     * and Button, prints its text, or its hint in parentheses when the text is empty, which gives
     * (null) when there is no hint. A hidden TextView is skipped, but visibility is not checked on
     * ViewGroups, so the children of a hidden group are still printed.
     */
    private static void describe(View view, StringBuilder screen) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            screen.append(text.length() > 0 ? text.getText() : "(" + text.getHint() + ")").append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
