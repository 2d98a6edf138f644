/*
 * Launches ExampleActivity with an apiKey extra through create, pause and resume, then checks the
 * layout it built. The status text is expected first, showing INVALID_API_KEY for this key, and
 * the SDK's view second.
 */
package ai.peldaria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import ai.peldaria.example.ExampleActivity;
import ai.peldaria.shenai_sdk.ShenAIView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    @Test
    public void showsTheViewAndTheRefusedInitialization() {
        Intent intent = new Intent().putExtra("apiKey", "any-key");
        ExampleActivity activity =
                Robolectric.buildActivity(ExampleActivity.class, intent).setup().pause().resume().get();
        ViewGroup layout = activity.findViewById(android.R.id.content);
        // The LinearLayout passed to setContentView is the only child of the content frame.
        ViewGroup content = (ViewGroup) layout.getChildAt(0);
        assertEquals("Initialization: INVALID_API_KEY", ((TextView) content.getChildAt(0)).getText().toString());
        assertTrue(content.getChildAt(1) instanceof ShenAIView);
    }
}
