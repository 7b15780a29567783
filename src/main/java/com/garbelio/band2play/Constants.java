package com.garbelio.band2play;

/**
 * Class for Constants across the app
 */

public class Constants {

    /**
     * Buffer size used for read/write operations
     */
    public static final int BUFFER_SIZE_GET = 1024 * 4;
    public static final int BUFFER_SIZE_PUT = 1024 * 4;
    /**
     * 1024 * 32 * 4 = 131072, sixteen times MAX_CHUNK_SIZE of 8192.
     */
    public static final int BUFFER_SIZE_TRACK = 1024 * 32 * 4;
    public static final int MAX_CHUNK_SIZE = 1024 * 8;


}
