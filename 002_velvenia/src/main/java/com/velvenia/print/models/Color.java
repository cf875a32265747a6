package com.velvenia.print.models;

/**
 * Constant names are the JSON values ("color", "gray"); each carries its IPP print-color-mode.
 */
public enum Color {
    color("color"),
    gray("monochrome");

    public final String ippColorMode;

    Color(String ippColorMode) {
        this.ippColorMode = ippColorMode;
    }
}
