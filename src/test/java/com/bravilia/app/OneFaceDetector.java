package com.bravilia.app;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric has no face detector: this one finds one face with its eyes 50 px apart around
 * (100, 100). Like the device's, it takes only bitmaps of an even width.
 */
@Implements(FaceDetector.class)
public class OneFaceDetector {
    @RealObject private FaceDetector real;

    @Implementation
    protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
        if (bitmap.getWidth() % 2 != 0) throw new IllegalArgumentException("odd width");
        FaceDetector.Face face = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
            ClassParameter.from(FaceDetector.class, real));
        ReflectionHelpers.setField(face, "mConfidence", 0.9f);
        ReflectionHelpers.setField(face, "mMidPointX", 100f);
        ReflectionHelpers.setField(face, "mMidPointY", 100f);
        ReflectionHelpers.setField(face, "mEyesDist", 50f);
        faces[0] = face;
        return 1;
    }
}
