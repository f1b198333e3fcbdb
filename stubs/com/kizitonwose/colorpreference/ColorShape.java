// Stand-in for the colour-preference library's swatch shape.
package com.kizitonwose.colorpreference;

public enum ColorShape {
    SQUARE, CIRCLE
}
