package com.samsung.android.sdk.chord.udp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of using the receiver: create it with a Context, point it at a relay address,
 * start it, and stop it. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayExample {

    @Test
    public void relay() throws Exception {
        UDPUnicastReceiver receiver = new UDPUnicastReceiver(RuntimeEnvironment.getApplication());
        receiver.setRelayAddress(System.getProperty("relay.address", "127.0.0.1"));
        receiver.start();
        Thread.sleep(Long.getLong("relay.seconds", 60) * 1000);
        receiver.stopThread();
        receiver.join();
    }
}
