package com.zaldaza.fensaza.application.engine;

/** Stand-in for the host program FensaZa: ParameterRequest. */
public class ParameterRequest {
}
