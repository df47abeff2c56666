package com.melvarel.rnmobilesdk;

/**
 * Receives one text, which may be null.
 */
public interface StringReturn {
    void onRetrieve(String value);
}
