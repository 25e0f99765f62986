/*
 * Single-method listener that receives a warning message as a string.
 */
package net.renvonia.cmsv6.impl;

public interface WarningCallBack {
    void message(String msg);
}
