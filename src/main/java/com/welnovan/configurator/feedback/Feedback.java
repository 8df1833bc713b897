/*
 * Immutable value holder for one feedback request: the client name, a free-text description, the
 * recipient address and whether log files should be attached; FeedbackManager reads it to build
 * and send the email.
 */
package com.welnovan.configurator.feedback;

public class Feedback {

    private final String clientName;
    private final String description;
    private final String to;
    private final boolean sendLogs;

    public Feedback(String clientName, String description, String to, boolean sendLogs) {
        this.clientName = clientName;
        this.description = description;
        this.to = to;
        this.sendLogs = sendLogs;
    }

    public String getClientName() {
        return clientName;
    }

    public String getDescription() {
        return description;
    }

    public String getTo() {
        return to;
    }

    public boolean isSendLogs() {
        return sendLogs;
    }

}
