/*
 * Reads video frames from a SurfaceTexture into RGBA bytes using a private, off-screen EGL
 * context. The constructor builds the EGL display, context and optional pbuffer, an external (OES)
 * texture wrapped by a SurfaceTexture and Surface, a framebuffer, a two-shader program and a
 * vertex buffer. A producer draws into that Surface. readFrame then latches the newest frame,
 * draws it as a full-screen quad into a per-call RGBA texture attached to the framebuffer, and
 * reads the pixels back. Every entry point saves the thread's current EGL binding in the previous*
 * fields, switches to the reader's context, and puts the saved binding back before returning;
 * release() frees everything in reverse order.
 */
package telvator;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES32;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Not synchronized apart from the listener clear in release(); readFrame and release switch the
 * calling thread's EGL binding, so they must run on a thread where such switching is allowed.
 */
public final class OesTextureReader {
    /**
     * Four interleaved vertices of x, y, s, t (16 bytes each) in bottom-left, bottom-right,
     * top-left, top-right order, which a 4-vertex triangle strip turns into two triangles covering
     * the whole viewport. The array reference is final, but readFrame overwrites the s and t
     * entries.
     */
    public final float[] sVertexCoords = {-1f, -1f, 0, 0, 1f, -1f, 1f, 0, -1f, 1f, 0, 1f, 1f, 1f, 1f, 1f};

    public ByteBuffer pixelBuffer = null;
    public int pixelBufferSize = 0;
    /**
     * width and height start at -1 and are used as-is by readFrame for the viewport, the colour
     * texture size and the glReadPixels size.
     */
    public int width = -1;
    public int height = -1;

    public SurfaceTexture surfaceTexture = null;
    public Surface surface = null;

    public int textureId = -1;
    public int framebufferId = -1;
    public int vertexShaderId = -1;
    public int fragmentShaderId;
    public int program;
    public int blitBuffer;
    public int positionLocation;
    public int texCoordLocation;
    public int textureUniformLocation;
    public FloatBuffer vertexBuffer;
    /**
     * Column-major 4x4 matrix from SurfaceTexture.getTransformMatrix; readFrame uses only the
     * scale entries 0 and 5 and the translation entries 12 and 13.
     */
    public final float[] transformMatrix = new float[16];
    /**
     * Set when sVertexCoords changes; readFrame uploads the array to blitBuffer only while this is
     * true, then clears it.
     */
    public boolean vertexDirty = true;

    public boolean displayInitialized = false;
    public EGLSurface pbufferSurface = EGL14.EGL_NO_SURFACE;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;

    /**
     * The EGL display, context and surfaces that were current before this object switched to its
     * own context. The constructor, readFrame and release overwrite these fields and then restore
     * that binding, so calls from different threads must not overlap.
     */
    public EGLDisplay previousDisplay;
    public EGLContext previousContext;
    public EGLSurface previousDrawSurface;
    public EGLSurface previousReadSurface;

    /**
     * Each setup step runs only if the one before it succeeded. On failure it logs, calls
     * release() and skips the remaining steps, so a constructed object may hold a null
     * surfaceTexture. readFrame then returns false.
     */
    public OesTextureReader() {
        final int eglVersion[] = {0};
        final EGLContext sharedContext = EGL14.EGL_NO_CONTEXT;

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            HisLog.log(4, "Unable to get EGL14 display");
        } else {
            int version[] = new int[2];
            // version receives the major number at index 0 and the minor number at index 1.
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                eglDisplay = null;
                HisLog.log(4, "Unable to initialize EGL14 display");
            } else {
                displayInitialized = true;

                int attribList[] = {
                        EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                        EGL14.EGL_NONE
                };

                EGLConfig configs[] = new EGLConfig[1];
                int numConfigs[] = new int[1];
                // Asks for at most one config that can render ES 2 and back a pbuffer; configs[0]
                // is the one used below.
                EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length,
                        numConfigs, 0);

