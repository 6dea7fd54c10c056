// Stand-in for the device's EGL (test code, not project code): see the class comment.
package telvator;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/**
 * Stand-in for the device's EGL, not project code: Robolectric's EGL14 shadow lacks
 * eglQueryString, which OesTextureReader reads its extensions from. This display has none.
 */
@Implements(EGL14.class)
public class ShadowEglQueryString extends ShadowEGL14 {

    @Implementation
    protected static String eglQueryString(EGLDisplay display, int name) {
        return "";
    }
}
