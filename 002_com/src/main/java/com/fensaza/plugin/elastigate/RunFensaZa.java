package com.fensaza.plugin.elastigate;

import com.zaldaza.fensaza.main.Main;

/**
 * Starts FensaZa's Main with no arguments. Arguments given here are not forwarded.
 */
public class RunFensaZa
{
    public static void main(String[] args)
    {
        Main.main(new String[] {});
    }

}
