/*
 * Holds process-wide static settings for topic creation, written through the setters and read by
 * other classes; each value is 0 until it is set.
 */
package com.huawei.dmq.loader;

/**
 * topic管理员，用来管理topic逻辑动态创建的属性.
 *
 */
public final class TopicCreateAttribute {
    private static final int UNIT = 100;

    private static int createTopicMaxCount;
    private static int createTopicSleepTime;
    /**
     * Read by TopicEntity's replication and partition setters, so it must be set before any topic
     * XML is parsed. If it is left at 0, every replication count is clamped to 0 and the topic
     * then fails validation.
     */
    private static int kafkaNodeNum;

    private TopicCreateAttribute() {
    }

    /**
     * 获取动态创建topic的最大数量。
     *
     * @return topic动态创建最大数量
     */
    public static int getCreateTopicMaxCount() {
        return createTopicMaxCount;
    }

    /**
     * 设置动态创建topic的最大数量。
     *
     * @param createTopicMaxCount topic动态创建最大数量
     */
    public static void setCreateTopicMaxCount(int createTopicMaxCount) {
        TopicCreateAttribute.createTopicMaxCount = createTopicMaxCount;
    }

    /**
     * 获取topic动态创建的时间间隔
     *
     * @return topic动态创建时间间隔
     */
    public static int getCreateTopicSleepTime() {
        // The stored value is multiplied by UNIT on read; for example, a stored 5 returns 500.
        return createTopicSleepTime * UNIT;
    }

    /**
     * 设置topic动态创建的时间间隔
     *
     * @param createTopicSleepTime topic动态创建时间间隔
     */
    public static void setCreateTopicSleepTime(int createTopicSleepTime) {
        TopicCreateAttribute.createTopicSleepTime = createTopicSleepTime;
    }

    /**
     * 获取kafka节点数量。
     *
     * @return kafka节点数量
     */
    public static int getKafkaNodeNum() {
        return kafkaNodeNum;
    }

    /**
     * 设置kafka节点数量。
     *
     * @param kafkaNodeNum kafka节点数量
     */
    public static void setKafkaNodeNum(int kafkaNodeNum) {
        TopicCreateAttribute.kafkaNodeNum = kafkaNodeNum;
    }
}
