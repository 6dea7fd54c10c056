// Stand-in for the device's GL (test code, not project code): see the class comment.
package telvator;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GL, not project code: Robolectric's GLES20 shadow keeps no bindings.
 * This one keeps the texture bound to each target and each framebuffer's colour texture, and
 * notes at each draw which external texture is sampled and which texture is drawn into, and the
 * last texture deleted. Like a device whose largest texture is MAX_TEXTURE_SIZE, a larger texture
 * image raises GL_INVALID_VALUE for the next glGetError.
 */
@Implements(GLES20.class)
public class ShadowGlBindings extends ShadowGLES20 {

    /**
     * Keyed by texture target. A later bind to the same target replaces the earlier one, and
     * binding 0 stores 0 rather than removing the entry.
     */
    public static final Map<Integer, Integer> boundTextures = new HashMap<>();
    /**
     * Keyed by framebuffer name, with one texture each whatever the attachment point, so a second
     * attach replaces the first.
     */
    public static final Map<Integer, Integer> colourTextures = new HashMap<>();
    /**
     * Zero, the default framebuffer, until the first bind; glFramebufferTexture2D files its
     * texture under whatever value is here at that moment.
     */
    public static int boundFramebuffer;
    public static int sampledTexture;
    public static int drawnTexture;
    public static int deletedTexture;
    public static final int MAX_TEXTURE_SIZE = 4096;
    public static int error = GLES20.GL_NO_ERROR;

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        boundTextures.put(target, texture);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        boundFramebuffer = framebuffer;
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textureTarget, int texture, int level) {
        colourTextures.put(boundFramebuffer, texture);
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        // Gives 0 when no texture was ever bound to the external target. The drawn texture is
        // likewise 0 when the bound framebuffer has no attached texture, for example when drawing
        // to the default framebuffer.
        sampledTexture = boundTextures.getOrDefault(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        drawnTexture = colourTextures.getOrDefault(boundFramebuffer, 0);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        // Only the element at offset is kept and n is ignored, so deleting several textures
        // records just the first.
        deletedTexture = textures[offset];
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
        // Either side over the limit raises the error: 4097 by 16 does, 4096 by 4096 does not. An
        // in-range image never clears an earlier error.
        if (width > MAX_TEXTURE_SIZE || height > MAX_TEXTURE_SIZE) {
            error = GLES20.GL_INVALID_VALUE;
        }
    }

    @Implementation
    protected static int glGetError() {
        // Read and clear: the first call after an oversized image returns GL_INVALID_VALUE, and
        // the next returns GL_NO_ERROR.
        int raised = error;
        error = GLES20.GL_NO_ERROR;
        return raised;
    }
}
