/*
 * Single-method listener that receives a connection state as one boolean.
 */
package net.renvonia.cmsv6.impl;

public interface WebSocketConnectCallBack {
    void connectStatue(boolean isConnected);
}
