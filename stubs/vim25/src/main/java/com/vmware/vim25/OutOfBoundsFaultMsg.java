// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

public class OutOfBoundsFaultMsg extends Exception {

    private static final long serialVersionUID = 1L;

    public OutOfBoundsFaultMsg(String message) {
        super(message);
    }
}
