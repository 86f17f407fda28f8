/*
 * Holds an empty entry point; running it does nothing.
 */
package com.beldanix.app.swtch.bluetooth.packet;

public class Test {

    public static void main(String[] args) {
    }
}
