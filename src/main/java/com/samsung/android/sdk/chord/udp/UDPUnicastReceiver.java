/*
 * Relays UDP datagrams from one port to a configured address. The constructor opens both sockets,
 * so a failure surfaces before the thread starts. run() then holds a wake lock, receives each
 * datagram on the bound socket, readdresses that same packet and sends it from the
 * broadcast-enabled socket. The loop has no exit condition, so it ends only when receive or send
 * throws, for instance after stopThread() closes the sockets. Both closing paths null the socket
 * fields, which lets whichever runs second skip them.
 */
package com.samsung.android.sdk.chord.udp;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Receives discovery packets on port 7200 and rebroadcasts them inside the AVD network on port 9006.
 */
public class UDPUnicastReceiver extends Thread {
    private String       relayAddress = "10.0.2.255";
    private Context      context      = null;
    /**
     * Created lazily on the first acquireWakeLock() call and cleared in run()'s cleanup.
     */
    private PowerManager.WakeLock wakeLock = null;

    private DatagramSocket clientSocket = null;
    private DatagramSocket serverSocket = null;

    public UDPUnicastReceiver(Context context) {
        this.context = context;
        try {
            // Created unbound so that address reuse can be set before binding, because the option
            // only takes effect when set before bind.
            serverSocket = new DatagramSocket(null);
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(7200));

            // Bound to an ephemeral port, and broadcast is enabled so that sends to a broadcast
            // address are allowed.
            clientSocket = new DatagramSocket();
            clientSocket.setReuseAddress(true);
            clientSocket.setBroadcast(true);
        } catch (SocketException e) {
            System.out.println("Exception in UDPUnicastReceiver():" + e.getMessage());
            // A receiver without its sockets could never relay, so the caller is told.
            throw new IllegalStateException("UDPUnicastReceiver cannot open its sockets", e);
        }
    }

    /**
     * Sets the address that received datagrams are sent to; run() reads it when it starts.
     */
    public void setRelayAddress(String relayAddress) {
        this.relayAddress = relayAddress;
    }

    /**
     * Closing serverSocket while run() is blocked in receive makes receive throw, which ends the
     * relay loop and runs its cleanup.
     */
    public void stopThread(){
        Log.d("UDPUnicastReceiver","stopThread for UnicastReceiver");
        try{
            if(clientSocket != null){
                clientSocket.close();
                clientSocket = null;
            }
            if(serverSocket != null){
                serverSocket.close();
                serverSocket = null;
            }
            Log.d("UDPUnicastReceiver","UDPUnicastReceiver ::mServerSocket and Client Socket  closed");
        }
        catch (Exception e){
            Log.d("UDPUnicastReceiver","Exception while closing UDP mServerSocket and Client Socket ");
        }
    }

    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Chord Wake Lock");
            Log.d("UDPUnicastReceiver", "acqureWakeLock : new");
        }
        // Releasing an existing hold before acquiring keeps at most one hold outstanding, so the
        // single release in releaseWakeLock() frees the lock.
        if (wakeLock.isHeld() == true) {
            Log.w("UDPUnicastReceiver", "acqureWakeLock : already acquire");
            wakeLock.release();
        }

        Log.d("UDPUnicastReceiver", "acqureWakeLock : acquire");
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (null != wakeLock) {
            if (wakeLock.isHeld() == true) {
                Log.d("UDPUnicastReceiver", "releaseWakeLock");
                wakeLock.release();
            }
        }
    }


    @Override
    public void run() {
        acquireWakeLock();

        // A datagram longer than 1500 bytes is cut to the buffer size on receive.
        byte[] byteBuffer            = new byte[1500];

        DatagramPacket receivedPacket = new DatagramPacket(byteBuffer, byteBuffer.length);

        try {
            InetAddress address = InetAddress.getByName(relayAddress);
            Log.i("UDPUnicastReceiver", "started UDP server to listen discovery packets from HOST_RELAY_SERVER");
            while(true)
            {
                serverSocket.receive(receivedPacket);
                // The received packet is reused for sending, so its data and length stay as
                // received and only its destination changes.
                receivedPacket.setAddress(address);
                receivedPacket.setPort(9006); // UDP receive port at android AVD
                Log.i("UDPUnicastReceiver",
                        "Broadcast discovery packet inside AVD network at port: 9006");
                clientSocket.send(receivedPacket);
                // Clears the buffer before the next receive.
                Arrays.fill(byteBuffer, (byte)0);
                Arrays.fill(receivedPacket.getData(), (byte)0);
            }

        }catch(Exception e)
        {
            // Reached both when stopThread() closes the sockets and on real socket errors, and in
            // either case the finally block cleans up.
            Log.e("-----------------EXCEPTION--------------","Exception"+e.getMessage());
        }


        finally{

            Log.d("UDPUnicastReceiver", "UDPUnicastREceiver::socket closer & clenaup for UDP Server and Client port");
            try{

                if(clientSocket != null){
                    clientSocket.close();
                    clientSocket = null;
                }
                if(serverSocket != null){
                    serverSocket.close();
                    serverSocket = null;
                }

                byteBuffer            = null;

                receivedPacket = null;
                // Drops the hold taken at the start of run(), so the device is no longer kept
                // awake once relaying stops.
                releaseWakeLock();

                wakeLock = null;
            }
            catch (Exception e){
                Log.d("UDPUnicastReceiver",
                        "UDPUnicastREceiver::Exception while closing socket for or UDP Server and Client port" + e.getMessage());
            }
        }
    }
}
