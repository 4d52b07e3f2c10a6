/*
 * Handles one request. It drops the request if the checksum fails, answers from the response cache
 * when the id was seen before, and otherwise either forwards the request to the node the Router
 * picks for its key or runs it on the local store, caches the reply and sends it. A forwarded Msg
 * keeps the message id and carries the sender's IP and port. Replies go to the address
 * Address.getFromMsg derives from the message and the packet's source.
 */
package com.g6A.CPEN431.A6;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest;
import ca.NetSysLab.ProtocolBuffers.Message;

import com.google.common.cache.Cache;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class Worker implements Runnable {
    private final Router router;
    private final KVStore store;
    private final Cache<ByteString, Message.Msg> cache;
    private final Message.Msg msg;
    private final Address recvAddr;

    Worker(Router router, KVStore store, Cache<ByteString, Message.Msg> cache, Message.Msg msg, Address recvAddr){
        this.router = router;
        this.store = store;
        this.cache = cache;
        this.msg = msg;
        this.recvAddr = recvAddr;
    }

    @Override
    public void run() {
        ByteString messageId = this.msg.getMessageID();
        ByteString payload = this.msg.getPayload();

        // Check if CRC32 sum checks out. If not throw away packet.
        if (this.msg.getCheckSum() != Util.CRC32(messageId, payload)) {
            return;
        }

        // Checked before parsing, so a repeated id gets the stored reply even if its payload
        // differs.
        Message.Msg responseMsg = this.cache.getIfPresent(messageId);

        if(responseMsg == null) {

            KeyValueRequest.KVRequest request;
            try {
                request = KeyValueRequest.KVRequest.parseFrom(payload);
            } catch (InvalidProtocolBufferException ipbe) {
                return;
            }

            // Only GET, PUT and REMOVE are routed; other commands such as WIPEOUT are always run
            // on this node alone.
            if(commandMightRoute(request.getCommand()) && !Address.msgHasBeenRouted(this.msg)) {
                Address routeAddr = this.router.getNodeForKey(request.getKey());
                if (!routeAddr.equals(this.router.getMyAddress())) {
                    // The checksum is recomputed over the re-serialized request. This node caches
                    // nothing for forwarded requests, so a retry is forwarded again.
                    Message.Msg msg = Message.Msg.newBuilder()
                            .setPayload(request.toByteString())
                            .setMessageID(messageId)
                            .setCheckSum(Util.CRC32(messageId, request.toByteString()))
                            .setIp(ByteString.copyFrom(this.recvAddr.getIp().getAddress()))
                            .setPort(this.recvAddr.getPort())
                            .build();
                    sendMessage(msg, routeAddr);
                    return;
                }
            }

            ByteString response = this.store.processRequest(request).toByteString();
            responseMsg = Message.Msg.newBuilder()
                    .setPayload(response)
                    .setMessageID(messageId)
                    .setCheckSum(Util.CRC32(messageId, response))
                    .build();
            // Cached only after the command runs locally, so a duplicate arriving while the first
            // is still running executes again.
            cache.put(messageId, responseMsg);
        }

        sendMessage(responseMsg, Address.getFromMsg(this.msg, this.recvAddr));
    }

    private static boolean commandMightRoute(int command){
        return command == Command.GET || command == Command.PUT || command == Command.REMOVE;
    }

    private static void sendMessage(Message.Msg msg, Address addr){
        byte[] sendBuffer = msg.toByteArray();

        DatagramPacket responsePacket = new DatagramPacket(
                sendBuffer,
                sendBuffer.length,
                addr.getIp(),
                addr.getPort()
        );

        // A new socket is opened for each send, so replies leave from an ephemeral port rather
        // than the server port. Send failures are ignored.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(responsePacket);
        } catch (IOException e) {
            // Dropped
        }
    }
}
