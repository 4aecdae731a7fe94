/*
 * Draws three white 5-pixel edges of an axis-aligned box that meet at the corner (minX, minY,
 * maxZ), labels them with text, and tests whether a line segment hits the box. initialize must run
 * first with a current GL context, because it creates the buffers and the program that setBounds
 * and draw use. setBounds rewrites the corners and the stored bounds. setModelTransform sets the
 * model matrix that draw and drawLabels both combine with the camera matrices.
 */
package com.evrinex.homestyler.ar;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ar.rendering.ShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Renders a box.
 */
public class BoxRenderer {
    private static final String TAG = BoxRenderer.class.getSimpleName();

    private int program;
    private int positionAttrib;
    private int modelViewProjectionUniform;
    private int colorUniform;
    private int pointSizeUniform;

    private float[] modelMatrix = new float[16];

    private FloatBuffer vertexBuffer;
    private ByteBuffer indexBuffer;

    /**
     * These bounds are in model space, written only by setBounds and read by drawLabels and
     * intersectsRay. Until setBounds runs they are all 0, unlike the ±50 default vertices.
     */
    private float minX;
    private float minY;
    private float minZ;

    private float maxX;
    private float maxY;
    private float maxZ;


    private float size = 50.0f;
    /**
     * Four corners of three floats each. size is declared earlier, so it is already 50 here.
     * Vertex 1 is the corner that all three drawn edges share.
     */
    private float[] vertices = new float[]{
            -size, -size, -size, // 0 bottom far left
            -size, -size, size, // 1 bottom far right
            size, -size, size, // 2 bottom near right
            -size, size, size, // 3 top far right
    };

    /**
     * Index pairs for GL_LINES: each pair joins corner 1 to one neighbour, giving one edge along
     * Z, one along X and one along Y.
     */
    private byte[] indices = new byte[]{
            1, 0, // line 1
            1, 2, // line 2
            1, 3, // line 3
    };

