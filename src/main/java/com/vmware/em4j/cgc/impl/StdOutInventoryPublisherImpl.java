/*
 * Write-only Publisher: each pushed string is printed to standard output as one line, pulling
 * always fails, and clearing does nothing.
 */
package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.Publisher;

import java.io.IOException;

/**
 * A Publisher implementation which writes output to standard out.
 */
public class StdOutInventoryPublisherImpl implements Publisher {

    @Override
    public String pull() throws IOException {
        // This is an unchecked RuntimeException, not the declared IOException, so handlers that
        // catch only IOException will not stop it.
        throw new RuntimeException("Cannot read from standard out!");
    }

    @Override
    public void push(String string) throws IOException {
        System.out.println(string);
    }

    /**
     * Nothing pushed is kept here, so there is nothing to clear.
     */
    @Override
    public void clear() throws IOException {
    }
}
