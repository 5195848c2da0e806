package com.zaldaza.fensaza.application.compeditor.model;

/** Stand-in for the host program FensaZa: CompensationMatrix. */
public class CompensationMatrix {
}
