// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.Objects;

public class ManagedObjectReference implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String type;
    protected String value;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManagedObjectReference)) {
            return false;
        }
        ManagedObjectReference mor = (ManagedObjectReference) other;
        return Objects.equals(type, mor.type) && Objects.equals(value, mor.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
