package com.velvenia.print.postprocessing.model;

import java.util.List;

/**
 * A document as preprocessing returns it: the parts to print one after another, and whether the
 * printer should scale them to the paper.
 */
public record SplitFile(List<Part> parts, boolean shouldScale) {
    public record Part(byte[] data) {}
}
