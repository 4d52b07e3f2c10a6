/*
 * Reads a size in MB, a server-list file and this machine's index in it, takes this node's port
 * from that list, and runs a Server until it stops.
 */
package com.g6A.CPEN431.A6;

import java.util.List;

public class A6 {
    public static void main( String[] args ) throws Exception {
        if(args.length != 3){
            System.out.println("Pass in size in MB, path to server list, and index of this machine in that list.");
            return;
        }

        int size = Integer.parseInt(args[0]);
        List<Address> nodes = Util.parseAddressFile(args[1]);
        int myIndex = Integer.parseInt(args[2]);
        // An index outside the parsed list throws here, before any socket is opened.
        int port = nodes.get(myIndex).getPort();

        System.out.println("Starting server on port " + port + " with max size " + size + "MB");
        Server server = new Server(port, size, nodes, myIndex);
        server.runServer();
    }
}
