package com.huawei.dmq.exception;

/*
 * Kafka # KafkaNotReadyException.java is a class that be used to indicate the kafka is not ready.
 * */
public class KafkaNotReadyException extends CreateTopicBaseException {
    private static final long serialVersionUID = 2059992793228098892L;

    /**
     * Message only; callers can catch it through the checked base.
     */
    public KafkaNotReadyException(String msg) {
        super(msg);
    }
}
