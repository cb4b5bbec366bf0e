// Stand-in of the vim25 client library type (the real library is not served here): only the members that the plug-in and the stand-in vCenter call.
package com.vmware.vim25;

import java.io.Serializable;
import javax.xml.datatype.XMLGregorianCalendar;

public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int key;
    protected int chainId;
    protected XMLGregorianCalendar createdTime;
    protected String userName;
    protected String fullFormattedMessage;

    public int getKey() {
        return key;
    }

    public void setKey(int value) {
        this.key = value;
    }

    public int getChainId() {
        return chainId;
    }

    public void setChainId(int value) {
        this.chainId = value;
    }

    public XMLGregorianCalendar getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(XMLGregorianCalendar value) {
        this.createdTime = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public String getFullFormattedMessage() {
        return fullFormattedMessage;
    }

    public void setFullFormattedMessage(String value) {
        this.fullFormattedMessage = value;
    }
}
