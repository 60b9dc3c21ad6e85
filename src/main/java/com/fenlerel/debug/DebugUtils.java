package com.fenlerel.debug;

/**
 * Assertions that only fire in debug builds.
 */
public class DebugUtils {
    private static boolean _debug = false;

    public static void Init(boolean debug) {
        _debug = debug;
    }

    public static void Assert(boolean condition) {
        if (_debug && !condition)
            throw new AssertionError();
    }
}
