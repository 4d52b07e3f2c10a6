/*
 * In-memory key-value store that checks key and value limits, keeps a byte count against a size
 * cap, and turns each decoded request into a response with an error code. processRequest
 * dispatches on the command byte. put, remove and wipeout are synchronized so the map and the size
 * count change together, while get reads the concurrent map without taking the lock. The active
 * flag, cleared by shutdown, is what the Server loop polls to know when to stop.
 */
package com.g6A.CPEN431.A6;

import ca.NetSysLab.ProtocolBuffers.KeyValueRequest;
import ca.NetSysLab.ProtocolBuffers.KeyValueResponse;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ConcurrentHashMap;

class KVStore {
    /**
     * Keys are ByteStrings, so lookups match on byte content.
     */
    private final ConcurrentHashMap<ByteString, Value> store;
    /**
     * Estimated bytes used: key size plus value size plus 4 for every entry. It is only written
     * inside synchronized methods.
     */
    private long size;
    private final long maxSize;
    /**
     * volatile because a worker thread clears it while the server's receive thread reads it.
     */
    private volatile boolean active;
    private final int membershipCount;

    KVStore(int maxSize, int membershipCount){
        store = new ConcurrentHashMap<>();
        size = 0;
        // MB is counted as 10^6 bytes, e.g. 64 gives 64,000,000. The long multiply keeps sizes
        // above 2147 MB from overflowing.
        this.maxSize = maxSize * 1000000L;
        active = true;
        this.membershipCount = membershipCount;
    }

    @VisibleForTesting
    KeyValueResponse.KVResponse get(ByteString key){
        // Keys over 32 bytes are rejected; an empty key is accepted.
        if(key.size() > 32){
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.INVALID_KEY)
                    .build();
        }

        Value value = store.get(key);

        if(value == null){
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.KEY_NOT_FOUND)
                    .build();
        } else {
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.SUCCESS)
                    .setValue(value.getValue())
                    .setVersion(value.getVersion())
                    .build();
        }
    }

    @VisibleForTesting
    synchronized KeyValueResponse.KVResponse put(ByteString key, ByteString value, int version){
        if(key.size() > 32){
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.INVALID_KEY)
                    .build();
        }

        if(value.size() > 10000){
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.INVALID_VALUE)
                    .build();
        }

        long addingSize;

        // The lookup and the later put happen under the method lock, so no other put or remove can
        // change the entry in between.
        Value oldValue = store.get(key);

        if(oldValue == null){
            addingSize = key.size() + value.size() + 4;
        } else {
            // A replacement is charged only the change in value size, which can be negative:
            // replacing a 100-byte value with a 40-byte one gives -60.
            addingSize = value.size() - oldValue.getValue().size();
        }

        // The cap is strict: with maxSize 1,000,000 and size 999,990, adding 10 bytes reaches
        // 1,000,000 and returns OUT_OF_SPACE.
        if(size + addingSize < maxSize){
            // The stored version is overwritten with whatever was sent; there is no comparison
            // with the old version.
            store.put(key, new Value(value, version));
            size += addingSize;
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.SUCCESS)
                    .build();
        } else {
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.OUT_OF_SPACE)
                    .build();
        }
    }

    @VisibleForTesting
    synchronized KeyValueResponse.KVResponse remove(ByteString key){
        if(key.size() > 32){
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.INVALID_KEY)
                    .build();
        }

        if(!store.containsKey(key)){
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.KEY_NOT_FOUND)
                    .build();
        } else{
            Value value = store.remove(key);
            // Subtracts the same key + value + 4 that a fresh put charged; because replacements
            // adjust by the value-size difference, this returns the entry's full charge.
            size -= (value.getValue().size() + key.size() + 4);
            return KeyValueResponse.KVResponse.newBuilder()
                    .setErrCode(Error.SUCCESS)
                    .build();
        }
    }

    @VisibleForTesting
    KeyValueResponse.KVResponse shutdown(){
        // Only clears the flag; the server loop sees it after its current receive returns or times
        // out.
        active = false;
        return KeyValueResponse.KVResponse.newBuilder()
                .setErrCode(Error.SUCCESS)
                .build();
    }

    @VisibleForTesting
    synchronized KeyValueResponse.KVResponse wipeout(){
        store.clear();
        size = 0;
        return KeyValueResponse.KVResponse.newBuilder()
                .setErrCode(Error.SUCCESS)
                .build();
    }

    @VisibleForTesting
    KeyValueResponse.KVResponse isAlive(){
        return KeyValueResponse.KVResponse.newBuilder()
                .setErrCode(Error.SUCCESS)
                .build();
    }

    @VisibleForTesting
    KeyValueResponse.KVResponse getPid(){
        String processName = ManagementFactory.getRuntimeMXBean().getName();
        // Takes the text before '@' in the runtime name as the PID; toIntExact throws if it does
        // not fit in an int.
        long pid = Long.parseLong(processName.split("@")[0]);
        return KeyValueResponse.KVResponse.newBuilder()
                .setErrCode(Error.SUCCESS)
                .setPid(Math.toIntExact(pid))
                .build();
    }

    @VisibleForTesting
    KeyValueResponse.KVResponse getMembershipCount(){
        return KeyValueResponse.KVResponse.newBuilder()
                .setErrCode(Error.SUCCESS)
                .setMembershipCount(membershipCount)
                .build();
    }

    @VisibleForTesting
    KeyValueResponse.KVResponse invalidCommand(){
        return KeyValueResponse.KVResponse.newBuilder()
                .setErrCode(Error.UNKNOWN_CMD)
                .build();
    }

    KeyValueResponse.KVResponse processRequest(KeyValueRequest.KVRequest request){
        // Any command byte not listed in Command falls through to UNKNOWN_CMD.
        switch (request.getCommand()) {
            case Command.GET:
                return get(request.getKey());

            case Command.PUT:
                return put(request.getKey(), request.getValue(), request.getVersion());

            case Command.REMOVE:
                return remove(request.getKey());

            case Command.SHUTDOWN:
                return shutdown();

            case Command.WIPEOUT:
                return wipeout();

            case Command.IS_ALIVE:
                return isAlive();

            case Command.GET_PID:
                return getPid();

            case Command.GET_MEMBERSHIP_COUNT:
                return getMembershipCount();

            default:
                return invalidCommand();
        }
    }

    @VisibleForTesting
    long getSize() {
        return this.size;
    }

    @VisibleForTesting
    boolean isActive() {
        return this.active;
    }
}
