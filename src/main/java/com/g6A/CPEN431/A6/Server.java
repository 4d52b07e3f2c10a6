/*
 * Receives UDP datagrams on this node's port, parses each one as a Msg, and hands it, with the
 * sender's address, to a Worker on a cached thread pool. All workers share one KVStore, one
 * response cache and one Router. The loop runs until the store's active flag is cleared, then
 * stops the pool and closes the socket.
 */
package com.g6A.CPEN431.A6;

import ca.NetSysLab.ProtocolBuffers.Message;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class Server {
    private final DatagramSocket socket;
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private final KVStore store;
    private final Cache<ByteString, Message.Msg> cache;
    private final Router router;

    Server(int port, int size, List<Address> nodes, int myIndex) throws SocketException{
        this.socket = new DatagramSocket(port);
        // The 2 s timeout makes receive return regularly, so the loop rechecks isActive after a
        // shutdown even when no packets arrive.
        this.socket.setSoTimeout(2000);
        this.store = new KVStore(size, nodes.size());
        // Stores replies keyed by message id, weighted by id length plus serialized reply size up
        // to 500,000 bytes, and drops each entry 5 s after it is written. A retry within that
        // window gets the same reply without the command running again.
        this.cache = CacheBuilder.newBuilder()
                .maximumWeight(500000)
                .weigher((ByteString key, Message.Msg value) -> key.size() + value.getSerializedSize())
                .expireAfterWrite(5, TimeUnit.SECONDS)
                .build();
        this.router = new Router(nodes, myIndex);
    }

    void runServer() {
        // Buffer to hold receiving messages
        byte[] recvBuffer = new byte[1024*13];
        DatagramPacket recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);

        while (this.store.isActive()) {
            try {
                this.socket.receive(recvPacket);
            } catch (IOException ioe) {
                continue;
            }

            Message.Msg requestMsg;
            try {
                // Parsed on this thread because the next receive overwrites the shared buffer.
                requestMsg = Message.Msg.parseFrom(
                        new ByteArrayInputStream(
                                recvBuffer, 0, recvPacket.getLength()
                        )
                );
            } catch (IOException ioe) {
                continue;
            }

            Address address = new Address(recvPacket.getAddress(), recvPacket.getPort());
            executorService.submit(new Worker(this.router, this.store, this.cache, requestMsg, address));
        }
        // shutdownNow interrupts running workers and discards queued ones, so replies still
        // pending may never be sent.
        executorService.shutdownNow();
        this.socket.close();
    }
}
