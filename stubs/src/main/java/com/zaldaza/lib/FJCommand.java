package com.zaldaza.lib;

/** Stand-in for the host program FensaZa: names of the host's dialog commands. */
public class FJCommand {

    public static final String OK = "OK";
    public static final String CLOSE = "Close";

    private FJCommand() {
    }
}
