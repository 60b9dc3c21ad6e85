package com.fenlerel.tdict.base;

/**
 * Holds the word audio state type named by the widget's audioStateLoaded; no audio is played here.
 */
public class MSTalkingDictionaryManager {
    public enum EWordState {
    }
}
