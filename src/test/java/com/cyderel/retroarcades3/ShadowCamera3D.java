package com.cyderel.retroarcades3;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The host's android.graphics.Camera, which has no native code under Robolectric: rotations
 * around the three axes, save and restore, and getMatrix projecting the rotated plane from the
 * camera's place 8 inches (576 px) in front of it, y pointing up in 3D as on a device. With
 * nothing rotated the matrix is the identity.
 */
@Implements(Camera.class)
public class ShadowCamera3D {
    private static final float DISTANCE = 576f;

    private final Deque<double[]> saved = new ArrayDeque<>();
    private double[] rotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    @Implementation
    protected void save() {
        saved.push(rotation.clone());
    }

    @Implementation
    protected void restore() {
        rotation = saved.pop();
    }

    @Implementation
    protected void rotateX(float deg) {
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        rotate(new double[] {1, 0, 0, 0, c, -s, 0, s, c});
    }

    @Implementation
    protected void rotateY(float deg) {
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        rotate(new double[] {c, 0, s, 0, 1, 0, -s, 0, c});
    }

    @Implementation
    protected void rotateZ(float deg) {
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        rotate(new double[] {c, -s, 0, s, c, 0, 0, 0, 1});
    }

    /** Screen (x, y) is (x, -y, 0) in 3D; the rotated point is projected and y turned back. */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        double[] r = rotation;
        matrix.setValues(new float[] {
            (float) r[0], (float) -r[1], 0,
            (float) -r[3], (float) r[4], 0,
            (float) (r[6] / DISTANCE), (float) (-r[7] / DISTANCE), 1});
    }

    private void rotate(double[] by) {
        double[] m = new double[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++) m[i * 3 + j] += rotation[i * 3 + k] * by[k * 3 + j];
        rotation = m;
    }
}
