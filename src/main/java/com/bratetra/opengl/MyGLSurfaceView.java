/*
 * Displays decoded 4:2:0 frames with OpenGL ES 2.0. setYuvDataSize fixes the frame size and
 * allocates the three plane buffers; feedData copies each incoming frame into them under the
 * view's lock and asks for a redraw. The renderer, on the GL thread, takes the same lock, uploads
 * the planes as three luminance textures and draws one full-screen quad through a shader that
 * converts to RGB. The lock on the view object is the only coordination between the caller of
 * feedData and the GL thread.
 */
package com.bratetra.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows decoded YUV frames: feedData keeps the newest frame as Y, U and V planes, and the renderer
 * draws it through a YUV-to-RGB shader.
 */
public class MyGLSurfaceView extends GLSurfaceView {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";
    /**
     * Chroma is stored with 0.5 as its midpoint, so the shader subtracts 0.5 from U and V before
     * mixing them with Y.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTex;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform sampler2D vTex;\n"
            + "void main() {\n"
            + "  float y = texture2D(yTex, vTexCoord).r;\n"
            + "  float u = texture2D(uTex, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(vTex, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";
    /**
     * The four corners of clip space in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * t is 1 at the bottom corners and 0 at the top ones, so the first row of each plane, uploaded
     * as texture row 0, is drawn at the top of the screen.
     */
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private int yuvWidth;
    private int yuvHeight;
    ByteBuffer yPlane;
    ByteBuffer uPlane;
    ByteBuffer vPlane;

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(new YuvRenderer());
        // Frames are drawn only when feedData calls requestRender, not continuously.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Must run before feedData, which returns without doing anything while yPlane is null. Each
     * chroma plane is a quarter of Y: for 640x480, Y takes 307200 bytes and U and V 76800 each.
     * Replacing the buffers under the lock keeps the size and the buffers in step for the
     * renderer.
     */
    public synchronized void setYuvDataSize(int width, int height) {
        yuvWidth = width;
        yuvHeight = height;
        yPlane = ByteBuffer.allocateDirect(width * height);
        uPlane = ByteBuffer.allocateDirect(width * height / 4);
        vPlane = ByteBuffer.allocateDirect(width * height / 4);
    }

    /**
     * type 0: planar I420 (Y, U, V); otherwise NV12 (Y, then interleaved U and V).
     */
    public void feedData(byte[] yuv, int type) {
        synchronized (this) {
            int ySize = yuvWidth * yuvHeight;
            int cSize = ySize / 4;
            // Short input is dropped rather than partly copied; a 640x480 frame needs at least
            // 460800 bytes. Longer arrays are accepted and their extra bytes ignored.
            if (yPlane == null || yuv.length < ySize + 2 * cSize) {
                return;
            }
            yPlane.clear();
            // flip leaves position 0 and limit ySize, which is what glTexImage2D reads from.
            yPlane.put(yuv, 0, ySize).flip();
            uPlane.clear();
            vPlane.clear();
            if (type == 0) {
                uPlane.put(yuv, ySize, cSize);
                vPlane.put(yuv, ySize + cSize, cSize);
            } else {
                // In the interleaved layout U sits at the even offsets after Y and V at the odd
                // ones; i = 0 reads bytes ySize and ySize + 1.
                for (int i = 0; i < cSize; i++) {
                    uPlane.put(yuv[ySize + 2 * i]);
                    vPlane.put(yuv[ySize + 2 * i + 1]);
                }
            }
            uPlane.flip();
            vPlane.flip();
        }
        // Called after the lock is released, so the GL thread can take it as soon as it draws.
        requestRender();
    }

    private class YuvRenderer implements Renderer {
        private int program;
        private int position;
        private int texCoord;
        private final int[] samplers = new int[3];
        private final int[] textures = new int[3];
        private final FloatBuffer vertices = floatBuffer(VERTICES);
        private final FloatBuffer texCoords = floatBuffer(TEX_COORDS);

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            position = GLES20.glGetAttribLocation(program, "aPosition");
            texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            String[] names = {"yTex", "uTex", "vTex"};
            for (int i = 0; i < names.length; i++) {
                samplers[i] = GLES20.glGetUniformLocation(program, names[i]);
            }
            // One texture per plane; texture i is later bound on unit i and its sampler set to i
            // in upload.
            GLES20.glGenTextures(3, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                // Linear filtering and edge clamping apply to all three; the half-size chroma
                // textures are stretched over the same quad as Y.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The screen is cleared even before a size is set, so an empty view stays blank.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Holding the lock during upload stops feedData from rewriting a plane in the middle
            // of a glTexImage2D.
            synchronized (MyGLSurfaceView.this) {
                if (yPlane == null) {
                    return;
                }
                GLES20.glUseProgram(program);
                upload(0, yPlane, yuvWidth, yuvHeight);
                // Chroma planes are half the width and half the height of Y, matching the
                // quarter-size buffers.
                upload(1, uPlane, yuvWidth / 2, yuvHeight / 2);
                upload(2, vPlane, yuvWidth / 2, yuvHeight / 2);
            }
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        /**
         * Re-specifies the whole texture each frame from the plane buffer as GL_LUMINANCE, so the
         * shader finds each sample in the red channel.
         */
        private void upload(int unit, ByteBuffer plane, int width, int height) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
            GLES20.glUniform1i(samplers[unit], unit);
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, native order, in a direct buffer as GL needs for client-side
        // arrays; position is reset to 0 so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
