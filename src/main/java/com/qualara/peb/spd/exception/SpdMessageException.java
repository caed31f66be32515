package com.qualara.peb.spd.exception;

/**
 * SpdMessageException is thrown when a recoverable exception is encountered
 * or when a specific error condition is warranted.
 */
public class SpdMessageException extends Exception {
    /**
     * Fixed at 0. Changing it stops earlier serialized instances from deserializing.
     */
    static final private long serialVersionUID = 0;

    public SpdMessageException(String msg) {
        super(msg);
    }
}
