package com.fenlerel.tdict.base;

/**
 * An error known by its id; MSDictApp maps ids 1 to 8 to message strings.
 */
public class TDictException extends Exception {
    private final int _errId;

    public TDictException(int errId) {
        _errId = errId;
    }

    public int getErrId() {
        return _errId;
    }
}