                int contextAttrs2[] = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE
                };

                // client version 3, minor version 1
                int contextAttrs3[] = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                        EGLExt.EGL_CONTEXT_MINOR_VERSION_KHR, 1,
                        EGL14.EGL_NONE
                };

                eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext,
                        (eglVersion[0] == 3) ? contextAttrs3 : contextAttrs2, 0);

                // A plain substring search of the extension string; any index of 0 or more means
                // the extension name appears.
                int result = EGL14.eglQueryString(eglDisplay, EGL14.EGL_EXTENSIONS).
                        indexOf("EGL_KHR_surfaceless_context");

                // With surfaceless support the context is made current with no surface at all, and
                // release() then has no pbuffer to destroy.
                if (result >= 0) {
                    pbufferSurface = EGL14.EGL_NO_SURFACE;
                } else {
                    int surfaceAttrs[] = {EGL14.EGL_NONE};
                    pbufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                            surfaceAttrs, 0);
                }
            }
        }

        // The binding is captured before eglMakeCurrent so the block at the end of the constructor
        // can put it back.
        previousDisplay = EGL14.eglGetCurrentDisplay();
        previousContext = EGL14.eglGetCurrentContext();
        previousDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        previousReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

        // Every GL call below creates objects in this context, which is why readFrame and release
        // switch to it before touching them.
        EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);

        int generatedIds[] = new int[1];
        // generatedIds is reused for the texture, framebuffer and buffer names; each result is
        // copied to its field straight after generation.
        GLES32.glGenTextures(1, generatedIds, 0);
        textureId = generatedIds[0];

        if (textureId <= 0) {
            HisLog.log(4, "mTextureID <= 0");
            release();
        } else {
            // The SurfaceTexture is bound to the OES texture name. Frames queued through the
            // Surface reach that texture only when readFrame calls updateTexImage.
            surfaceTexture = new SurfaceTexture(textureId);
            surface = new Surface(surfaceTexture);
            GLES32.glGenFramebuffers(1, generatedIds, 0);

            framebufferId = generatedIds[0];

            if (framebufferId <= 0) {
                HisLog.log(4, "mFBO <= 0");
                release();
            } else {

                final String vertexShader =
                        "attribute vec2 Position;\n" +
                                "attribute vec2 TexCoords;\n" +
                                "varying vec2 TexCoord;\n" +
                                "void main() {\n" +
                                "\tTexCoord = TexCoords;\n" +
                                "\tgl_Position = vec4(Position, 0.0, 1.0);\n" +
                                "}\n";

                // compileShader returns 0 on any failure, so 0 is the only failure value checked
                // here.
                vertexShaderId = compileShader(GLES32.GL_VERTEX_SHADER, vertexShader);

                if (vertexShaderId == 0) {
                    HisLog.log(4, "mVertexShaderID == 0");
                    release();
                } else {

                    // The fragment shader samples an external OES texture and writes its RGBA
                    // unchanged; the external-image extension directive is needed for
                    // samplerExternalOES.
                    final String fragmentShader =
                            "#extension GL_OES_EGL_image_external : require\n" +
                                    "uniform samplerExternalOES VideoTexture;\n" +
                                    "varying highp vec2 TexCoord;\n" +
                                    "void main()\n" +
                                    "{\n" +
                                    "\tgl_FragColor = texture2D(VideoTexture, TexCoord).rgba;\n" +
                                    "}\n";

                    fragmentShaderId = compileShader(GLES32.GL_FRAGMENT_SHADER, fragmentShader);

                    if (fragmentShaderId == 0) {
                        HisLog.log(4, "mFragmentShaderID == 0");
                        release();
                    } else {
                        program = GLES32.glCreateProgram();

                        if (program <= 0) {
                            HisLog.log(4, "mProgram <= 0");
                            release();
                        } else {
                            GLES32.glAttachShader(program, vertexShaderId);
                            GLES32.glAttachShader(program, fragmentShaderId);
                            GLES32.glLinkProgram(program);

                            int linkStatus[] = new int[1];
                            GLES32.glGetProgramiv(program, GLES32.GL_LINK_STATUS, linkStatus, 0);

                            if (linkStatus[0] != GLES32.GL_TRUE) {
                                HisLog.log(4, "Could not link program: ");
                                HisLog.log(4, GLES32.glGetProgramInfoLog(program));
                                // The program is deleted and zeroed here so that release(), which
                                // only deletes names above 0, does not delete it a second time.
                                GLES32.glDeleteProgram(program);

                                program = 0;
                                release();
                            } else {
                                // The attribute and uniform names must match the shader sources
                                // above exactly; a mismatch yields -1 locations.
                                positionLocation = GLES32.glGetAttribLocation(program, "Position");
                                texCoordLocation = GLES32.glGetAttribLocation(program, "TexCoords");

                                textureUniformLocation =
                                        GLES32.glGetUniformLocation(program, "VideoTexture");

                                GLES32.glGenBuffers(1, generatedIds, 0);

                                blitBuffer = generatedIds[0];

                                if (blitBuffer <= 0) {
                                    HisLog.log(4, "mBlitBuffer <= 0");
                                    release();
                                } else {
                                    // A direct, native-order float buffer of 16 floats times 4
                                    // bytes = 64 bytes, the form glBufferData needs for client
                                    // data.
                                    vertexBuffer = ByteBuffer
                                            .allocateDirect(sVertexCoords.length * 4)
                                            .order(ByteOrder.nativeOrder())
                                            .asFloatBuffer();
                                    vertexDirty = true;

                                    // These states are disabled once in the reader's own context,
                                    // which only this class uses, so readFrame does not set them
                                    // again.
                                    GLES32.glDisable(GLES32.GL_BLEND);
                                    GLES32.glDisable(GLES32.GL_CULL_FACE);
                                    GLES32.glDisable(GLES32.GL_SCISSOR_TEST);
                                    GLES32.glDisable(GLES32.GL_STENCIL_TEST);
                                    GLES32.glDisable(GLES32.GL_DEPTH_TEST);
                                    GLES32.glDisable(GLES32.GL_DITHER);

                                    GLES32.glColorMask(true, true, true, true);
                                }
                            }
                        }
                    }
                }
            }
        }

        // When no display was current at the start, the thread is left with no context current
        // instead of the reader's.
        if (previousDisplay == EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        } else {
            EGL14.eglMakeCurrent(previousDisplay, previousDrawSurface, previousReadSurface,
                    previousContext);
        }
    }

    /**
     * Creates and compiles one shader of the given GL type. It returns the shader name, or 0 when
     * glCreateShader fails or compilation fails. On failure the info log is logged and the shader
     * deleted, so the caller owns only a non-zero result.
     */
    public static int compileShader(int type, String shaderCode) {
        final int shader = GLES32.glCreateShader(type);

        if (shader != 0) {
            GLES32.glShaderSource(shader, shaderCode);
            GLES32.glCompileShader(shader);

            int compileStatus[] = new int[1];
            GLES32.glGetShaderiv(shader, GLES32.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0) {
                HisLog.log(4, "Could not compile shader " + type + ":");
                HisLog.log(4, GLES32.glGetShaderInfoLog(shader));
                GLES32.glDeleteShader(shader);

                return 0;
            }
        }

        return shader;
    }

    /**
     * Copy texture to pixel buffer directly via FBO with GL
     *
     * @return True if succeed.
     */
    public final boolean readFrame(ByteBuffer buffer) {
        // Only a failed constructor or a prior release() leaves this null; no GL state is touched
        // in that case.
        if (surfaceTexture == null) {
            return false;
        }

        final int outParameter[] = new int[1];

        GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
        // These filter values are read from whatever 2D texture the caller's context has bound on
        // unit 0, before the switch, and written back at the end after the caller's binding is
        // restored.
        GLES32.glGetTexParameteriv(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, outParameter, 0);
        int previousTexParamMinFilter = outParameter[0];
        GLES32.glGetTexParameteriv(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, outParameter, 0);
        int previousTexParamMagFilter = outParameter[0];


        previousDisplay = EGL14.eglGetCurrentDisplay();
        previousContext = EGL14.eglGetCurrentContext();
        previousDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        previousReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

        // updateTexImage below needs the context that owns textureId to be current, so the switch
        // must come first.
        EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);

        // A GL error throws below: the texture made for this call is still deleted and the
        // caller's binding restored on the way out.
        int bindTextureName = 0;
        try {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);

            // Example: an identity transform gives x0 = 0, x1 = 0 + 1 = 1, y0 = 0 and y1 = 0 + 1 =
            // 1. Bottom-left then samples (0, 1) and top-left (0, 0).
            final float x0 = transformMatrix[4 * 3];
            final float x1 = x0 + transformMatrix[0];
            final float y0 = transformMatrix[4 * 3 + 1];
            final float y1 = y0 + transformMatrix[5];

            // Texture coordinates follow the transform; top vertices take y0, bottom ones y1.
            if (sVertexCoords[4 * 0 + 2] != x0 || sVertexCoords[4 * 1 + 2] != x1 ||
                    sVertexCoords[4 * 2 + 3] != y0 || sVertexCoords[4 * 0 + 3] != y1) {
                sVertexCoords[4 * 2 + 2] = x0;
                sVertexCoords[4 * 0 + 2] = x0;
                sVertexCoords[4 * 3 + 2] = x1;
                sVertexCoords[4 * 1 + 2] = x1;
                sVertexCoords[4 * 3 + 3] = y0;
                sVertexCoords[4 * 2 + 3] = y0;
                sVertexCoords[4 * 1 + 3] = y1;
                sVertexCoords[4 * 0 + 3] = y1;

                vertexDirty = true;
            }

            // A null buffer still draws into the framebuffer, but nothing is read back.
            if (buffer != null) {
                // glReadPixels writes from the buffer's start. The buffer needs at least width ×
                // height × 4 bytes, for example 1920 × 1080 × 4 = 8,294,400.
                buffer.position(0);
            }

            GLES32.glViewport(0, 0, width, height);

            checkGlError("set viewport");

            // A fresh colour texture is made for every call. It is detached and deleted below, so
            // none survive between calls; deleting it detaches it too when a GL error cuts the
            // call short.
            GLES32.glGenTextures(1, outParameter, 0);
            bindTextureName = outParameter[0];

            GLES32.glBindTexture(GLES32.GL_TEXTURE_2D, bindTextureName);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, GLES32.GL_NEAREST);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, GLES32.GL_NEAREST);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_S, GLES32.GL_CLAMP_TO_EDGE);
            GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_WRAP_T, GLES32.GL_CLAMP_TO_EDGE);

            // Passing null allocates width × height RGBA storage without uploading data; this
            // texture is the framebuffer's colour target.
            GLES32.glTexImage2D(GLES32.GL_TEXTURE_2D, 0, GLES32.GL_RGBA, width, height, 0, GLES32.GL_RGBA,
                    GLES32.GL_UNSIGNED_BYTE, null);

            checkGlError("set-up FBO texture");

            GLES32.glBindFramebuffer(GLES32.GL_FRAMEBUFFER, framebufferId);
            checkGlError("glBindFramebuffer");
            GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0,
                    GLES32.GL_TEXTURE_2D, bindTextureName, 0);

            int status = GLES32.glCheckFramebufferStatus(GLES32.GL_FRAMEBUFFER);

            // An incomplete framebuffer is only logged here; the draw and read below still run and
            // checkGlError decides whether the call throws.
            if (status != GLES32.GL_FRAMEBUFFER_COMPLETE) {
                HisLog.log(3, "Failed to complete framebuffer attachment (" + status + ")");
            }

            GLES32.glUseProgram(program);

            // The previous GL_ARRAY_BUFFER binding is saved and restored around the upload.
            if (vertexDirty && blitBuffer > 0) {
                vertexBuffer.position(0);
                vertexBuffer.put(sVertexCoords).position(0);
                int previousArrayBuffer[] = new int[1];
                GLES32.glGetIntegerv(GLES32.GL_ARRAY_BUFFER_BINDING, previousArrayBuffer, 0);
                GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, blitBuffer);
                GLES32.glBufferData(GLES32.GL_ARRAY_BUFFER, sVertexCoords.length * 4, vertexBuffer,
                        GLES32.GL_STATIC_DRAW);
                GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, previousArrayBuffer[0]);
                vertexDirty = false;
            }

            GLES32.glBindBuffer(GLES32.GL_ARRAY_BUFFER, blitBuffer);
            GLES32.glEnableVertexAttribArray(positionLocation);
            // Stride is 4 floats × 4 bytes = 16 bytes; position reads from offset 0 and texture
            // coordinates from offset 2 × 4 = 8 bytes.
            GLES32.glVertexAttribPointer(positionLocation, 2, GLES32.GL_FLOAT, false, 4 * 4, 0);
            GLES32.glEnableVertexAttribArray(texCoordLocation);
            GLES32.glVertexAttribPointer(texCoordLocation, 2, GLES32.GL_FLOAT, false, 4 * 4, 2 * 4);

            checkGlError("setup movie texture read");

            // Sampler 0 matches texture unit GL_TEXTURE0, the unit the OES texture is bound to
            // next.
            GLES32.glUniform1i(textureUniformLocation, 0);

            GLES32.glActiveTexture(GLES32.GL_TEXTURE0);
            GLES32.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

            checkGlError("bind FBO movie texture read");

            // Draws the 4 vertices as a triangle strip, which fills the viewport with the frame.
            GLES32.glDrawArrays(GLES32.GL_TRIANGLE_STRIP, 0, 4);
            GLES32.glFlush();

            checkGlError("movie texture read flushed");

            if (buffer != null) {
                // Reads the framebuffer's colour attachment as 4 bytes per pixel, starting at the
                // bottom row (window y = 0).
                GLES32.glReadPixels(0, 0, width, height, GLES32.GL_RGBA, GLES32.GL_UNSIGNED_BYTE, buffer);
            }

            checkGlError("draw & read movie texture");

            // Detaches the colour texture from the framebuffer, which is reused on the next call,
            // before the texture is deleted in the finally block.
            GLES32.glFramebufferTexture2D(GLES32.GL_FRAMEBUFFER, GLES32.GL_COLOR_ATTACHMENT0,
                    GLES32.GL_TEXTURE_2D, 0, 0);
        } finally {
            // bindTextureName stays 0 when an earlier step threw before generation, so nothing is
            // deleted then.
            if (bindTextureName > 0) {
                outParameter[0] = bindTextureName;
                GLES32.glDeleteTextures(1, outParameter, 0);
            }

            // The deletion above runs while the reader's context is still current, so it frees the
            // texture in that context.
            if (previousDisplay == EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
            } else {
                EGL14.eglMakeCurrent(previousDisplay, previousDrawSurface, previousReadSurface,
                        previousContext);
            }
        }

        // Runs only when the try block completed; an exception skips these two calls and the true
        // result.
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MIN_FILTER, previousTexParamMinFilter);
        GLES32.glTexParameteri(GLES32.GL_TEXTURE_2D, GLES32.GL_TEXTURE_MAG_FILTER, previousTexParamMagFilter);

        return true;
    }

    /**
     * Polls glGetError and logs the first pending error by name (or by number if not in the list),
     * then throws a RuntimeException naming opName. Errors queued after that first one are not
     * read. With no error pending it returns without effect.
     */
    public static void checkGlError(String opName) {
        int error;

        while ((error = GLES32.glGetError()) != GLES32.GL_NO_ERROR) {
            switch (error) {
                case GLES32.GL_INVALID_ENUM:
                    HisLog.log(4, "GL Error: " + opName + ": GL_INVALID_ENUM");
                    break;
                case GLES32.GL_INVALID_VALUE:
                    HisLog.log(4, "GL Error: " + opName + ": GL_INVALID_VALUE");
                    break;
                case GLES32.GL_INVALID_OPERATION:
                    HisLog.log(4, "GL Error: " + opName + ": GL_INVALID_OPERATION");
                    break;
                case GLES32.GL_INVALID_FRAMEBUFFER_OPERATION:
                    HisLog.log(4, "GL Error: " + opName +
                            ": GL_INVALID_FRAMEBUFFER_OPERATION");
                    break;
                case GLES32.GL_OUT_OF_MEMORY:
                    HisLog.log(4, "GL Error: " + opName + ": GL_OUT_OF_MEMORY");
                    break;
                case GLES32.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                    HisLog.log(4, "GL Error: " + opName +
                            ": GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
                    break;
                case GLES32.GL_FRAMEBUFFER_UNSUPPORTED:
                    HisLog.log(4, "GL Error: " + opName +
                            ": GL_FRAMEBUFFER_UNSUPPORTED");
                    break;
                case GLES32.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
                    HisLog.log(4, "GL Error: " + opName +
                            ": GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
                    break;
                default:
                    HisLog.log(4, "GL Error: " + opName + ": " + error);
            }

            throw new RuntimeException(opName + ": glGetError " + error);
        }
    }

    /**
     * Every handle is reset after it is freed, so a second call skips what is already gone. This
     * reader's context is made current first so the GL deletes act on its own objects. When it is
     * current already, as in the constructor, the caller's binding saved before is kept.
     */
    public final void release() {
        // Clears the frame-available listener under this object's monitor, before the
        // SurfaceTexture is released below.
        synchronized (this) {
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
            }
        }

        // The switch is skipped when the context is already current, as in the constructor, so the
        // binding saved there is not overwritten by the reader's own.
        if (eglContext != EGL14.EGL_NO_CONTEXT && !eglContext.equals(EGL14.eglGetCurrentContext())) {
            previousDisplay = EGL14.eglGetCurrentDisplay();
            previousContext = EGL14.eglGetCurrentContext();
            previousDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            previousReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

            EGL14.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);
        }

        // The Surface is released before the SurfaceTexture it was built on.
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }

        int outParameters[] = new int[1];

        // Each GL name is deleted only when above 0, so names that were never generated (-1, or 0
        // from a failed call) are skipped.
        if (blitBuffer > 0) {
            outParameters[0] = blitBuffer;
            GLES32.glDeleteBuffers(1, outParameters, 0);
            blitBuffer = -1;
        }

        if (program > 0) {
            GLES32.glDeleteProgram(program);
            program = -1;
        }

        if (vertexShaderId > 0) {
            GLES32.glDeleteShader(vertexShaderId);
            vertexShaderId = -1;
        }

        if (fragmentShaderId > 0) {
            GLES32.glDeleteShader(fragmentShaderId);
            fragmentShaderId = -1;
        }

        if (framebufferId > 0) {
            outParameters[0] = framebufferId;
            GLES32.glDeleteFramebuffers(1, outParameters, 0);
            framebufferId = -1;
        }

        if (textureId > 0) {
            outParameters[0] = textureId;
            GLES32.glDeleteTextures(1, outParameters, 0);
            textureId = -1;
        }

        // Destroyed only when a pbuffer was created; in surfaceless mode this field already holds
        // EGL_NO_SURFACE.
        if (pbufferSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, pbufferSurface);
            pbufferSurface = EGL14.EGL_NO_SURFACE;
        }

        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            // The saved binding is restored before eglDestroyContext, so the reader's context is
            // no longer current on this thread when it is destroyed.
            if (previousDisplay == EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
            } else {
                EGL14.eglMakeCurrent(previousDisplay, previousDrawSurface, previousReadSurface,
                        previousContext);
            }

            EGL14.eglDestroyContext(eglDisplay, eglContext);
            eglContext = EGL14.EGL_NO_CONTEXT;
        }

        // displayInitialized is set only after eglInitialize succeeded, so eglTerminate runs at
        // most once per successful initialization.
        if (displayInitialized) {
            EGL14.eglTerminate(eglDisplay);
            eglDisplay = EGL14.EGL_NO_DISPLAY;

            displayInitialized = false;
        }
    }
}
