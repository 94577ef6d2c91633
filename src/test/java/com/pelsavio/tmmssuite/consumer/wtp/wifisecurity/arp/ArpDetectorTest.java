package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.arp;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** ARP spoofing shows as another address answering with the gateway's MAC. */
public class ArpDetectorTest {
    private static void table(String... rows) throws Exception {
        File f = File.createTempFile("arp", ".txt");
        f.deleteOnExit();
        StringBuilder b = new StringBuilder("IP address       HW type     Flags       HW address            Mask     Device\n");
        for (String r : rows) {
            b.append(r).append('\n');
        }
        Files.write(f.toPath(), b.toString().getBytes());
        ArpDetector.arpTable = f.getPath();
    }

    @Test
    public void addressSharingTheGatewayMacIsCounted() throws Exception {
        table("192.168.1.1      0x1         0x2         aa:bb:cc:dd:ee:01     *        wlan0",
              "192.168.1.20     0x1         0x2         AA:BB:CC:DD:EE:01     *        wlan0",
              "192.168.1.30     0x1         0x2         aa:bb:cc:dd:ee:30     *        wlan0",
              "192.168.1.40     0x1         0x0         00:00:00:00:00:00     *        wlan0");
        assertEquals(1, ArpDetector.countSpoofed("192.168.1.1"));
        assertEquals(0, ArpDetector.countSpoofed("192.168.1.30"));
    }

    @Test
    public void withoutGatewayDuplicateMacsAreCounted() throws Exception {
        table("10.0.0.1         0x1         0x2         aa:bb:cc:dd:ee:01     *        wlan0",
              "10.0.0.2         0x1         0x2         aa:bb:cc:dd:ee:02     *        wlan0");
        assertEquals(0, ArpDetector.countSpoofed(null));
        table("10.0.0.1         0x1         0x2         aa:bb:cc:dd:ee:01     *        wlan0",
              "10.0.0.2         0x1         0x2         aa:bb:cc:dd:ee:01     *        wlan0");
        assertEquals(1, ArpDetector.countSpoofed(null));
    }
}
