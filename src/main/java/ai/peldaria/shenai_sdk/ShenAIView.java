/*
 * Runs a native-backed OpenGL ES 3 surface: the view builds a renderer that owns a native instance
 * handle, and every touch, resize, draw and release call passes that handle to native code. The GL
 * thread draws continuously. It initializes the native instance when the surface is created and
 * renders only while the surface is valid. A pause, from the observed lifecycle or the manual
 * activityPaused hook, queues a native release on the GL thread and then pauses rendering. A
 * resume only restarts the GL thread.
 */
package ai.peldaria.shenai_sdk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ShenAIView extends GLSurfaceView implements LifecycleObserver {

    private ShenAIViewRenderer mRenderer;

    public ShenAIView(Context context) {
        super(context);
        init(context);
    }

    public ShenAIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Set the LifecycleOwner for this view.
     * This is used to observe the lifecycle of the activity or fragment.
     * Not required if you don't use LifecycleObserver. In that case, you can
     * call the activityPaused and activityResumed methods directly.
     * @param lifecycle The LifecycleOwner's lifecycle to observe.
     */
    public void setLifecycleOwner(final Lifecycle lifecycle) {
        // init already calls this when the context is a LifecycleOwner; after that, the annotated
        // ON_PAUSE and ON_RESUME handlers run without any manual calls.
        lifecycle.addObserver(this);
        Log.d("ShenAIView", "LifecycleOwner has been set");
    }

    public boolean isSurfaceValid() {
        // The renderer checks this on each frame, so native rendering is skipped once the surface
        // behind the holder is gone.
        return getHolder().getSurface().isValid();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPauseEvent() {
        Log.d("ShenAIView", "onPauseEvent");
        handlePause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResumeEvent() {
        Log.d("ShenAIView", "onResumeEvent");
        onResume();
    }

    /**
     * Call this method in your activity's onPause() method when LifecycleObserver is not being used.
     */
    public void activityPaused() {
        Log.d("ShenAIView", "onPauseEvent (activityPaused)");
        handlePause();
    }

    /**
     * Call this method in your activity's onResume() method when LifecycleObserver is not being used.
     */
    public void activityResumed() {
        Log.d("ShenAIView", "onResumeEvent (activityResumed)");
        onResume();
    }

    private void handlePause() {
        // Queued rather than called directly so the release runs on the GL thread, where all the
        // renderer's other native calls run; it is queued ahead of onPause().
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.release(mRenderer.instanceId);
            }
        });
        onPause();
    }

    private void init(Context context) {
        System.loadLibrary("ShenaiSDK");
        // GLSurfaceView requires the client version to be set before setRenderer, which starts the
        // GL thread.
        setEGLContextClientVersion(3);
        // Read once here; the renderer passes this same density to native update on every surface
        // size change.
        float density = context.getResources().getDisplayMetrics().density;
        // The renderer's constructor calls createInstance, so instanceId is valid before any touch
        // or GL callback uses it.
        mRenderer = new ShenAIViewRenderer(this, density);
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        if (context instanceof LifecycleOwner) {
            setLifecycleOwner(((LifecycleOwner) context).getLifecycle());
            Log.d("ShenAIView", "LifecycleOwner was set based on context");
        } else {
            Log.d("ShenAIView", "LifecycleOwner wasn't set based on context");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Event time is in milliseconds; dividing by 1000.0 gives seconds, so 12345 ms becomes
        // 12.345 s.
        final double timeSeconds = event.getEventTime() / 1000.0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchBegin(mRenderer.instanceId, event.getX(), event.getY(), timeSeconds);
                return true;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(mRenderer.instanceId, event.getX(), event.getY(), timeSeconds);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchEnd(mRenderer.instanceId, event.getX(), event.getY(), timeSeconds);
                return true;
        }
        // Other actions, including multi-pointer actions, are not consumed and reach no native
        // handler; a cancelled gesture ends like a lifted one.
        return false;
    }

    private native void onTouchBegin(long instanceId, float x, float y, double timeSeconds);
    private native void onTouchMove(long instanceId, float x, float y, double timeSeconds);
    private native void onTouchEnd(long instanceId, float x, float y, double timeSeconds);

    private static class ShenAIViewRenderer implements GLSurfaceView.Renderer {

        /**
         * Set once in the constructor and shared by the renderer's native calls and the view's
         * touch handlers; release does not reset it.
         */
        private long instanceId;
        private final ShenAIView shenaiView;
        private float density;

        public ShenAIViewRenderer(ShenAIView shenaiView, float density) {
            this.shenaiView = shenaiView;
            this.density = density;
            this.instanceId = createInstance();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            // Runs on the GL thread with a current context, and runs again whenever the EGL
            // context is recreated, such as after a pause.
            init(this.instanceId);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.update(this.instanceId, width, height, density);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (shenaiView.isSurfaceValid()) {
                render(this.instanceId);
            }
        }


        private native long createInstance();
        private native void init(long instanceId);
        private native void update(long instanceId, int width, int height, float density);
        private native void render(long instanceId);
        private native void release(long instanceId);
    }

}
