/*
 * Creates each topic in a list of TopicEntity through an AdminClient and confirms its registration
 * in ZooKeeper. It then checks the topic's metadata with ConsumeTopics. A topic whose check keeps
 * failing is deleted and recreated at most once. Topics are handled in list order, and the first
 * topic that cannot be created or checked stops the run with false. After full success, the
 * replica count of __consumer_offsets is stored for getConsumerOffsetsReplicas.
 */
package com.huawei.dmq.impl;

import com.huawei.dmq.loader.TopicCreateAttribute;
import com.huawei.dmq.loader.TopicEntity;
import com.huawei.dmq.loader.TopicsConfigXmlParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import kafka.zk.KafkaZkClient;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsOptions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters;

/*
 * Kafka #GenerateTopics.java is a class that be used to generate all topics
 * */
public class GenerateTopics {
    private static final Logger LOG = LoggerFactory.getLogger(GenerateTopics.class);
    /**
     * The ZooKeeper session timeout. SESSION_TIME_OUT_MS also serves as the createTopics timeout.
     */
    private static final int SESSION_TIME_OUT_MS = 30000;
    private static final int CONNECTION_TIME_OUT_MS = 30000;
    /**
     * Fixed wait after a delete request before the pending-deletion znode is checked.
     */
    private static final int SLEEP_TIME = 60000;
    /**
     * Each loop allows 300 attempts. Each attempt waits getCreateTopicSleepTime through nextRetry.
     */
    private static final int TRY_COUNT = 300;
    /**
     * The connect string keeps any chroot, so ZooKeeper resolves these absolute paths under it.
     */
    private static final String TOPIC_PATH = "/brokers/topics";
    private static final String DELETE_PATH ="/admin/delete_topics";
    private static final String TOPIC_CONSUMER_OFFSETS = "__consumer_offsets";
    private List<TopicEntity> topicEntities;
    private KafkaZkClient zkClient;
    /**
     * Set only when generateTopics succeeds, and 0 when __consumer_offsets has no metadata.
     */
    private int consumerOffsetsReplicas;
    private AdminClient adminClient;

    public GenerateTopics(List<TopicEntity> topicEntities, KafkaStatus kafkaStatus) {
        this.topicEntities = topicEntities;
        // Uses the full zookeeper.connect value, chroot included, with a secure client and no
        // limit on in-flight requests.
        this.zkClient = KafkaZkClient.apply(kafkaStatus.getZKAddress(), true, SESSION_TIME_OUT_MS, CONNECTION_TIME_OUT_MS, Integer.MAX_VALUE,
                                        Time.SYSTEM, "testMetricGroup", "testMetricType", Option.empty());
        Properties properties = kafkaStatus.getPropConfig();
        // The address list comes from the same properties file, and a missing bootstrap.servers
        // makes put throw NullPointerException.
        properties.put("bootstrap.servers", kafkaStatus.getKafkaNodesList());
        this.adminClient = AdminClient.create(properties);
    }

    /*
    *  function name is generateTopics
    *  text : consume topics and doCreateTopic
    * */
    public boolean generateTopics() {
        ConsumeTopics consumeTopic = new ConsumeTopics();
        ListIterator<TopicEntity> iterator = topicEntities.listIterator();
        // One consumer serves every topic. It is closed on both exits. zkClient is closed only on
        // failure, so getZkClient can still use it after success.
        consumeTopic.createConsumer();
        while (iterator.hasNext()) {
            TopicEntity topicEntity = iterator.next();
            consumeTopic.setTopicEntity(topicEntity);
            // The counter runs down per topic, and each doCreateTopic call keeps its own separate
            // retry count.
            int retry = TRY_COUNT;
            // Ensures the delete-and-recreate path runs at most once per topic.
            boolean deleteTried = false;
            boolean created;
            // This loop exits through the break after a successful consume, when the topic cannot
            // be created, or when the retries run out.
            do {
                //create topics.
                created = doCreateTopic(topicEntity);
                if (!created) {
                    break;
                }
                //create topics success,begin consume.
                String topicName = topicEntity.getTopicName();

                try {
                    LOG.info("Topic {} create, begin to consume.", topicName);
                    // Each consume attempt first spends one count, with a sleep. After 300 failed
                    // consumes, retry reaches 0.
                    retry = nextRetry(retry, topicName);
                    consumeTopic.consumeTopic();
                    if (!consumeTopic.isConsumeSuccess()) {
                        // Delete only when the counter first hits 0. A confirmed delete resets it
                        // to 300, and the loop re-runs doCreateTopic. An unconfirmed delete leaves
                        // it at 0, which ends the loop with failure.
                        if (retry == 0 && !deleteTried) {
                            //delete topic.
                            Collection<String> deleteTopicList = new ArrayList<>();
                            deleteTopicList.add(topicName);
                            // The delete result is not awaited. The later read of
                            // /admin/delete_topics decides whether the delete took effect.
                            adminClient.deleteTopics(deleteTopicList);
                            Thread.sleep(SLEEP_TIME);

                            //judge delete status.
                            List<String> deleteTopics = new ArrayList<>(
                                    JavaConverters.asJavaCollectionConverter(zkClient.getChildren(DELETE_PATH)).asJavaCollection());
                            LOG.info("Topics need delete, the list is {}.", deleteTopics);
                            // A topic no longer pending deletion is taken as deleted.
                            if (!deleteTopics.contains(topicName)) {
                                LOG.info("Topic {} delete success, begin to create topic.", topicName);
                                retry = TRY_COUNT;
                            }
                            deleteTried = true;
                        }
                        // In a do-while, continue jumps to the retry > 0 test, not straight to the
                        // next attempt.
                        continue;
                    }
                    LOG.info("Topic {} consume success.", topicName);
                } catch (Exception e) {
                    // Any failure during delete, sleep or the ZooKeeper read only ends this try.
                    LOG.error("Topic {} delete failed.", topicName, e);
                    // On the delete path, retry is already 0, so this continue ends the loop and
                    // the topic fails.
                    continue;
                }

                // Reached only after a successful consume.
                break;
            } while (retry > 0);

            // A single failed topic closes all clients and skips every later topic.
            if (!created || !consumeTopic.isConsumeSuccess()) {
                LOG.error("Create topic {} failed", topicEntity.getTopicName());
                closeZk();
                consumeTopic.closeConsumer();
                adminClient.close();
                return false;
            }
        }

        // Must run before the consumer is closed on the next line.
        consumerOffsetsReplicas = consumeTopic.getTopicReplicasCount(TOPIC_CONSUMER_OFFSETS);
        consumeTopic.closeConsumer();
        adminClient.close();
        return true;
    }

