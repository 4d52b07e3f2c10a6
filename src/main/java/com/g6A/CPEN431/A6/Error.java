/*
 * Error codes placed in responses; KVStore returns these, with SUCCESS as 0.
 */
package com.g6A.CPEN431.A6;

class Error{
    static final int SUCCESS = 0x00;
    static final int KEY_NOT_FOUND = 0x01;
    static final int OUT_OF_SPACE = 0x02;
    static final int OVERLOAD = 0x03;
    static final int INTERNAL_FAILURE = 0x04;
    static final int UNKNOWN_CMD = 0x05;      // could occur if the command field is invalid
    static final int INVALID_KEY = 0x06;  // key length is > 32
    static final int INVALID_VALUE = 0x07; // value length is > 10000
}
