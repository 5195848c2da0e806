package com.fensaza.lib.parameters;

import java.util.List;

/** Stand-in for the host program FensaZa: ParameterSetMgrInterface, the source of parameters to pick from. */
public interface ParameterSetMgrInterface {

    /** The names of the parameters on offer, in display order. */
    List<String> getParameterNames();
}