    /**
     * Success is judged by the topic's znode under /brokers/topics, not by a result from the admin
     * call. The loop leaves on success, on TopicExistsException, or with false once the retries
     * run out.
     */
    private boolean doCreateTopic(TopicEntity topicEntity) {
        // This count is separate from the caller's, so one topic can wait through up to 300
        // creates per consume attempt.
        int retry = TRY_COUNT;
        boolean topicCreateFlag = false;
        do {
            String topicName = topicEntity.getTopicName();
            // Parsing happens outside the try, so a non-numeric count propagates out of
            // generateTopics. The replication value is narrowed to short.
            NewTopic newTopic = new NewTopic(topicName, Integer.parseInt(topicEntity.getPartitions()), (short) Integer.parseInt(topicEntity.getReplications()));
            newTopic.configs(new HashMap(getProperties(topicEntity)));

            if (topicCreateFlag) {
                break;
            }

            try {
                //give kafka's admintool do create topic.
                Collection<NewTopic> newTopicList = new ArrayList<>();
                newTopicList.add(newTopic);
                // The returned result is not waited on. The ZooKeeper check below decides whether
                // creation succeeded.
                this.adminClient.createTopics(newTopicList, new CreateTopicsOptions().timeoutMs(SESSION_TIME_OUT_MS));
                //check whether the topic is registered in zookeeper.
                if (!zkClient.getChildren(TOPIC_PATH).contains(topicName)) {
                    LOG.error("Topic {} not find in zookeeper, retry.", topicName);
                    retry = nextRetry(retry, topicName);
                    topicCreateFlag = false;
                    continue;
                }
            } catch (TopicExistsException e) {
                //If topic is exist, thinks it successes.
                LOG.warn("Topic {} exists, not retry.", topicName, e);
                topicCreateFlag = true;
                break;
            } catch (Exception e) {
                LOG.error("Topic {} create failed, retry.", topicName, e);
                retry = nextRetry(retry, topicName);
                topicCreateFlag = false;
                continue;
            }

            // Reached when the topic's znode is present.
            topicCreateFlag = true;
            break;
        } while (retry > 0);
        return topicCreateFlag;
    }

    /**
     * Public so the caller can close the client that generateTopics leaves open after success.
     */
    public void closeZk() {
        if (null != zkClient) {
            zkClient.close();
        }
    }

    /**
     * Sleeps, then spends one attempt. An interrupted sleep restores the interrupt flag, after
     * which later Thread.sleep calls throw at once, so the remaining attempts run without waiting.
     */
    private int nextRetry(int retry, String topicName) {
        try {
            Thread.sleep(TopicCreateAttribute.getCreateTopicSleepTime());
        } catch (InterruptedException e) {
            LOG.error("Main thread interrupted in generateTopics.", e);
            Thread.currentThread().interrupt();
        }
        retry--;
        LOG.info("Topic {} try left {} times.", topicName, retry);
        return retry;
    }

    /**
     * Maps the six config keys named by TopicsConfigXmlParser to the entity's values. Properties
     * rejects a null value with NullPointerException.
     */
    private Properties getProperties(TopicEntity topicEntity) {
        Properties properties = new Properties();
        properties.put(TopicsConfigXmlParser.getSegmentBytes(), topicEntity.getSegmentBytes());
        properties.put(TopicsConfigXmlParser.getRetentionBytes(), topicEntity.getRetentionBytes());
        properties.put(TopicsConfigXmlParser.getRetentionCommitoffsetEnable(), topicEntity.getRetentionCommitOffsetEnable());
        properties.put(TopicsConfigXmlParser.getLimitUnconsumedoffsetEnable(), topicEntity.getLimitUnConsumedOffsetEnable());
        properties.put(TopicsConfigXmlParser.getRetentionCommitoffsetMs(), topicEntity.getRetentionCommitOffsetMs());
        properties.put(TopicsConfigXmlParser.getRetentionMs(), topicEntity.getRetentionMs());
        return properties;
    }

    /**
     * Still open after a successful generateTopics, but already closed after a failed one.
     */
    public KafkaZkClient getZkClient() {
        return zkClient;
    }

    public int getConsumerOffsetsReplicas() {
        return consumerOffsetsReplicas;
    }
}
