package com.fenlerel.asnView;

/**
 * A style whose mask tells which fields it sets: 0x20 verticalAlign (1 subscript, 2 superscript),
 * 0x40 the bold bit (2) of fontStyle, 0x1000 its italic bit (4).
 */
public class MSVStyle {
    public int mask;
    public int fontStyle;
    public int verticalAlign;

    public void Empty() {
        mask = 0;
        fontStyle = 0;
        verticalAlign = 0;
    }
}
