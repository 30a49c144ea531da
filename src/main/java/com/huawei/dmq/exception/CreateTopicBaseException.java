package com.huawei.dmq.exception;

/*
 * Kafka # CreateTopicBaseException.java is a class that be used to inherited by other exception classes about create topic.
 * */
public class CreateTopicBaseException extends Exception {
    private static final long serialVersionUID = -2324007448601201386L;

    /**
     * Only a message is kept; no cause is chained to it.
     */
    public CreateTopicBaseException(String msg) {
        super(msg);
    }
}
