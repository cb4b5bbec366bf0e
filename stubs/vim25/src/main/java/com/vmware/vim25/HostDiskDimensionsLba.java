// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class HostDiskDimensionsLba implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int blockSize;
    protected long block;

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int value) {
        this.blockSize = value;
    }

    public long getBlock() {
        return block;
    }

    public void setBlock(long value) {
        this.block = value;
    }
}
