/*
 * Drives UPnP against a gateway that Program.router starts with a given external address, covering
 * discovery, mapping one port number over TCP and UDP, reading the external address, and deleting
 * both mappings. After each call, router.await takes the line the gateway should report, so every
 * step is checked from the gateway's side as well as by the return value. The last two calls come
 * after the router is closed.
 */
package valnedor.ecopenlan.upnp;

import org.junit.jupiter.api.Test;
import valnedor.ecopenlan.Program;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UPnPTest {
    @Test
    void mapsReadsAndDeletesThroughTheGatewayAndFailsQuietlyWithout() throws Exception {
        try (Program router = Program.router("203.0.113.7")) {
            assertTrue(UPnP.isUPnPAvailable());
            // The awaited text shows the expected mapping: the same external and internal port,
            // pointed at 127.0.0.1.
            assertTrue(UPnP.openPortTCP(25000));
            router.await("mapped TCP 25000 -> 127.0.0.1:25000");
            assertTrue(UPnP.openPortUDP(25000));
            router.await("mapped UDP 25000 -> 127.0.0.1:25000");
            // The address must come from the gateway, so it has to equal the one the router was
            // started with.
            assertEquals("203.0.113.7", UPnP.getExternalIP());

            assertTrue(UPnP.closePortTCP(25000));
            router.await("deleted TCP 25000");
            assertTrue(UPnP.closePortUDP(25000));
            router.await("deleted UDP 25000");
            // The gateway refuses to delete a mapping it does not hold.
            assertFalse(UPnP.closePortTCP(25000));
        }
        // The gateway kept from the search is gone: false and null, nothing thrown.
        assertFalse(UPnP.openPortTCP(25001));
        assertNull(UPnP.getExternalIP());
    }
}
