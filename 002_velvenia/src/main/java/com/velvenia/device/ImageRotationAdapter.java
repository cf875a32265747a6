package com.velvenia.device;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;
import com.velvenia.image.ImageRotation;

/**
 * Reads a rotation from its degrees, such as 180.
 */
class ImageRotationAdapter {
    @FromJson
    ImageRotation fromJson(int degrees) {
        return ImageRotation.fromDegrees(degrees);
    }

    @ToJson
    int toJson(ImageRotation rotation) {
        return rotation.degrees;
    }
}
