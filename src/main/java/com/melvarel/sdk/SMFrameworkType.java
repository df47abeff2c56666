package com.melvarel.sdk;

/**
 * The framework the app is built with. The name is sent to the platform as "framework_type".
 */
public enum SMFrameworkType {
    none
}
