/*
 * Carries the old value, the new value and its confirmation as three public strings, with no check
 * that they match or are non-null.
 */
package com.lorsatec.omguardmonitor.gcm.old;

public class SetSecurityCodeOrAdminPassword {
    public String oldValue;
    public String newValue;
    public String confirmValue;

    public SetSecurityCodeOrAdminPassword (String oldValue, String newValue, String confirmValue){
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.confirmValue = confirmValue;
    }
}
