// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

public enum EventEventSeverity {
    ERROR("error"), WARNING("warning"), INFO("info"), USER("user");

    private final String value;

    EventEventSeverity(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static EventEventSeverity fromValue(String value) {
        for (EventEventSeverity severity : values()) {
            if (severity.value.equals(value)) {
                return severity;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
