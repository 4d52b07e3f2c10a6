/*
 * Identifies a node or client by IP address and port, with value equality so two Addresses built
 * from the same endpoint compare equal and hash alike. The static helpers read a Msg to tell
 * whether another node forwarded it and, if so, which client the reply goes to. Otherwise the
 * reply goes to whoever sent the packet.
 */
package com.g6A.CPEN431.A6;

import ca.NetSysLab.ProtocolBuffers.Message;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

class Address {
    private final InetAddress ip;
    private final int port;

    Address(InetAddress ip, int port){
        this.ip = ip;
        this.port = port;
    }

    InetAddress getIp(){
        return this.ip;
    }

    int getPort(){
        return this.port;
    }

    // A forwarded Msg carries the client's ip and port, so the owner of the key executes it
    static boolean msgHasBeenRouted(Message.Msg msg){
        // Both fields must be set: a Msg with an ip but port 0 counts as not routed.
        return !msg.getIp().isEmpty() && msg.getPort() != 0;
    }

    // Where the reply goes: the client carried in a forwarded Msg, else the sender of the packet
    static Address getFromMsg(Message.Msg msg, Address recvAddr){
        if(!msgHasBeenRouted(msg)){
            return recvAddr;
        }
        try {
            // The ip field holds raw address bytes, so it must be 4 or 16 bytes long; any other
            // length makes getByAddress throw, and that is rethrown unchecked.
            return new Address(InetAddress.getByAddress(msg.getIp().toByteArray()), msg.getPort());
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean equals(Object o){
        if(!(o instanceof Address)){
            return false;
        }
        Address other = (Address) o;
        // equals and hashCode both use ip and port, so they agree and Address works as a map or
        // set key.
        return this.port == other.port && this.ip.equals(other.ip);
    }

    @Override
    public int hashCode(){
        return Objects.hash(this.ip, this.port);
    }
}
