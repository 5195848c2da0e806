package com.zaldaza.lib.core;

/**
 * Stand-in for the host program FensaZa: how the host exports a population for a plug-in. CSV_SCALE
 * writes scale values, CSV_CHANNEL channel values 0-1023, NONE hands over the sample file as it is.
 */
public enum ExportFileTypes {
    CSV_SCALE, CSV_CHANNEL, NONE
}
