package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * Receives the in-app contents that match the filters.
 */
public interface SMInAppContentReturn {
    void onRetrieve(ArrayList<SMInAppContent> contents);
}
