/*
 * Pairs a stored value with the version supplied alongside it; both fields are final, so neither
 * changes after construction.
 */
package com.g6A.CPEN431.A6;

import com.google.protobuf.ByteString;

class Value {
    private final ByteString value;
    private final int version;

    Value(ByteString value, int version){
        this.value = value;
        this.version = version;
    }

    ByteString getValue(){
        return this.value;
    }

    int getVersion(){
        return this.version;
    }
}
