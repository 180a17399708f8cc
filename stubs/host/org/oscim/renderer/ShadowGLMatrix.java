/*
 * Stand-in for VTM's native library libvtm-jni behind org.oscim.renderer.GLMatrix, which
 * has no build for a desktop JVM: a Robolectric shadow doing GLMatrix's 4x4 matrix math
 * in Java, on a direct buffer of 16 floats per matrix, column-major as in OpenGL.
 * It covers what the Map's Viewport uses; the renderer does not run under Robolectric.
 */
package org.oscim.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLMatrix.class)
public class ShadowGLMatrix {

    private static final Map<Long, ByteBuffer> MATRICES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();

    private static float[] get(long self) {
        float[] m = new float[16];
        get(self, m);
        return m;
    }

    @Implementation
    protected static void get(long self, float[] m) {
        ByteBuffer buffer = MATRICES.get(self);
        for (int i = 0; i < 16; i++)
            m[i] = buffer.getFloat(i * 4);
    }

    @Implementation
    protected static void set(long self, float[] m) {
        ByteBuffer buffer = MATRICES.get(self);
        for (int i = 0; i < 16; i++)
            buffer.putFloat(i * 4, m[i]);
    }

    private static float[] multiply(float[] lhs, float[] rhs) {
        float[] m = new float[16];
        for (int col = 0; col < 4; col++)
            for (int row = 0; row < 4; row++)
                for (int k = 0; k < 4; k++)
                    m[col * 4 + row] += lhs[k * 4 + row] * rhs[col * 4 + k];
        return m;
    }

    private static float[] identity() {
        float[] m = new float[16];
        m[0] = m[5] = m[10] = m[15] = 1;
        return m;
    }

    @Implementation
    protected static long alloc() {
        // Handles here are counters starting at 1 that key a 64-byte direct buffer in a static
        // map, not native addresses as in VTM's JNI library; after delete a handle is gone, so get
        // or set on it throws NullPointerException.
        long self = NEXT.incrementAndGet();
        MATRICES.put(self, ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()));
        return self;
    }

    @Implementation
    protected static ByteBuffer getBuffer(long self) {
        return MATRICES.get(self);
    }

    @Implementation
    protected static void delete(long self) {
        MATRICES.remove(self);
    }

    @Implementation
    protected static void copy(long self, long other) {
        set(self, get(other));
    }

    @Implementation
    protected static void identity(long self) {
        set(self, identity());
    }

    @Implementation
    protected static void smul(long self, long lhs, long rhs) {
        set(self, multiply(get(lhs), get(rhs)));
    }

    @Implementation
    protected static void smulrhs(long self, long rhs) {
        set(self, multiply(get(self), get(rhs)));
    }

    @Implementation
    protected static void smullhs(long self, long lhs) {
        set(self, multiply(get(lhs), get(self)));
    }

    @Implementation
    protected static void strans(long self, long other) {
        float[] o = get(other);
        float[] m = new float[16];
        for (int i = 0; i < 16; i++)
            m[i] = o[(i % 4) * 4 + i / 4];
        set(self, m);
    }

    @Implementation
    protected static void prj(long self, float[] vec) {
        float[] m = get(self);
        float x = vec[0], y = vec[1], z = vec[2];
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        for (int i = 0; i < 3; i++)
            vec[i] = (m[i] * x + m[4 + i] * y + m[8 + i] * z + m[12 + i]) / w;
    }

    @Implementation
    protected static void setRotation(long self, float a, float x, float y, float z) {
        double rad = Math.toRadians(a);
        float s = (float) Math.sin(rad), c = (float) Math.cos(rad), nc = 1 - c;
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        float[] m = identity();
        m[0] = x * x * nc + c;
        m[4] = x * y * nc - z * s;
        m[8] = z * x * nc + y * s;
        m[1] = x * y * nc + z * s;
        m[5] = y * y * nc + c;
        m[9] = y * z * nc - x * s;
        m[2] = z * x * nc - y * s;
        m[6] = y * z * nc + x * s;
        m[10] = z * z * nc + c;
        set(self, m);
    }

    @Implementation
    protected static void setScale(long self, float x, float y, float z) {
        float[] m = identity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
        set(self, m);
    }

    @Implementation
    protected static void setTranslation(long self, float x, float y, float z) {
        float[] m = identity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        set(self, m);
    }
}
