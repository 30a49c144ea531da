/*
 * Builds a Kafka consumer from a properties file and uses its metadata lookup to check that a
 * topic exists with the expected partition and replica counts. Calls must go in order:
 * createConsumer, then setTopicEntity, then consumeTopic, whose outcome is read through
 * isConsumeSuccess. closeConsumer releases the consumer at the end. consumeTopic and
 * getTopicReplicasCount share the consumer field, which stays null when the file is missing or
 * loading fails.
 */
package com.huawei.dmq.impl;

import com.huawei.dmq.info.PropertiesInfo;
import com.huawei.dmq.loader.TopicEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Kafka # ConsumeTopics.java is a class that be used to make consumer and
 * consume topic for check topic create success
 * */

public class ConsumeTopics implements PropertiesInfo {
    private static final Logger LOG = LoggerFactory.getLogger(ConsumeTopics.class);
    /**
     * Null until createConsumer succeeds, which is why closeConsumer checks it before closing.
     */
    private KafkaConsumer<String, String> kafkaConsumer = null;
    private TopicEntity topicEntity;
    /**
     * Outcome of the last consumeTopic call. consumeTopic resets it to false first, so a true from
     * an earlier topic never carries over to the next one.
     */
    private boolean consumeSuccess;

    /*
     * function # createConsumer()
     * text     # create the kafka consumer.
     * */
    public void createConsumer() {
        // If the client.properties exists, use client.properties; if not, use consumer.properties.
        String path = Files.exists(Paths.get(CLIENT_PROP_PATH)) ? CLIENT_PROP_PATH : CONSUMER_PROP_PATH;
        LOG.warn("path: " + path);
        File file = FileUtils.getFile(path);
        // With no file the method returns early and the consumer stays null. A later consumeTopic
        // then fails inside its catch.
        if (null == file || !file.exists()) {
            LOG.error("File load failed.");
            return;
        }
        try (FileInputStream inputStream = new FileInputStream(file.getCanonicalFile())) {
            Properties propConsumer = new Properties();
            propConsumer.load(inputStream);
            // A fixed group id replaces any group.id from the file. The consumer is only used for
            // metadata lookups here.
            propConsumer.put("group.id", "console_topic_consumer_");

            // Both deserializers default to StringDeserializer only when the file does not set
            // them.
            if (!propConsumer.containsKey("key.deserializer")) {
                propConsumer.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            }
            if (!propConsumer.containsKey("value.deserializer")) {
                propConsumer.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
            }

            // Auto-commit settings from the file are dropped, so the consumer falls back to its
            // own defaults for them.
            propConsumer.remove("enable.auto.commit");
            propConsumer.remove("auto.commit.interval.ms");

            // Use the inter broker security protocol as the client's security protocol.
            if (propConsumer.containsKey("security.inter.broker.protocol")) {
                // remove returns the old value, so the key is moved, not copied. For example,
                // security.inter.broker.protocol=SASL_PLAINTEXT becomes
                // security.protocol=SASL_PLAINTEXT and overrides any security.protocol already in
                // the file.
                propConsumer.put("security.protocol", propConsumer.remove("security.inter.broker.protocol"));
            }

            // A bad configuration throws here and is caught by the generic catch below, which
            // leaves the field null.
            kafkaConsumer = new KafkaConsumer<>(propConsumer);
        } catch (IOException ioException) {
            LOG.error("Load consumer config file failed.");
        } catch (Exception exception) {
            LOG.error("Consume topic failed.", exception);
        }
    }

    /*
     * function # closeConsumer()
     * text    # close the kafka consumer
     * */
    public void closeConsumer() {
        if (kafkaConsumer != null) {
            kafkaConsumer.close();
        }
    }

    /***
     * function name is consume topics, it gets the topic's partition infos,
     * then judge some check items eg:the replica factor, partition count.
     */
    public void consumeTopic() {
        consumeSuccess = false;
        try {
            // A null consumer or topic entity throws here, and the exception is turned into a
            // failed result by the catch.
            List<PartitionInfo> partitionInfos = kafkaConsumer.partitionsFor(topicEntity.getTopicName());
            if (partitionInfos == null) {
                LOG.info("Consume topic {} faild, beacuse get partitionInfo failed.", topicEntity.getTopicName());
                return;
            }
            // The expected count is parsed from a string, and a non-numeric value throws into the
            // catch. For example, partitions "3" with only 2 partitions in the metadata ends the
            // check with false.
            if (partitionInfos.size() != Integer.parseInt(topicEntity.getPartitions())) {
                LOG.warn("Consume topic {} faild, because partitionInfos size  is error,expect {} get {}",
                        topicEntity.getTopicName(), Integer.parseInt(topicEntity.getPartitions()),
                        partitionInfos.size());
                return;
            }
            for (PartitionInfo partitionInfo : partitionInfos) {
                // Every partition must list exactly the configured number of replicas. The first
                // mismatch ends the check with false.
                if (partitionInfo.replicas().length != Integer.parseInt(topicEntity.getReplications())) {
                    LOG.warn("Consume topic {}  faild, because replicas info is error,expect {} get {}",
                            topicEntity.getTopicName(), Integer.parseInt(topicEntity.getReplications()),
                            partitionInfo.replicas().length);
                    return;
                }
                // A shortfall in in-sync replicas is only logged and does not fail the check.
                if (partitionInfo.inSyncReplicas().length != Integer.parseInt(topicEntity.getReplications())) {
                    LOG.warn("Topic {} inSyncReplicas are not equal with replicas, expect {} get {}",
                            topicEntity.getTopicName(), Integer.parseInt(topicEntity.getReplications()),
                            partitionInfo.inSyncReplicas().length);
                }
                LOG.warn("Topic {} partition status desplays: {}", topicEntity.getTopicName(), partitionInfo);
            }
        } catch (Exception e) {
            LOG.error("Consume topic failed.", e);
            consumeSuccess = false;
            return;
        }

        // Reached only when every partition passed the replica check.
        LOG.info("Consume topic {} sucess.", topicEntity.getTopicName());
        consumeSuccess = true;
    }

    /**
     * Takes the replica count of the first partition as the topic's count. It returns 0 when there
     * is no metadata.
     */
    public int getTopicReplicasCount(String topicName) {
        List<PartitionInfo> partitionInfos = kafkaConsumer.partitionsFor(topicName);
        if (partitionInfos != null && !partitionInfos.isEmpty()) {
            return partitionInfos.get(0).replicas().length;
        } else {
            LOG.error("topic {}'s partition count error.", topicName);
            return 0;
        }
    }

    public boolean isConsumeSuccess() {
        return consumeSuccess;
    }

    /**
     * Must be set before consumeTopic, which reads this entity for the name and the expected
     * counts.
     */
    public void setTopicEntity(TopicEntity topicEntity) {
        this.topicEntity = topicEntity;
    }
}
