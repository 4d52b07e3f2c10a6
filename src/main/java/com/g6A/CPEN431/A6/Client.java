/*
 * Test client that sends a PUT and then a GET to one server over UDP and prints the error codes
 * and value it gets back. Each request is wrapped in a Msg with a 16-byte id and a checksum from
 * Util.CRC32 over id and payload. sendReceive resends up to four times, doubling the socket
 * timeout after each timeout, and accepts only a reply whose checksum and id both match. The
 * socket timeout is shared state across calls, so sendReceive puts it back before returning.
 */
package com.g6A.CPEN431.A6;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse;
import ca.NetSysLab.ProtocolBuffers.Message;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Random;

class Client {
    private InetAddress clientIp;
    private InetAddress serverIp;
    private int port;
    private DatagramSocket socket;

    Client(String serverIp, int port) throws UnknownHostException, SocketException {
        // The default timeout is 100 ms, so the four tries wait 100, 200, 400 and 800 ms, about
        // 1.5 s in all.
        this(serverIp, port, 100);
    }

    private Client(String serverIp, int port, int timeout) throws UnknownHostException, SocketException{
        this.port = port;
        // Only used as the first bytes of each message id.
        this.clientIp = InetAddress.getLocalHost();
        this.serverIp = InetAddress.getByName(serverIp);
        this.socket = new DatagramSocket();
        this.socket.setSoTimeout(timeout);
    }

    void runClient() throws Exception {
        System.out.println("Sending put(\"key1\", \"value1\", 5)");
        KeyValueResponse.KVResponse  res = sendReceive(KeyValueRequest.KVRequest.newBuilder()
                .setKey(ByteString.copyFromUtf8("key1"))
                .setValue(ByteString.copyFromUtf8("value1"))
                .setVersion(5)
                .setCommand(Command.PUT)
                .build());
        System.out.println("Received errCode=" + res.getErrCode());

        System.out.println("Sending get(\"key1\")");
        res = sendReceive(KeyValueRequest.KVRequest.newBuilder()
                .setKey(ByteString.copyFromUtf8("key1"))
                .setCommand(Command.GET)
                .build());
        System.out.println("Received errCode=" + res.getErrCode() + ", value=\"" + res.getValue().toStringUtf8() + "\", version=" + res.getVersion());
    }

    private void doubleTimeout() throws SocketException {
        this.socket.setSoTimeout(this.socket.getSoTimeout() * 2);
    }

    private void resetTimeout(int timeout) throws SocketException {
        this.socket.setSoTimeout(timeout);
    }

    /**
     * Returns 16 bytes laid out as address, local port, two random bytes and the nanoTime value;
     * this fills the buffer exactly when the local address is 4 bytes long.
     */
    private byte[] getUniqueId(){
        //use ip, port, nanosecond time and a random number to generate
        // a message id that should be almost certain to be unique
        int port = this.socket.getLocalPort();
        // The port is written big-endian, e.g. port 50000 (0xC350) gives bytes 0xC3, 0x50.
        byte[] portBytes = new byte[]{(byte)((port >> 8) & 0xFF), (byte)(port & 0xFF)};
        byte[] randomBytes = new byte[2];
        (new Random()).nextBytes(randomBytes);
        // flip sets the limit to the 8 written bytes so the later put copies exactly those.
        ByteBuffer timeBytes = ByteBuffer.allocate(8).putLong(System.nanoTime()).flip();
        ByteBuffer buffer = ByteBuffer.allocate(16);

        buffer.put(this.clientIp.getAddress());
        buffer.put(portBytes);
        buffer.put(randomBytes);
        buffer.put(timeBytes);

        return buffer.array();
    }

    private KeyValueResponse.KVResponse sendReceive(KeyValueRequest.KVRequest payload) throws IOException {
        ByteString uniqueId = ByteString.copyFrom(this.getUniqueId());
        ByteString payloadString = payload.toByteString();

        Message.Msg msgRequest = Message.Msg.newBuilder()
                .setMessageID(uniqueId)
                .setPayload(payloadString)
                .setCheckSum(Util.CRC32(uniqueId, payloadString))
                .build();

        byte[] msgBytes = msgRequest.toByteArray();

        DatagramPacket requestPacket = new DatagramPacket(msgBytes, msgBytes.length,
                this.serverIp, this.port);

        // A reply longer than 16 KB is cut to the buffer length by receive and would then fail to
        // parse.
        byte[] responseBytes = new byte[1024*16];
        DatagramPacket responsePacket = new DatagramPacket(responseBytes, responseBytes.length);

        // Saved because doubleTimeout changes the socket timeout inside the loop and every exit
        // path must restore it.
        int originalTimeout = this.socket.getSoTimeout();

        for(int i = 0; i < 4; i++){
            this.socket.send(requestPacket);

            try{
                this.socket.receive(responsePacket);
            } catch (SocketTimeoutException ste){
                doubleTimeout();
                // The same packet with the same id is resent, which lets the server's response
                // cache answer a retry without running the command twice.
                continue;
            }

            Message.Msg msgResponse = Message.Msg.parseFrom(
                    ByteString.copyFrom(
                            responseBytes,
                            0,
                            responsePacket.getLength()
                    )
            );

            // A bad checksum or a foreign id still uses up one of the four tries, and the loop
            // resends without doubling the timeout.
            if (msgResponse.getCheckSum() != Util.CRC32(msgResponse.getMessageID(), msgResponse.getPayload())) {
                System.out.println("Checksum does not match");
            } else if(!msgResponse.getMessageID().equals(uniqueId)){
                System.out.println("MessageID does not match");
            } else {
                resetTimeout(originalTimeout);
                return KeyValueResponse.KVResponse.parseFrom(msgResponse.getPayload());
            }
        }

        System.out.println("Failed to receive response");
        resetTimeout(originalTimeout);
        // After four failures a default response comes back; its errCode reads 0, the same value
        // as Error.SUCCESS.
        return KeyValueResponse.KVResponse.getDefaultInstance();
    }

    public static void main(String[] args) throws Exception {
        // Expects the server host and port as the two arguments.
        Client client = new Client(args[0], Integer.parseInt(args[1]));
        client.runClient();
    }
}
