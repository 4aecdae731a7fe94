/*
 * Serializable holder for an int message type and a string of message-specific data, with plain
 * getters and setters.
 */
package com.evrinex.homestyler.util;

import java.io.Serializable;

public class GCMInfoBean implements Serializable {
    private int messageType;

    private String specificData;

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getSpecificData() {
        return specificData;
    }

    public void setSpecificData(String specificData) {
        this.specificData = specificData;
    }

}
