// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class HostListSummaryConfigSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    protected AboutInfo product;

    public AboutInfo getProduct() {
        return product;
    }

    public void setProduct(AboutInfo value) {
        this.product = value;
    }
}
