/*
 * Holds shared integer constants that other classes read; each value is fixed at compile time.
 */
package com.midavex.auxlib;

public class Parameters {


    public final static int VIDEO_DURATION_LIMIT = 20;
    public final static int VIDEO_QUALITY = 1;
    public final static int MAX_NUM_FOTOS = 4;
    public final static int COMPRESION_JPG = 60;;
}
