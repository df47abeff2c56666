/*
 * Declares a source that detects the current network transport asynchronously and reports it as
 * one of a fixed set of kinds, each carrying a string label.
 */
package network;

import kotlin.coroutines.Continuation;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface NetworkTransportSource {
    enum TransportType {
        BLUETOOTH("bluetooth"),
        CELLULAR("cellular"),
        ETHERNET("ethernet"),
        LOWPAN("lowpan"),
        USB("usb"),
        VPN("vpn"),
        WIFI("wifi"),
        WIFI_AWARE("wifiAware");

        /**
         * Built once from values(), so getEntries returns the same list on every call.
         */
        private static final EnumEntries<TransportType> $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final String value;

        TransportType(String value) {
            this.value = value;
        }

        public static EnumEntries<TransportType> getEntries() {
            return $ENTRIES;
        }

        public final String getValue() {
            return value;
        }
    }

    /**
     * Kotlin suspend-style signature: the outcome may be delivered later through the continuation
     * instead of being returned directly.
     */
    Object detectTransport(Continuation continuation);
}
