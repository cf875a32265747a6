/*
 * Maps any angle in degrees to one of four quarter turns.
 */
package com.velvenia.image;

public enum ImageRotation {
    ROTATE_0(0),
    ROTATE_90(90),
    ROTATE_180(180),
    ROTATE_270(270);

    public final int degrees;

    ImageRotation(int degrees) {
        this.degrees = degrees;
    }

    public static ImageRotation fromDegrees(int degrees) {
        for (ImageRotation rotation : values()) {
            // floorMod normalizes the angle first, so -90 gives ROTATE_270 and 450 gives
            // ROTATE_90; 45 matches nothing and throws.
            if (rotation.degrees == Math.floorMod(degrees, 360)) return rotation;
        }
        throw new IllegalArgumentException("Unsupported rotation: " + degrees);
    }
}
