package com.melvarel.rnmobilesdk;

import java.util.List;
import java.util.Map;

/**
 * Receives a list of plain maps, ready to be handed to JavaScript.
 */
public interface ListReturn {
    void onRetrieve(List<Map<String, Object>> list);
}
