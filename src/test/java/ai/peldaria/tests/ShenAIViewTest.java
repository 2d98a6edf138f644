/*
 * Exercises ShenAIView under Robolectric with the Recording.View and Recording.Renderer shadows,
 * checking what the view passed on through Recording.calls and Recording.awaitCall. A view built
 * from code is expected to forward down, move, up and cancel touches, to ignore other actions, and
 * to release on activityPaused. A view built with an attribute set inside a LifecycleOwner
 * activity is expected to register with that lifecycle and release on ON_PAUSE; OwnerActivity and
 * ObservedLifecycle provide that owner.
 */
package ai.peldaria.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;

import ai.peldaria.shenai_sdk.ShenAIView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Recording.View.class, Recording.Renderer.class})
public class ShenAIViewTest {
    @Before
    public void setUp() {
        Recording.reset();
    }

    @Test
    public void viewFromCodeForwardsTouchesAndPausesWhenTold() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShenAIView view = new ShenAIView(activity);

        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10)));
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 20)));
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_UP, 30)));
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 40)));
        // ACTION_OUTSIDE is not consumed and adds no call, so only four entries are expected.
        assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_OUTSIDE, 50)));
        // Each entry holds x and y as given to touch(), plus 12.5, which is the 12500 ms event
        // time in seconds; cancel is expected to be reported as touchEnd.
        assertEquals(Arrays.asList("touchBegin 42 10.0 20.0 12.5", "touchMove 42 20.0 20.0 12.5",
                "touchEnd 42 30.0 20.0 12.5", "touchEnd 42 40.0 20.0 12.5"), Recording.calls);

        view.activityPaused();
        assertTrue(Recording.awaitCall("release 42"));
        // No assertion follows, so the test fails here only if resuming throws.
        view.activityResumed();
    }

    @Test
    public void inflatedViewFollowsItsOwnersLifecycle() throws Exception {
        OwnerActivity activity = Robolectric.buildActivity(OwnerActivity.class).setup().get();
        ShenAIView view = new ShenAIView(activity, Robolectric.buildAttributeSet().build());

        // Exactly one registration, made by the constructor, is expected.
        assertEquals(Arrays.asList(view), activity.lifecycle.observers);
        // ObservedLifecycle never dispatches events, so the view is adapted with Lifecycling and
        // the state change is sent by hand.
        Lifecycling.lifecycleEventObserver(view).onStateChanged(activity, Lifecycle.Event.ON_PAUSE);
        assertTrue(Recording.awaitCall("release 42"));
        Lifecycling.lifecycleEventObserver(view).onStateChanged(activity, Lifecycle.Event.ON_RESUME);
    }

    private static MotionEvent touch(int action, float x) {
        // downTime 0, eventTime 12500 ms, y fixed at 20 and no meta state; only the action and x
        // vary.
        return MotionEvent.obtain(0, 12500, action, x, 20, 0);
    }

    // Must be public and static so that Robolectric can create it through a no-argument
    // constructor.
    public static class OwnerActivity extends Activity implements LifecycleOwner {
        final ObservedLifecycle lifecycle = new ObservedLifecycle();

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    }

    // Records observers without ever calling them and always reports RESUMED, so the tests alone
    // decide when lifecycle events reach the view.
    static class ObservedLifecycle extends Lifecycle {
        final List<LifecycleObserver> observers = new ArrayList<>();

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return State.RESUMED;
        }
    }
}
