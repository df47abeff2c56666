package com.melvarel.rnmobilesdk;

import java.util.Map;

/**
 * An event for JavaScript kept while it cannot be emitted yet.
 */
public class DelayedEvent {
    public String Name;
    public Map<String, Object> Data;
}
