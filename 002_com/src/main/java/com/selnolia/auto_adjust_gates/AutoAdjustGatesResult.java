package com.selnolia.auto_adjust_gates;

import java.util.ArrayList;
import java.util.List;

/**
 * Both lists start empty and success starts false, so a freshly built result reports failure.
 */
public class AutoAdjustGatesResult {
    /** List of transformed gates*/
    public List<GateModel> transformedGates = new ArrayList<>();
    /** List of messages*/
    public MessageList msgList = new MessageList();
    /** Success status (transforms worked) */
    public boolean success = false;
}
