/*
 * Holds a color, three style flags and an int, all in final fields set once by the constructor.
 */
package com.melvitra.rmc;

import java.awt.Color;

public class State {
    public final Color c;
    // bold, italic, underline
    public final boolean b, i, u;
    public final int a;

    public State(Color c, boolean b, boolean i, boolean u, int a) {
        this.c = c;
        this.b = b;
        this.i = i;
        this.u = u;
        this.a = a;
    }
}
