/*
 * Exercises the two frame outputs a player can have, with shadow GL and EGL classes recording
 * which textures were sampled, drawn, bound and deleted. The frame reader allocates a direct RGBA
 * buffer of width × height × 4 bytes, keeps it while the size holds and replaces it when the size
 * changes. An oversized frame makes the GL error throw, yet the reader still deletes its texture
 * and leaves its context no longer current. The texture renderer samples the external video
 * texture and draws into a texture of its own.
 */
package telvator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEglQueryString.class, ShadowGlBindings.class})
public class FrameOutputTest {

    @Test
    public void theFrameReaderGetsAnRgbaBufferSizedToTheFrame() throws Exception {
        // useFrameReader is true, so the controller gets an OesTextureReader and no
        // ExternalTextureRenderer.
        PlayerController controller = PlayerTestSupport.newEngine().TelvaTor_CreatePlayer(true, false, false, true, 0);
        OesTextureReader reader = controller.frameReader;
        assertTrue(reader.textureId > 0);
        assertSame(reader.surfaceTexture, controller.surfaceTexture);

        // No frame size is set yet, so updateFrame leaves pixelBuffer null.
        controller.updateFrame();
        assertNull(reader.pixelBuffer);

        controller.frameWidth = 4;
        controller.frameHeight = 2;
        controller.updateFrame();
        ByteBuffer first = reader.pixelBuffer;
        assertTrue(first.isDirect());
        // 4 × 2 pixels at 4 bytes each makes 32 bytes.
        assertEquals(4 * 2 * 4, first.capacity());
        assertEquals(reader.textureId, ShadowGlBindings.sampledTexture);
        assertNotEquals(0, ShadowGlBindings.drawnTexture);
        controller.updateFrame();
        // The size is unchanged, so the same buffer is kept.
        assertSame(first, reader.pixelBuffer);

        controller.frameWidth = 8;
        controller.updateFrame();
        assertNotSame(first, reader.pixelBuffer);
        // A new width gives a new buffer: 8 × 2 × 4 = 64 bytes.
        assertEquals(8 * 2 * 4, reader.pixelBuffer.capacity());

        // Without a buffer the frame is still drawn into a texture of its own, and not read back.
        ShadowGlBindings.drawnTexture = 0;
        assertTrue(reader.readFrame(null));
        assertNotEquals(0, ShadowGlBindings.drawnTexture);
    }

    @Test
    public void aFrameLargerThanTheDeviceTakesFailsAndTheReaderCleansUp() throws Exception {
        PlayerController controller = PlayerTestSupport.newEngine().TelvaTor_CreatePlayer(true, false, false, true, 0);
        // One pixel wider than the shadow's maximum texture size.
        controller.frameWidth = ShadowGlBindings.MAX_TEXTURE_SIZE + 1;
        controller.frameHeight = 2;

        // The GL error throws; the texture made for the frame is deleted all the same, and the
        // reader's context is no longer current.
        assertThrows(RuntimeException.class, controller::updateFrame);
        // The texture bound to GL_TEXTURE_2D at the failure is the one that was deleted.
        assertEquals((int) ShadowGlBindings.boundTextures.get(GLES20.GL_TEXTURE_2D), ShadowGlBindings.deletedTexture);
        assertNotSame(controller.frameReader.eglContext, ShadowEglQueryString.currentContext);
    }

    @Test
    public void theTextureRendererDrawsEachFrameFromTheVideoTextureIntoItsOwn() throws Exception {
        PlayerController controller = PlayerTestSupport.newEngine().TelvaTor_CreatePlayer(true, false, false, false, 0);
        ExternalTextureRenderer renderer = controller.textureRenderer;

        // updateFrame's draw, called as it calls it: Robolectric has no EGL10 for its context check.
        for (int frame = 0; frame < 2; frame++) {
            // Reset before each frame, so each pass shows its own sample and draw.
            ShadowGlBindings.sampledTexture = ShadowGlBindings.drawnTexture = 0;
            renderer.draw(controller.projectionMatrix, controller.transformMatrix, 4, 2);
            assertEquals(renderer.textureIds[0], ShadowGlBindings.sampledTexture);
            assertNotEquals(0, ShadowGlBindings.drawnTexture);
            assertEquals(renderer.textureId, ShadowGlBindings.drawnTexture);
        }
    }
}
