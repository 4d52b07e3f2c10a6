/*
 * Maps each key to one node by hashing it with SHA-1 into 0..255 and splitting that range into
 * equal slices, one per node in list order. Keys whose slice index runs past the list go to the
 * last node.
 */
package com.g6A.CPEN431.A6;

import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

class Router {
    private final HashMap<Integer, Address> nodeMap;
    private final Address myAddress;
    private final int sliceSize;

    Router(List<Address> nodes, int myIndex){
        nodeMap = new HashMap<>();
        this.myAddress = nodes.get(myIndex);
        // With 3 nodes the slice is 85: hashes 0–84 go to node 0, 85–169 go to node 1, and 170–255
        // go to node 2, because 255/85 = 3 is clamped to 2.
        this.sliceSize = (int) Math.floor(256.0 / nodes.size());

        for(int i = 0; i < nodes.size(); i++){
            nodeMap.put(i, nodes.get(i));
        }
    }

    private static int getHash(ByteString data){
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data.toByteArray());
            // The digest is read as a signed BigInteger, but mod always gives a result in 0..255.
            return (new BigInteger(md.digest())).mod(new BigInteger("256")).intValue();
        } catch(NoSuchAlgorithmException e){
            throw new RuntimeException(e);
        }

    }

    Address getNodeForKey(ByteString key){
        // With one node, every key goes to it and no hash is computed.
        if(nodeMap.size() == 1){
            return nodeMap.get(0);
        }

        return nodeMap.get(
                Math.min(
                        getHash(key) / this.sliceSize,
                        nodeMap.size() -1
                )
        );
    }

    Address getMyAddress(){
        return this.myAddress;
    }
}
