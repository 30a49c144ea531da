package com.huawei.dmq.exception;

/*
 * Kafka # TopicsCreateFailedException.java is a class that be used to indicate topics were created failed.
 * */
public class TopicsCreateFailedException extends CreateTopicBaseException {
    private static final long serialVersionUID = -6703938881950133377L;

    /**
     * Message only; callers can catch it through the checked base.
     */
    public TopicsCreateFailedException(String msg) {
        super(msg);
    }
}
