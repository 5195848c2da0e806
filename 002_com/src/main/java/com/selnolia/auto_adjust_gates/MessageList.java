/*
 * Collects Message objects in insertion order and answers queries over them. hasErrors and
 * hasWarnings scan for a level string, and getDisplayText joins the texts for display.
 */
package com.selnolia.auto_adjust_gates;

import java.util.ArrayList;
import java.util.List;

public class MessageList {
    private List<Message> messageList;

    public MessageList() {
        messageList = new ArrayList<>();
    }

    public void addMessage(Message s) {
        messageList.add(s);
    }

    /**
     * Returns true at the first message whose level equals LEVEL_ERROR. Every stored message needs
     * a non-null level.
     */
    public Boolean hasErrors() {
        for (Message curMessage : messageList) {
            if (curMessage.level.equals(Message.LEVEL_ERROR)) {
                return true;
            }
        }
        return false;
    }

    public Boolean hasWarnings() {
        for (Message curMessage : messageList) {
            if (curMessage.level.equals(Message.LEVEL_WARNING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the message text is joined, and "<br/>" follows every entry, including the last. An
     * empty list gives "".
     */
    public String getDisplayText() {
        String result = "";
        for (Message curMessage: messageList) {
            result = result + curMessage.message + "<br/>";
        }
        return result;
    }

    public boolean hasMessages() {
        return (messageList.size() > 0);
    }

    /**
     * Returns the internal list itself, so changes made through it change this object.
     */
    public List<Message> getMessageList() {
        return messageList;
    }
}
