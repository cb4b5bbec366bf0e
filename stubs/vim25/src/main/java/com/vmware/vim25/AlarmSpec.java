// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;

public class AlarmSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String name;
    protected String description;
    protected boolean enabled;
    protected AlarmExpression expression;
    protected AlarmSetting setting;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public AlarmExpression getExpression() {
        return expression;
    }

    public void setExpression(AlarmExpression value) {
        this.expression = value;
    }

    public AlarmSetting getSetting() {
        return setting;
    }

    public void setSetting(AlarmSetting value) {
        this.setting = value;
    }
}
