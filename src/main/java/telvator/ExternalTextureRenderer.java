/*
 * Renders one frame from an OpenGL ES external (OES) texture into an offscreen RGBA texture
 * through a framebuffer. The constructor fills the quad's vertex and texture-coordinate buffers
 * and creates both textures, so it needs a current GL context. The first draw gives the output
 * texture storage, attaches it to a new framebuffer and compiles and links the shader program.
 * Each draw then binds that framebuffer, draws a four-vertex triangle strip that samples the
 * external texture through the two matrices, and restores the default program, texture and
 * framebuffer. The result stays in textureId.
 */
package telvator;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class ExternalTextureRenderer {

    /**
     * VERTEX_COORDS_FLIPPED lists the corners top-left, top-right, bottom-left, bottom-right, and
     * VERTEX_COORDS lists them starting bottom-left. TEXTURE_COORDS always starts at (0,0), so the
     * choice of array decides whether texture row t=0 lands at the top or the bottom of the
     * output.
     */
    public static final float[] VERTEX_COORDS_FLIPPED = new float[]{-1.0F, 1.0F, 1.0F, 1.0F, -1.0F, -1.0F, 1.0F, -1.0F};
    public static final float[] VERTEX_COORDS = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Four (s,t) pairs in the same vertex order as both position arrays: the corners of the unit
     * square.
     */
    public static final float[] TEXTURE_COORDS = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Each buffer is direct and in native byte order, which GL needs to read it, and holds 8
     * floats, read as four 2D vertices.
     */
    public final FloatBuffer vertexBuffer;
    public final FloatBuffer texCoordBuffer;
    /**
     * textureIds[0] is the external OES texture that the fragment shader samples.
     */
    public final int[] textureIds;
    /**
     * Stays null until the first draw creates the framebuffer.
     */
    public int[] framebuffers = null;
    public int textureId;
    /**
     * Stays 0 until a draw links the program successfully; draw keeps trying to build it while it
     * is 0.
     */
    public int program;
    /**
     * -1 means no vertex array yet. useVertexArrays must be set before the first draw, because the
     * vertex array is built only together with the program.
     */
    public int vertexArray = -1;
    public boolean useVertexArrays = false;
    public boolean initialized = false;
    public final int framebufferCount = 1;

    public ExternalTextureRenderer(boolean flipped) {

        // 32 bytes is 8 floats of 4 bytes each: four vertices with x and y.
        this.vertexBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // With flipped false, the first vertex is the top-left corner (-1,1), paired with texture
        // coordinate (0,0).
        if (!flipped) {
            this.vertexBuffer.put(VERTEX_COORDS_FLIPPED);
        } else {
            this.vertexBuffer.put(VERTEX_COORDS);
        }

        // put advanced the position to 8. GL reads from the current position, so it is reset to
        // the start.
        this.vertexBuffer.position(0);
        this.texCoordBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoordBuffer.put(TEXTURE_COORDS);
        this.texCoordBuffer.position(0);
        this.textureIds = new int[1];
        GLES20.glGenTextures(1, this.textureIds, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureIds[0]);
        // External textures accept only clamp-to-edge wrapping. Nearest filtering takes a single
        // texel, with no blending.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Green becomes the clear colour for later clears, including the clear in draw.
        GLES20.glClearColor(0.0F, 1.0F, 0.0F, 1.0F);
        // The framebuffer's colour texture, which draw gives storage and renders into.
        int[] outputTexture = new int[1];
        GLES20.glGenTextures(1, outputTexture, 0);
        this.textureId = outputTexture[0];
    }

    /**
     * Must run on the thread whose GL context created this object. mvpMatrix and texMatrix feed
     * the shader's uMVPMatrix and uTexMatrix. The frame ends up in textureId, with framebuffer 0
     * bound again.
     */
    public final void draw(float[] mvpMatrix, float[] texMatrix, int displayWidth, int displayHeight) {
        int error;
        // One-time setup: render state, then the output texture's storage and its framebuffer.
        if (!this.initialized) {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthMask(true);

            // If framebuffer names are already held, they are deleted before new ones replace
            // them.
            if (this.framebuffers == null) {
                this.framebuffers = new int[framebufferCount];
            } else {
                GLES20.glDeleteFramebuffers(framebufferCount,framebuffers,0);
                this.framebuffers = new int[framebufferCount];
            }

            //attach texture to FB
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // glGetError reads and clears the pending GL error, so each later check sees only
            // errors raised after the previous one.
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            // Storage is allocated once, on the first draw. A later draw with other dimensions
            // keeps the first size, while the viewport set further down follows each call's
            // arguments.
            if (displayWidth != 0 && displayHeight != 0)
            {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,displayWidth, displayHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,null);

                error = GLES20.glGetError();

                if (error != 0) {
                    Integer.toHexString(error);
                }
            }
            else
            {
                // If either dimension is 0, the texture gets 1280×720 storage, for example when
                // displayWidth is 1920 and displayHeight is 0.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,1280, 720, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,null);

                error = GLES20.glGetError();

                if (error != 0) {
                    Integer.toHexString(error);
                }
            }

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // framebufferCount is 1, so exactly one framebuffer name is generated into
            // framebuffers[0].
            GLES20.glGenFramebuffers(framebufferCount, this.framebuffers, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            //bind framebuffers
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[0]);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            // Attaching textureId as colour attachment 0 makes every draw into this framebuffer
            // write into that texture.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureId, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            // Rebinding framebuffer 0 returns rendering to the default surface until the draw pass
            // binds the framebuffer again.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            //framebuffer created and texture attached
            this.initialized = true;
        }

        if (this.framebuffers.length > 0) {
            // Create the GL program.
            if (this.program == 0) {
                // vTexCoord receives only two components, so the shader fills in z=0 and w=1. For
                // example, (1,0) becomes (1,0,0,1) before multiplication, so the matrix's
                // translation column applies.
                String vertexShaderCode = "uniform mat4 uMVPMatrix;\n"+
                        "uniform mat4 uTexMatrix;\n"+
                        "attribute vec4 vPosition;\n"+
                        "attribute vec4 vTexCoord;\n"+
                        "varying vec2 texCoord;\n"+
                        "void main() {\n"+
                        "  texCoord = (uTexMatrix * vTexCoord).xy;\n"+
                        "  gl_Position = uMVPMatrix * vPosition;\n"+
                        "}";

                // Create the shader program.
                int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }

                GLES20.glShaderSource(vertexShader, vertexShaderCode);
                GLES20.glCompileShader(vertexShader);

                final int[] compileStatus = new int[1];
                GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

                // A shader that fails to compile is deleted and its handle set to 0. The program
                // then cannot link, and draw throws below.
                if (compileStatus[0] == 0) {
                    GLES20.glDeleteShader(vertexShader);
                    vertexShader = 0;
                }

                //fragmentshader

                String fragmentShaderCode = "#extension GL_OES_EGL_image_external : require\n"+
                        "precision mediump float;\n"+
                        "uniform samplerExternalOES sTexture;\n"+
                        "varying vec2 texCoord;\n"+
                        "void main() {\n"+
                        "  gl_FragColor = texture2D(sTexture,texCoord);\n"+
                        "}";

                int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }

                GLES20.glShaderSource(fragmentShader, fragmentShaderCode);
                GLES20.glCompileShader(fragmentShader);

                GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

                if (compileStatus[0] == 0) {
                    GLES20.glDeleteShader(fragmentShader);
                    fragmentShader = 0;
                }

                int program = GLES20.glCreateProgram();
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }

                GLES20.glAttachShader(program, vertexShader);
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }
                GLES20.glAttachShader(program, fragmentShader);
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }

                GLES20.glLinkProgram(program);

                final int[] linkStatus = new int[1];

                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                // The program is stored only when linking succeeds. On failure this.program stays
                // 0, so the next draw tries the whole build again.
                if (linkStatus[0] == GLES20.GL_TRUE) {

                    this.program = program;

                } else {
                    GLES20.glDeleteProgram(program);
                    this.program = 0;
                }

                if (this.program == 0) {
                    throw new RuntimeException("Unable to create program");
                }

                // The vertex array records both attribute bindings once. Later draws then bind it
                // instead of setting pointers every frame.
                if (this.vertexArray == -1 && this.useVertexArrays) {
                    int aPositionLocation = GLES20.glGetAttribLocation(program, "vPosition");

                    error = GLES20.glGetError();
                    if (error != 0) {
                        Integer.toHexString(error);
                    }

                    int aTextureCoordLocation = GLES20.glGetAttribLocation(this.program, "vTexCoord");
                    error = GLES20.glGetError();
                    if (error != 0) {
                        Integer.toHexString(error);
                    }

                    //vertexarray
                    IntBuffer vertexArrayIds = IntBuffer.allocate(1);
                    // The GLES30 calls need an OpenGL ES 3.0 context.
                    GLES30.glGenVertexArrays(1, vertexArrayIds);
                    this.vertexArray = vertexArrayIds.get(0);
                    GLES30.glBindVertexArray(this.vertexArray);

                    IntBuffer bufferIds = IntBuffer.allocate(2);
                    GLES30.glGenBuffers(2, bufferIds);
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, bufferIds.get(0));
                    // The 32 bytes of each client buffer are copied into a static VBO. The pointer
                    // offset 0 then refers to the start of the bound VBO, not to client memory.
                    GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 32, this.vertexBuffer, GLES30.GL_STATIC_DRAW);
                    GLES30.glVertexAttribPointer(aPositionLocation, 2, GLES30.GL_FLOAT, false, 0, 0);
                    GLES30.glEnableVertexAttribArray(aPositionLocation);
                    GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, bufferIds.get(1));
                    GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 32, this.texCoordBuffer, GLES30.GL_STATIC_DRAW);
                    GLES30.glVertexAttribPointer(aTextureCoordLocation, 2, GLES30.GL_FLOAT, false, 0, 0);
                    GLES30.glEnableVertexAttribArray(aTextureCoordLocation);
                    //end vertexarray

                }
            }

            int program = this.program;
            error = GLES20.glGetError();

            if (error != 0) {
                Integer.toHexString(error);
            }

            // From here until the final rebind, all drawing goes into textureId.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffers[0]);
            // If both dimensions are 0, the viewport is empty and nothing is drawn, although the
            // texture was given 1280×720 storage.
            GLES20.glViewport(0, 0, displayWidth, displayHeight);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            // Clears colour to the green set in the constructor and clears depth to its default.
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glUseProgram(program);


            // With no array buffer bound, the Buffer form of glVertexAttribPointer below reads
            // client memory. If a VBO were still bound, the pointer would be treated as an offset
            // into that VBO.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            int sTextureLocation = GLES20.glGetUniformLocation(program, "sTexture0");

            // The sampler reads the external video texture on unit 0. It is bound on every draw,
            // since draw unbinds it at its end.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureIds[0]);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }


            GLES20.glUniform1i(sTextureLocation, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }




            // Client-side arrays: stride 8 is two floats of 4 bytes each, so consecutive vertices
            // follow each other with no gap.
            if (!this.useVertexArrays) {
                int aPositionLocation = GLES20.glGetAttribLocation(program, "vPosition");
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }

                int aTextureCoordLocation = GLES20.glGetAttribLocation(program, "vTexCoord");
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }

                GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }

                GLES20.glVertexAttribPointer(aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, texCoordBuffer);
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }

                GLES20.glEnableVertexAttribArray(aPositionLocation);
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }

                GLES20.glEnableVertexAttribArray(aTextureCoordLocation);
                error = GLES20.glGetError();
                if (error != 0) {
                    Integer.toHexString(error);
                }
            } else {
                GLES30.glBindVertexArray(this.vertexArray);
            }



            int mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            int texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            // mvpMatrix and texMatrix must each hold 16 floats, read column-major because transpose
            // is false. mvpMatrix is the position transform and texMatrix the texture-coordinate
            // transform.
            GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            // A strip of 4 vertices makes the two triangles (v0,v1,v2) and (v1,v2,v3). With
            // VERTEX_COORDS these are (-1,-1),(1,-1),(-1,1) and (1,-1),(-1,1),(1,1), which
            // together fill the quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            if (this.useVertexArrays) {
                // Unbinding the vertex array keeps later attribute calls from other code from
                // changing its recorded state.
                GLES30.glBindVertexArray(0);
            }

            // Program, external texture and framebuffer are all unbound so that code rendering
            // after draw starts from default bindings.
            GLES20.glUseProgram(0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }


            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            error = GLES20.glGetError();
            if (error != 0) {
                Integer.toHexString(error);
            }
        }

    }
}
