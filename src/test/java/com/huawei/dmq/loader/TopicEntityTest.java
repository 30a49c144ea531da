/*
 * Tests TopicEntity's rules for one topic's settings read from XML. validTopic builds an entity
 * that passes every check, then applies one change, so each assertion isolates a single field. The
 * range checks run through isParaMeetRequire. The partition and replication adjustments are read
 * back through the getters, with no validation call first. Both kinds of check depend on the node
 * count held statically in TopicCreateAttribute.
 */
package com.huawei.dmq.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

public class TopicEntityTest {
    @Before
    public void threeNodes() {
        // The node count is static shared state, so it is reset before every test; the expected
        // values "3" below come from it.
        TopicCreateAttribute.setKafkaNodeNum(3);
    }

    @Test
    public void refusesNumbersOutOfRange() {
        assertTrue(validTopic(topic -> { }).isParaMeetRequire());
        // 33 partitions is refused while the baseline's 1 passes.
        assertFalse(validTopic(topic -> topic.setPartitions("33")).isParaMeetRequire());
        assertFalse(validTopic(topic -> topic.setReplications("0")).isParaMeetRequire());
        // 2147483648 is one more than Integer.MAX_VALUE, so segment bytes must fit in an int.
        assertFalse(validTopic(topic -> topic.setSegmentBytes("2147483648")).isParaMeetRequire());
        assertFalse(validTopic(topic -> topic.setRetentionBytes("0")).isParaMeetRequire());
        assertFalse(validTopic(topic -> topic.setRetentionCommitOffsetMs("0")).isParaMeetRequire());
        assertFalse(validTopic(topic -> topic.setRetentionMs("0")).isParaMeetRequire());
    }

    @Test
    public void refusesFlagsOtherThanTrueOrFalse() {
        // Matching is case-sensitive: "TRUE" and "yes" both fail, and only the exact strings true
        // and false pass.
        assertFalse(validTopic(topic -> topic.setRetentionCommitOffsetEnable("TRUE")).isParaMeetRequire());
        assertFalse(validTopic(topic -> topic.setLimitUnConsumedOffsetEnable("yes")).isParaMeetRequire());
    }

    @Test
    public void raisesPartitionsAndCapsReplicationsAtTheNodeCount() {
        // With expansion on, 1 partition is raised to the node count 3. With it off, 1 stays 1. An
        // explicit 8 stays 8, so raising never lowers a larger count.
        assertEquals("3", validTopic(topic -> topic.setPartitionsDynamicExpansionEnable("true")).getPartitions());
        assertEquals("1", validTopic(topic -> topic.setPartitionsDynamicExpansionEnable("false")).getPartitions());
        assertEquals("8", validTopic(topic -> {
            topic.setPartitions("8");
            topic.setPartitionsDynamicExpansionEnable("true");
        }).getPartitions());
        // Replications above the node count are cut down to it, 5 to 3, while 2 is kept.
        assertEquals("3", validTopic(topic -> topic.setReplications("5")).getReplications());
        assertEquals("2", validTopic(topic -> topic.setReplications("2")).getReplications());
    }

    /**
     * Baseline values all inside the accepted ranges; the consumer runs last, so its change
     * overrides one of them.
     */
    private static TopicEntity validTopic(Consumer<TopicEntity> change) {
        TopicEntity topic = new TopicEntity();
        topic.setTopicName("topicT");
        topic.setPartitions("1");
        topic.setReplications("1");
        topic.setSegmentBytes("1024");
        topic.setRetentionBytes("1024");
        topic.setRetentionCommitOffsetEnable("true");
        topic.setLimitUnConsumedOffsetEnable("false");
        topic.setRetentionCommitOffsetMs("1000");
        topic.setRetentionMs("1000");
        change.accept(topic);
        return topic;
    }
}
