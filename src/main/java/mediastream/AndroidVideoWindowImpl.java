package mediastream;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The video window handed to the icam library: its renderer drives OpenGLESDisplay on the view.
 */
public class AndroidVideoWindowImpl {
    private final GL2JNIView mView;

    public AndroidVideoWindowImpl(GL2JNIView view) {
        mView = view;
    }

    public void init() {
        mView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                OpenGLESDisplay.init(width, height, 0);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                OpenGLESDisplay.render(1);
            }
        });
    }
}
