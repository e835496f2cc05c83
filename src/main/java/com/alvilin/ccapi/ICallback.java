/*
 * Receives engine events as a message code plus int, float and string extras.
 */
package com.alvilin.ccapi;

public interface ICallback {
	public void func(int  msg, int ext1, float ext2, String ext3);
}
