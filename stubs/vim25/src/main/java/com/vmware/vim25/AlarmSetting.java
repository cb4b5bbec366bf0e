// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class AlarmSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int toleranceRange;
    protected int reportingFrequency;

    public int getToleranceRange() {
        return toleranceRange;
    }

    public void setToleranceRange(int value) {
        this.toleranceRange = value;
    }

    public int getReportingFrequency() {
        return reportingFrequency;
    }

    public void setReportingFrequency(int value) {
        this.reportingFrequency = value;
    }
}
