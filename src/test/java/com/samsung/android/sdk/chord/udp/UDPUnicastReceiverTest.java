package com.samsung.android.sdk.chord.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class UDPUnicastReceiverTest {

    /**
     * Returns a running receiver; callers must stop and join it.
     */
    private UDPUnicastReceiver startReceiver() {
        UDPUnicastReceiver receiver = new UDPUnicastReceiver(RuntimeEnvironment.getApplication());
        receiver.setRelayAddress("127.0.0.1");
        receiver.start();
        return receiver;
    }

    @Test
    public void relaysEachDatagramUnchangedToPort9006WhileHoldingTheWakeLock() throws Exception {
        UDPUnicastReceiver receiver = startReceiver();
        // The listener binds 9006 before any send, and its five-second timeout makes a missing
        // relay fail instead of hang.
        try (DatagramSocket listener = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9006));
             DatagramSocket sender = new DatagramSocket()) {
            listener.setSoTimeout(5000);
            byte[] big = new byte[2000];
            Arrays.fill(big, (byte) 7);
            byte[][] sent = {"hello".getBytes(), "world!".getBytes(), big};
            // The 2000-byte payload should come back as its first 1500 bytes, so oversized
            // datagrams are cut, not dropped.
            byte[][] expected = {sent[0], sent[1], Arrays.copyOf(big, 1500)};
            for (int i = 0; i < sent.length; i++) {
                sender.send(new DatagramPacket(sent[i], sent[i].length,
                        InetAddress.getByName("127.0.0.1"), 7200));
                DatagramPacket relayed = new DatagramPacket(new byte[4096], 4096);
                listener.receive(relayed);
                assertArrayEquals(expected[i],
                        Arrays.copyOf(relayed.getData(), relayed.getLength()));
                assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            }
        } finally {
            receiver.stopThread();
            receiver.join(5000);
        }
    }

    @Test
    public void stopThreadEndsTheRunAndReleasesTheWakeLock() throws Exception {
        UDPUnicastReceiver receiver = startReceiver();
        // Polls up to 500 times at 10 ms, about five seconds, until the lock is held, so the stop
        // below tests release rather than racing the start.
        for (int i = 0; i < 500 && (ShadowPowerManager.getLatestWakeLock() == null
                || !ShadowPowerManager.getLatestWakeLock().isHeld()); i++) {
            Thread.sleep(10);
        }
        receiver.stopThread();
        receiver.join(5000);
        assertFalse(receiver.isAlive());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A second stop on a finished receiver must not throw.
        receiver.stopThread();
    }

    @Test
    public void constructionFailsWhenPort7200IsTaken() throws Exception {
        // Holding port 7200 makes the receiver's own bind fail.
        try (DatagramSocket blocker = new DatagramSocket(new InetSocketAddress(7200))) {
            assertThrows(IllegalStateException.class,
                    () -> new UDPUnicastReceiver(RuntimeEnvironment.getApplication()));
        }
    }
}
