/*
 * Declares a class whose entry point accepts command-line arguments and returns without doing
 * anything.
 */
package com.fensaza.plugin.pacmap.logic;

public class NewClass {
    public static void main(String[] args) {
    }
}
