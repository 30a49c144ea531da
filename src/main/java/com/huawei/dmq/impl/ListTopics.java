/*
 * Reads the names of topics registered under /brokers/topics in ZooKeeper. It uses a KafkaZkClient
 * created in the constructor. listAllTopics closes that client after reading, so each instance
 * serves one listing.
 */
package com.huawei.dmq.impl;

import java.util.ArrayList;
import java.util.List;

import kafka.zk.KafkaZkClient;

import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * Kafka # ListTopics.java is a class that be used to get current topics name list.
 */
public class ListTopics {
    private static final Logger LOG = LoggerFactory.getLogger(ListTopics.class);
    private static final String BROKER_TOPICS_PATH = "/brokers/topics";
    private static final int SESSION_TIME_OUT_MS = 30000;
    private static final int CONNECTION_TIME_OUT_MS = 30000;

    private KafkaZkClient zkClient;

    public ListTopics(String zkAddress) {
        // Secure client with 30-second timeouts and no limit on in-flight requests. The connect
        // string may carry a chroot, under which the topics path is resolved.
        this.zkClient = KafkaZkClient.apply(zkAddress, true, SESSION_TIME_OUT_MS,
                CONNECTION_TIME_OUT_MS, Integer.MAX_VALUE, Time.SYSTEM,
                "testMetricGroup", "testMetricType", Option.empty());
    }

    public List<String> listAllTopics() {
        // Returns null rather than a list when there is no client.
        if (zkClient == null) {
            LOG.warn("Get zkUtils failed.");
            return null;
        }

        // Copies the Scala collection into an ArrayList so the result stays usable after the
        // client is closed.
        List<String> allTopics = new ArrayList<>(
                JavaConverters.asJavaCollectionConverter(zkClient.getChildren(BROKER_TOPICS_PATH))
                        .asJavaCollection());
        // After this close, the instance cannot list again.
        zkClient.close();
        return allTopics;
    }
}
