/*
 * Static helpers shared by node, client and tests. One computes the checksum that senders put in a
 * Msg and receivers recompute to compare. The other parses the server list file into Addresses,
 * keeping file order.
 */
package com.g6A.CPEN431.A6;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

class Util {
    // CRC32 of the message ID followed by the payload
    static long CRC32(ByteString messageID, ByteString payload){
        CRC32 crc = new CRC32();
        // Order matters: the ID is fed before the payload, and swapping them gives a different
        // value.
        crc.update(messageID.asReadOnlyByteBuffer());
        crc.update(payload.asReadOnlyByteBuffer());
        return crc.getValue();
    }

    // Server list: one node a line, as host:port
    static List<Address> parseAddressFile(String path) throws IOException {
        List<Address> nodes = new ArrayList<>();
        for(String line : Files.readAllLines(Paths.get(path))){
            line = line.trim();
            if(line.isEmpty()){
                continue;
            }
            int colon = line.lastIndexOf(':');
            nodes.add(new Address(InetAddress.getByName(line.substring(0, colon)),
                    Integer.parseInt(line.substring(colon + 1))));
        }
        return nodes;
    }
}