    /**
     * Arguments come in min/max pairs per axis. The new corners are uploaded into the existing
     * vertex buffer, so initialize must have run first or vertexBuffer is null.
     */
    public void setBounds(float minX, float maxX, float minY,
                          float maxY, float minZ, float maxZ) {
        float[] newVertices = new float[]{
                minX, minY, minZ, // 0 bottom far left
                minX, minY, maxZ, // 1 bottom far right
                maxX, minY, maxZ, // 2 bottom near right
                minX, maxY, maxZ, // 3 top far right
        };
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.minZ = minZ;
        this.maxZ = maxZ;

        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = newVertices[i];
        }
        // The buffer is rewound before put so the data lands at index 0, and again after so GL
        // reads it from the start.
        vertexBuffer.position(0);
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    public void initialize(Context context) {
        // Allocate space for the vertex data
        ByteBuffer bbVertex = ByteBuffer.allocateDirect(
                vertices.length * 4);
        // GL reads the buffer in the device's byte order. For 12 floats at 4 bytes each, the
        // buffer is 48 bytes.
        bbVertex.order(ByteOrder.nativeOrder());
        vertexBuffer = bbVertex.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        // Allocate space for the index data
        indexBuffer = ByteBuffer.allocateDirect(indices.length);
        indexBuffer.put(indices);
        indexBuffer.position(0);

        // Initialize Model Matrix
        Matrix.setIdentityM(modelMatrix, 0);

        // Shaders
        int vertexShader = ShaderUtil.loadGLShader(TAG, context, GLES20.GL_VERTEX_SHADER, R.raw.point_cloud_vertex);
        int passthroughShader = ShaderUtil.loadGLShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, R.raw.passthrough_fragment);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, passthroughShader);
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);


        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");
        colorUniform = GLES20.glGetUniformLocation(program, "u_Color");
        modelViewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ModelViewProjection");
        pointSizeUniform = GLES20.glGetUniformLocation(program, "u_PointSize");

    }

    /**
     * Computes projection × view × model, so modelMatrix places the vertices before the view and
     * projection apply. Then draws the six indices as three lines straight from the client-side
     * vertex buffer.
     */
    public void draw(float[] cameraView, float[] cameraPerspective) {
        ShaderUtil.checkGLError(TAG, "Before draw");

        float[] modelView = new float[16];
        float[] modelViewProjection = new float[16];

        Matrix.multiplyMM(modelView, 0, cameraView, 0, modelMatrix, 0);
        Matrix.multiplyMM(modelViewProjection, 0, cameraPerspective, 0, modelView, 0);

        GLES20.glUseProgram(program);

        GLES20.glUniform4f(colorUniform, 1.0f, 1.0f, 1.0f, 1.0f); // white
        GLES20.glUniformMatrix4fv(modelViewProjectionUniform, 1, false, modelViewProjection, 0);
        GLES20.glUniform1f(pointSizeUniform, 1.0f);

        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        GLES20.glLineWidth(5.0f);
        GLES20.glDrawElements(GLES20.GL_LINES, indices.length, GLES20.GL_UNSIGNED_BYTE, indexBuffer);

        GLES20.glDisableVertexAttribArray(positionAttrib);
        ShaderUtil.checkGLError(TAG, "end draw");
    }

    /**
     * modelMatrix becomes mViewT × a uniform scale, so the scale acts on vertices first. With
     * mScaleAll 0.01, a default corner at 50 ends up 0.5 units out in mViewT's frame.
     */
    public void setModelTransform(float[] mViewT, float mScaleAll) {
        float[] mScale = new float[16];

        Matrix.setIdentityM(mScale, 0);
        mScale[0] = mScaleAll;
        mScale[5] = mScaleAll;
        mScale[10] = mScaleAll;

        Matrix.multiplyMM(this.modelMatrix, 0, mViewT, 0, mScale, 0);
    }

    public void drawLabels(com.android.texample2.GLText labelRenderer, float[] view, float[] perspective, String xLabel, String yLabel, String zLabel, float textHeight) {
        float[] vp = new float[16];
        Matrix.multiplyMM(vp, 0, perspective, 0, view, 0);

        // Labels draw over the box regardless of depth and blend with premultiplied alpha.
        // Afterwards depth testing is switched on and blending off, whatever their state was
        // before.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        labelRenderer.setScale(textHeight);

        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, vp, 0, modelMatrix, 0);

        labelRenderer.begin(1.0f, 1.0f, 1.0f, 1.0f, mvp);

        // Positions are in the box's model space. The X label sits mid X edge, half a character
        // beyond maxZ. The others are offset from minX by character sizes and placed at 0.9 × the
        // mid height and 0.8 × maxZ.
        labelRenderer.drawC(xLabel, (minX + maxX) / 2, minY, maxZ + labelRenderer.getCharHeight() / 2, -90.0f, 0.0f, 0.0f);
        labelRenderer.draw(zLabel, (minX + labelRenderer.getCharHeight() / 8), (minY + maxY) * 0.9f / 2, maxZ, 90.0f);
        labelRenderer.draw(yLabel, (minX - 1.2f * labelRenderer.getCharWidthMax()), (minY - labelRenderer.getCharHeight() / 2), maxZ * 0.8f, 0.0f, 90.0f, 90.0f);

        labelRenderer.end();

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Slab test: t counts distance along the unit direction. The segment hits when the overlap
     * [tmin, tmax] of the three axis intervals starts before its length and ends after its start.
     * Example: ray0 (0,0,-10), ray1 (0,0,10), box ±1: magnitude 20, x and y intervals are
     * infinite, z gives 9..11, and 9 < 20 and 11 > 0 returns true.
     */
    public boolean intersectsRay(float[] ray0, float[] ray1) {
        boolean hit = false;

        float[] direction = new float[]{
                ray1[0]-ray0[0],
                ray1[1]-ray0[1],
                ray1[2]-ray0[2]};

        float magnitude = (float) Math.sqrt(direction[0]*direction[0] + direction[1]*direction[1] + direction[2]*direction[2]);
        direction[0]/=magnitude;
        direction[1]/=magnitude;
        direction[2]/=magnitude;

        float[] dirfrac = new float[]{
                1.0f/direction[0], 1.0f/direction[1], 1.0f/direction[2]
        };

        // For a negative direction the max plane is the entry plane, so index 1 selects it in
        // parameters.
        int[] sign = new int[]{
                dirfrac[0] < 0 ? 1 : 0,
                dirfrac[1] < 0 ? 1 : 0,
                dirfrac[2] < 0 ? 1 : 0,
        };

        float[][] parameters = new float[2][3];
        parameters[0][0] = minX;
        parameters[0][1] = minY;
        parameters[0][2] = minZ;

        parameters[1][0] = maxX;
        parameters[1][1] = maxY;
        parameters[1][2] = maxZ;

        float tmin = (parameters[(sign[0])][0] - ray0[0])*dirfrac[0];
        float tmax = (parameters[1-sign[0]][0] - ray0[0])*dirfrac[0];
        float tymin = (parameters[(sign[1])][1] - ray0[1])*dirfrac[1];
        float tymax = (parameters[1-sign[1]][1] - ray0[1])*dirfrac[1];

        if ((tmin > tymax) || (tymin > tmax)) {
            return hit;
        }
        if (tymin > tmin)
            tmin = tymin;
        if (tymax < tmax)
            tmax = tymax;

        float tzmin = (parameters[sign[2]][2] - ray0[2])*dirfrac[2];
        float tzmax = (parameters[1-sign[2]][2] - ray0[2])*dirfrac[2];

        if ((tmin > tzmax) || (tzmin > tmax)) {
            return hit;
        }
        if (tzmin > tmin)
            tmin = tzmin;
        if (tzmax < tmax)
            tmax = tzmax;

        // Equal endpoints give magnitude 0 and NaN components, so every comparison fails and the
        // result is false.
        hit = (tmin < magnitude) && (tmax > 0);

        return hit;
    }
}
