/*
 * Native hooks that set up and draw OpenGL ES video output.
 */
package mediastream;

public class OpenGLESDisplay {
	
	public static native void init(int w, int h, int rotation);
    public static native void render(int useOpenGLESDisplay);
}
