// Stand-in for the RTMP push library's class of that name, which no registry here serves.
package com.pedro.encoder.input.video;

/** Thrown when a camera cannot be opened or switched. */
public class CameraOpenException extends RuntimeException {

    public CameraOpenException(String message) {
        super(message);
    }
}
