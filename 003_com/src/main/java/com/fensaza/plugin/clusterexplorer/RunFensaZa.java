/*
 * Starts the host application's Main with no arguments, ignoring those passed here.
 */
package com.fensaza.plugin.clusterexplorer;

import com.zaldaza.fensaza.main.Main;

public class RunFensaZa {
    public static void main(String[] args) {
        Main.main(new String[]{});
    }
}
