// Stand-in for the colour-preference library's (com.github.kizitonwose.colorpreference, JitPack only) swatch shape.
package com.kizitonwose.colorpreference;

public enum ColorShape {
    SQUARE, CIRCLE
}
