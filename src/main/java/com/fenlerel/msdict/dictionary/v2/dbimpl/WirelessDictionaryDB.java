package com.fenlerel.msdict.dictionary.v2.dbimpl;

/**
 * Holds the server error type whose message MSDictApp shows as it is; there is no server code here.
 */
public class WirelessDictionaryDB {
    public static class ServerConnectionException extends Exception {
        public ServerConnectionException(String message) {
            super(message);
        }
    }
}
