/*
 * Checks that TransportType has eight constants, that two of them keep their string values, and
 * that getEntries lists the constants in the order values() gives.
 */
package network;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class NetworkTransportSourceTest {
    @Test
    public void transportTypesKeepTheirValuesAndEntries() {
        assertEquals(8, NetworkTransportSource.TransportType.values().length);
        assertEquals("wifiAware", NetworkTransportSource.TransportType.WIFI_AWARE.getValue());
        assertEquals("cellular", NetworkTransportSource.TransportType.CELLULAR.getValue());
        assertEquals(Arrays.asList(NetworkTransportSource.TransportType.values()), NetworkTransportSource.TransportType.getEntries());
    }
}
