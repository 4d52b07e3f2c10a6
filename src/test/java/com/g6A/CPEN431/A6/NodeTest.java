/*
 * End-to-end tests that run Server instances in threads on loopback ports, send them Msg datagrams
 * and check the KVResponse in each reply; A6.main and Client.main are driven the same way. One
 * shared node is started before all tests and shut down after them. Tests that need more nodes
 * start their own from a fresh server list and shut those down themselves. Stored keys and
 * remembered replies persist on the shared node, so each test uses its own keys and message IDs.
 */
package com.g6A.CPEN431.A6;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse;
import ca.NetSysLab.ProtocolBuffers.Message;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

// Runs real nodes on loopback and speaks to them with Msg datagrams
class NodeTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Port of the shared node, set once before any test runs.
     */
    private static int port;

    @BeforeAll
    static void startNode() throws Exception {
        port = startNodes(1).get(0).getPort();
    }

    @AfterAll
    static void stopNode() throws Exception {
        // The reply to shutdown is not checked.
        send(port, msg("stop", Command.SHUTDOWN, "", ""));
    }

    // A server list of n free loopback ports
    private static Path serverList(int n) throws Exception {
        StringBuilder list = new StringBuilder();
        for(int i = 0; i < n; i++){
            // Port 0 makes the OS pick a free port; the socket is closed at once so a node can
            // bind that port later.
            try (DatagramSocket free = new DatagramSocket(0, LOOPBACK)) {
                list.append("127.0.0.1:").append(free.getLocalPort()).append('\n');
            }
        }
        Path file = Files.createTempFile("servers", ".txt");
        Files.writeString(file, list);
        return file;
    }

    // Starts a Server for each entry of a new server list of n nodes
    private static List<Address> startNodes(int n) throws Exception {
        List<Address> nodes = Util.parseAddressFile(serverList(n).toString());
        for(int i = 0; i < n; i++){
            // Every node gets the same list and its own index i in it.
            Server server = new Server(nodes.get(i).getPort(), 1, nodes, i);
            // runServer blocks, so each node gets a thread; startNodes returns without waiting for
            // the nodes to bind.
            new Thread(server::runServer).start();
        }
        return nodes;
    }

    // What the program prints to standard output
    private static String printed(Executable program) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Everything printed while swapped, from any thread, lands in the buffer; finally restores
        // stdout even when the program throws.
        System.setOut(new PrintStream(printed));
        try {
            program.execute();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private static Message.Msg msg(String id, int command, String key, String value){
        ByteString messageId = ByteString.copyFromUtf8(id);
        // The version is always 7, which the GET tests check for.
        ByteString payload = KeyValueRequest.KVRequest.newBuilder()
                .setCommand(command)
                .setKey(ByteString.copyFromUtf8(key))
                .setValue(ByteString.copyFromUtf8(value))
                .setVersion(7)
                .build().toByteString();
        // The checksum matches the one the node recomputes; wrongChecksumGetsNoReply overwrites it
        // afterwards.
        return Message.Msg.newBuilder()
                .setMessageID(messageId)
                .setPayload(payload)
                .setCheckSum(Util.CRC32(messageId, payload))
                .build();
    }

    // Sends the Msg to the node on this port; the reply's payload, or null when none comes within 1 s
    private static KeyValueResponse.KVResponse send(int port, Message.Msg msg) throws Exception {
        // A fresh ephemeral socket per call keeps a late reply to an earlier call from being read
        // as this one's.
        try (DatagramSocket socket = new DatagramSocket(0, LOOPBACK)) {
            // A dropped request gives null after 1 s instead of hanging the test.
            socket.setSoTimeout(1000);
            byte[] bytes = msg.toByteArray();
            socket.send(new DatagramPacket(bytes, bytes.length, LOOPBACK, port));
            byte[] buffer = new byte[16 * 1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            // Only packet.getLength() bytes are parsed, not the whole 16 KiB buffer.
            Message.Msg reply = Message.Msg.parseFrom(ByteString.copyFrom(buffer, 0, packet.getLength()));
            // Every reply must echo the request's ID and carry a valid checksum; since send checks
            // this, every test checks it on every reply.
            assertEquals(msg.getMessageID(), reply.getMessageID());
            assertEquals(Util.CRC32(reply.getMessageID(), reply.getPayload()), reply.getCheckSum());
            return KeyValueResponse.KVResponse.parseFrom(reply.getPayload());
        }
    }

    @Test
    void mainPrintsUsageOnWrongArguments() throws Throwable {
        // Two arguments instead of three make main print its usage text.
        assertTrue(printed(() -> A6.main(new String[]{"64", "servers.txt"})).startsWith("Pass in size in MB"));
    }

    @Test
    void mainServesOnItsEntryPortAndShutdownStopsIt() throws Exception {
        Path file = serverList(2);
        // The test expects main to serve on the list entry named by its third argument, here index
        // 1.
        int mainPort = Util.parseAddressFile(file.toString()).get(1).getPort();
        Thread node = new Thread(() -> {
            try {
                A6.main(new String[]{"1", file.toString(), "1"});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        node.start();
        // Gives main time to bind; a shutdown sent earlier would be lost, send would return null,
        // and getErrCode would fail.
        Thread.sleep(300);

        assertEquals(Error.SUCCESS, send(mainPort, msg("main-stop", Command.SHUTDOWN, "", "")).getErrCode());
        // The timeout makes a node that ignores shutdown fail the assertion instead of hanging the
        // run.
        node.join(5000);
        assertFalse(node.isAlive());
    }

    @Test
    void putThenGetReturnsValueAndVersion() throws Exception {
        assertEquals(Error.KEY_NOT_FOUND, send(port, msg("get-missing", Command.GET, "pg", "")).getErrCode());
        assertEquals(Error.SUCCESS, send(port, msg("put", Command.PUT, "pg", "v")).getErrCode());
        KeyValueResponse.KVResponse res = send(port, msg("get", Command.GET, "pg", ""));
        assertEquals(Error.SUCCESS, res.getErrCode());
        assertEquals("v", res.getValue().toStringUtf8());
        assertEquals(7, res.getVersion());
    }

    @Test
    void removeDeletesTheKey() throws Exception {
        send(port, msg("rm-put", Command.PUT, "rm", "v"));
        assertEquals(Error.SUCCESS, send(port, msg("rm", Command.REMOVE, "rm", "")).getErrCode());
        assertEquals(Error.KEY_NOT_FOUND, send(port, msg("rm-get", Command.GET, "rm", "")).getErrCode());
        // Removing a key that is already gone reports KEY_NOT_FOUND.
        assertEquals(Error.KEY_NOT_FOUND, send(port, msg("rm-again", Command.REMOVE, "rm", "")).getErrCode());
    }

    @Test
    void wipeoutDeletesEveryKey() throws Exception {
        send(port, msg("wipe-put1", Command.PUT, "w1", "v"));
        send(port, msg("wipe-put2", Command.PUT, "w2", "v"));
        assertEquals(Error.SUCCESS, send(port, msg("wipe", Command.WIPEOUT, "", "")).getErrCode());
        assertEquals(Error.KEY_NOT_FOUND, send(port, msg("wipe-get1", Command.GET, "w1", "")).getErrCode());
        assertEquals(Error.KEY_NOT_FOUND, send(port, msg("wipe-get2", Command.GET, "w2", "")).getErrCode());
    }

    @Test
    void statusCommands() throws Exception {
        assertEquals(Error.SUCCESS, send(port, msg("alive", Command.IS_ALIVE, "", "")).getErrCode());
        assertEquals(ProcessHandle.current().pid(), send(port, msg("pid", Command.GET_PID, "", "")).getPid());
        // The shared node's list has one entry, so the count is 1.
        assertEquals(1, send(port, msg("count", Command.GET_MEMBERSHIP_COUNT, "", "")).getMembershipCount());
        // 99 is not a command, so the node answers UNKNOWN_CMD.
        assertEquals(Error.UNKNOWN_CMD, send(port, msg("unknown", 99, "", "")).getErrCode());
    }

    @Test
    void wrongChecksumGetsNoReply() throws Exception {
        Message.Msg bad = msg("bad", Command.PUT, "bad", "v").toBuilder().setCheckSum(1).build();
        // With checksum 1 the node sends nothing, so send returns null; the GET after it shows the
        // PUT was not applied either.
        assertNull(send(port, bad));
        assertEquals(Error.KEY_NOT_FOUND, send(port, msg("bad-get", Command.GET, "bad", "")).getErrCode());
    }

    @Test
    void repeatedMessageIdGetsTheFirstReply() throws Exception {
        // The same Msg, and so the same ID, is sent twice. The second GET still gets KEY_NOT_FOUND
        // after the PUT, so the node replays its first reply rather than running the GET again.
        Message.Msg get = msg("amo-get", Command.GET, "amo", "");
        assertEquals(Error.KEY_NOT_FOUND, send(port, get).getErrCode());
        assertEquals(Error.SUCCESS, send(port, msg("amo-put", Command.PUT, "amo", "v")).getErrCode());
        assertEquals(Error.KEY_NOT_FOUND, send(port, get).getErrCode());
    }

    @Test
    void requestToOtherNodeIsForwardedToTheOwner() throws Exception {
        // Two more nodes on new ports, apart from the shared node.
        List<Address> nodes = startNodes(2);
        Router router = new Router(nodes, 0);
        String key = "k0";
        // Tries k0, k1, ... until the router places one on the second node, so a PUT sent to the
        // first node has to be forwarded.
        for(int i = 1; !router.getNodeForKey(ByteString.copyFromUtf8(key)).equals(nodes.get(1)); i++){
            key = "k" + i;
        }
        try {
            // send accepts a reply from any sender, so it does not matter which node answers.
            assertEquals(Error.SUCCESS, send(nodes.get(0).getPort(), msg("route-put", Command.PUT, key, "v")).getErrCode());
            // Reading straight from the owner shows the value was stored there.
            assertEquals("v", send(nodes.get(1).getPort(), msg("route-get1", Command.GET, key, "")).getValue().toStringUtf8());
            // A GET to the non-owner is forwarded as well.
            assertEquals("v", send(nodes.get(0).getPort(), msg("route-get0", Command.GET, key, "")).getValue().toStringUtf8());
        } finally {
            // Runs even when an assertion fails, so both nodes always get a shutdown.
            for(Address node : nodes){
                send(node.getPort(), msg("route-stop" + node.getPort(), Command.SHUTDOWN, "", ""));
            }
        }
    }

    @Test
    void clientPutsAndGets() throws Throwable {
        String printed = printed(() -> Client.main(new String[]{"localhost", String.valueOf(port)}));
        // The client prints one line per reply; the value "value1" with version 5 shows its GET
        // saw its own PUT.
        assertTrue(printed.contains("Received errCode=0\n"));
        assertTrue(printed.contains("Received errCode=0, value=\"value1\", version=5"));
    }

    @Test
    void clientMessageIdsEndInTheSendTime() throws Exception {
        // The client is pointed at a bare socket, so the test sees its raw datagrams.
        try (DatagramSocket server = new DatagramSocket(0, LOOPBACK)) {
            server.setSoTimeout(1000);
            Thread client = new Thread(() -> {
                try {
                    Client.main(new String[]{"127.0.0.1", String.valueOf(server.getLocalPort())});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            client.start();
            byte[] buffer = new byte[16 * 1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // The client sends two requests, and each gets a reply so it can go on.
            for(int i = 0; i < 2; i++){
                server.receive(packet);
                ByteString id = Message.Msg.parseFrom(ByteString.copyFrom(buffer, 0, packet.getLength())).getMessageID();
                // Everything from byte 8 of the ID onward must differ from eight zero bytes.
                assertNotEquals(ByteString.copyFrom(new byte[8]), id.substring(8));
                // The reply echoes the ID with an empty payload and the matching CRC.
                byte[] reply = Message.Msg.newBuilder().setMessageID(id).setCheckSum(Util.CRC32(id, ByteString.EMPTY)).build().toByteArray();
                server.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
            // The join has a timeout, and the test does not assert that the client ended.
            client.join(5000);
        }
    }
}
