/*
 * A generic event payload: an integer event code, an arbitrary object and an integer response
 * status, each set and read on its own, with the integers reading 0 until set.
 */
package com.lorsatec.omguardmonitor.gcm.old;

public class BaseEvent {
    private int event;
    private Object obbject;
    private int responseStatus;

    public void setEvent(int event) {
        this.event = event;
    }

    public int getEvent() {
        return event;
    }

    public void setObject(Object object) {
        this.obbject = object;
    }

    public Object getObject() {
        return this.obbject;
    }

    public void setResponseStatus(int status) {
        this.responseStatus = status;
    }

    public int getResponseStatus() {
        return this.responseStatus;
    }
}
