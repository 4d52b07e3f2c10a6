/*
 * Unit tests, run without any network, that pin the store's limits, its size accounting and the
 * router's key placement. Each test makes its own KVStore, so no state passes between tests.
 */
package com.g6A.CPEN431.A6;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

// The rules that the store and the router rest on
class KVStoreTest {
    /**
     * Returns a ByteString of n bytes; two calls with the same n give equal keys, so a repeated
     * bytes(2) key overwrites.
     */
    private static ByteString bytes(int n){
        return ByteString.copyFrom(new byte[n]);
    }

    @Test
    void keyAndValueLimits() {
        KVStore store = new KVStore(1, 1);
        // Keys are capped at 32 bytes and values at 10000: 33 and 10001 are refused, while 32 and
        // 10000 are accepted. Put, get and remove all check the key.
        assertEquals(Error.INVALID_KEY, store.put(bytes(33), bytes(1), 0).getErrCode());
        assertEquals(Error.INVALID_KEY, store.get(bytes(33)).getErrCode());
        assertEquals(Error.INVALID_KEY, store.remove(bytes(33)).getErrCode());
        assertEquals(Error.SUCCESS, store.put(bytes(32), bytes(10000), 0).getErrCode());
        assertEquals(Error.INVALID_VALUE, store.put(bytes(1), bytes(10001), 0).getErrCode());
    }

    @Test
    void putPastSizeLimitIsOutOfSpace() {
        KVStore store = new KVStore(1, 1);
        int i = 0;
        while(store.put(ByteString.copyFromUtf8("k" + i), bytes(10000), 0).getErrCode() == Error.SUCCESS){
            i++;
        }
        // 99 full-size entries fit and the 100th gets OUT_OF_SPACE. Overwriting k0 with a 100-byte
        // value still succeeds, because it shrinks the total.
        assertEquals(99, i);
        assertEquals(Error.OUT_OF_SPACE, store.put(ByteString.copyFromUtf8("k" + i), bytes(10000), 0).getErrCode());
        assertEquals(Error.SUCCESS, store.put(ByteString.copyFromUtf8("k0"), bytes(100), 0).getErrCode());
        assertEquals(Error.SUCCESS, new KVStore(3000, 1).put(bytes(1), bytes(1), 0).getErrCode());
    }

    @Test
    void sizeFollowsOverwriteRemoveAndWipeout() {
        KVStore store = new KVStore(1, 1);
        store.put(bytes(2), bytes(10), 0);
        // Size counts key plus value plus 4: 2 + 10 + 4 = 16, and after the overwrite 2 + 4 + 4 =
        // 10, so the old entry's bytes are subtracted.
        assertEquals(16, store.getSize());
        store.put(bytes(2), bytes(4), 0);
        assertEquals(10, store.getSize());
        store.remove(bytes(2));
        assertEquals(0, store.getSize());
        store.put(bytes(3), bytes(3), 0);
        store.wipeout();
        assertEquals(0, store.getSize());
    }

    @Test
    void sizeStaysRightWhenWorkersPutAndRemoveAtOnce() throws Exception {
        KVStore store = new KVStore(1, 1);
        Thread[] workers = new Thread[4];
        for(int t = 0; t < workers.length; t++){
            String prefix = "w" + t + "-";
            workers[t] = new Thread(() -> {
                // Each worker cycles through its own 50 keys, so keys never collide across
                // threads; the final 0 holds only if no concurrent size update is lost.
                for(int i = 0; i < 20000; i++){
                    ByteString key = ByteString.copyFromUtf8(prefix + i % 50);
                    store.put(key, bytes(10), 0);
                    store.remove(key);
                }
            });
            workers[t].start();
        }
        for(Thread worker : workers){
            worker.join();
        }
        assertEquals(0, store.getSize());
    }

    @Test
    void routerMapsEachKeyToOneNodeOfTheList() throws Exception {
        InetAddress ip = InetAddress.getLoopbackAddress();
        List<Address> one = List.of(new Address(ip, 1));
        assertEquals(one.get(0), new Router(one, 0).getNodeForKey(bytes(5)));

        List<Address> nodes = List.of(new Address(ip, 1), new Address(ip, 2), new Address(ip, 3));
        Router router = new Router(nodes, 0);
        Set<Address> owners = new HashSet<>();
        for(int i = 0; i < 300; i++){
            ByteString key = ByteString.copyFromUtf8("key" + i);
            owners.add(router.getNodeForKey(key));
            // Placement does not depend on the router's own index, so every node picks the same
            // owner for a key.
            assertEquals(router.getNodeForKey(key), new Router(nodes, 2).getNodeForKey(key));
        }
        // The 300 keys reach all three nodes, not just some.
        assertEquals(Set.copyOf(nodes), owners);
    }
}
