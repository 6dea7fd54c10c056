// Stand-in for the device's EGL (test code, not project code): see the class comment.
package telvator;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/**
 * Stand-in for the device's EGL, not project code: Robolectric's EGL14 shadow lacks
 * eglQueryString, which OesTextureReader reads its extensions from. This display has none. It
 * also keeps the context that the last eglMakeCurrent made current.
 */
@Implements(EGL14.class)
public class ShadowEglQueryString extends ShadowEGL14 {

    /**
     * Static, so it keeps its value across calls and across tests until the next eglMakeCurrent
     * overwrites it; it is null until then.
     */
    public static EGLContext currentContext;

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        // The display and both surfaces are ignored; the context is stored as given, even when it
        // is EGL_NO_CONTEXT.
        currentContext = context;
        return true;
    }

    /**
     * The display and name are ignored, so every query of any display gets the same answer.
     */
    @Implementation
    protected static String eglQueryString(EGLDisplay display, int name) {
        return "";
    }
}
