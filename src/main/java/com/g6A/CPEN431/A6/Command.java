/*
 * Command byte values carried in a request; KVStore.processRequest switches on them.
 */
package com.g6A.CPEN431.A6;

class Command {
    static final byte PUT = 0x01;
    static final byte GET = 0x02;
    static final byte REMOVE = 0x03;
    static final byte SHUTDOWN = 0x04;
    static final byte WIPEOUT = 0x05;
    static final byte IS_ALIVE = 0x06;
    static final byte GET_PID = 0x07;
    static final byte GET_MEMBERSHIP_COUNT = 0x08;
}
