package com.zaldaza.fensaza.application.teditor;

/** Stand-in for the host program FensaZa: TEditor. */
public class TEditor {
}
