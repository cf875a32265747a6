package com.velvenia.print.models;

/**
 * Constant names are the JSON values ("simplex", "duplex"); each carries its IPP sides keyword.
 */
public enum Duplex {
    simplex("one-sided"),
    duplex("two-sided-long-edge");

    public final String ippSides;

    Duplex(String ippSides) {
        this.ippSides = ippSides;
    }
}
