/*
 * Declares an empty interface with no methods to implement.
 */
package com.tencent.avsdk.listener;

public interface IMControlListener {
}
