package com.zaldaza.fensaza.application.comp;

/** Stand-in for the host program FensaZa: MatrixSet. */
public class MatrixSet {
}
