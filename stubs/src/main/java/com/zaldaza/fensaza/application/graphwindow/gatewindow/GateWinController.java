package com.zaldaza.fensaza.application.graphwindow.gatewindow;

/** Stand-in for the host program FensaZa: GateWinController. */
public class GateWinController {
}
