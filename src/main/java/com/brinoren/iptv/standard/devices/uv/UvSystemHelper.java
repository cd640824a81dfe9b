/*
 * Declares a class with no members.
 */
package com.brinoren.iptv.standard.devices.uv;

public class UvSystemHelper {
}
