package com.huawei.dmq.exception;

/*
 * Kafka # XmlFileLoadFailedException.java is a class that be used to indicate an xml file was loaded failed.
 * */
public class XmlFileLoadFailedException extends CreateTopicBaseException {
    private static final long serialVersionUID = 1778513510899130309L;

    /**
     * Message only; callers can catch it through the checked base.
     */
    public XmlFileLoadFailedException(String msg) {
        super(msg);
    }
}
