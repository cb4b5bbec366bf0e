// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.lang.reflect.Proxy;
import javax.xml.ws.BindingProvider;

public class VimService {

    public VimService() {
    }

    public VimPortType getVimPort() {
        return (VimPortType) Proxy.newProxyInstance(VimPortType.class.getClassLoader(),
                new Class<?>[] {VimPortType.class, BindingProvider.class}, new VimPortHandler());
    }
}
