/*
 * Holds one topic's settings as strings. The XML parser fills it through its setters, and
 * isParaMeetRequire then checks it before the loader keeps it. Two setters adjust the stored value
 * against the node count in TopicCreateAttribute, so the result depends on that static value and
 * on the order in which the setters run.
 */
package com.huawei.dmq.loader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * topic实体类.
 *
 */
public class TopicEntity {
    private static final Logger LOG = LoggerFactory.getLogger(TopicEntity.class);

    private String topicName;

    private String partitions;

    private String partitionsDynamicExpansionEnable;

    private String replications;

    private String segmentBytes;

    private String retentionBytes;

    private String retentionCommitOffsetEnable;

    private String limitUnConsumedOffsetEnable;

    private String retentionCommitOffsetMs;

    private String retentionMs;

    @Override
    public String toString() {
        return "TopicEntity [topicName=" + topicName + ", partitions=" + partitions + ", replications=" + replications
                + ", segmentBytes=" + segmentBytes + ", retentionBytes=" + retentionBytes
                + ", retentionCommitOffsetEnable=" + retentionCommitOffsetEnable + ", limitUnConsumedOffsetEnable="
                + limitUnConsumedOffsetEnable + ", retentionCommitOffsetMs=" + retentionCommitOffsetMs + ", retentionMs="
                + retentionMs + "]";
    }

    /**
     * 校验topicEntity实体类参数是否合法.
     *
     * @return 参数是否合法.
     */
    public boolean isParaMeetRequire() {
        // Parsing is not guarded. A null or non-numeric numeric field throws
        // NumberFormatException, and a null boolean field throws NullPointerException below,
        // instead of returning false, so every field must already be set.
        int partitionsNum = Integer.parseInt(partitions);
        // The accepted range is 1 to 32 inclusive. A count raised by dynamic expansion is rejected
        // here; for example, 3 partitions on 40 nodes become 40.
        if (partitionsNum < 1 || partitionsNum > 32) {
            LOG.warn("The partition num {} is not correct, the topic {} is not created!", partitions, topicName);
            return false;
        }
        int replicationsNum = Integer.parseInt(replications);
        // The accepted range is 1 to 3, and setReplications has already capped the value at the
        // node count.
        if (replicationsNum < 1 || replicationsNum > 3) {
            LOG.warn("The replication num {} is not correct, the topic {} is not created!", replications, topicName);
            return false;
        }
        // Parsed as a long, so a value above the int range is compared rather than failing to
        // parse; for example, 3000000000 exceeds Integer.MAX_VALUE and returns false.
        long segmentBytesNum = Long.parseLong(segmentBytes);
        if (segmentBytesNum < 1 || segmentBytesNum > Integer.MAX_VALUE) {
            LOG.warn("The segmentBytes num {} is not correct, the topic {} is not created!", segmentBytes, topicName);
            return false;
        }
        long retentionBytesNum = Long.parseLong(retentionBytes);
        if (retentionBytesNum < 1) {
            LOG.warn("The retentionBytes num {} is not correct, the topic {} is not created!", retentionBytes,
                    topicName);
            return false;
        }
        // The comparison is exact and case-sensitive, so "True" or " true" with surrounding spaces
        // is rejected.
        if (!retentionCommitOffsetEnable.equals("true") && !retentionCommitOffsetEnable.equals("false")) {
            LOG.warn("The retention_commitoffset_enable only select true or false, the topic {} is not created!",
                    topicName);
            return false;
        }
        if (!limitUnConsumedOffsetEnable.equals("true") && !limitUnConsumedOffsetEnable.equals("false")) {
            LOG.warn("The limit_unconsumedoffset_enable only select true or false, the topic {} is not created!",
                    topicName);
            return false;
        }
        long retentionCommitOffsetMsNum = Long.parseLong(retentionCommitOffsetMs);
        if (retentionCommitOffsetMsNum < 1) {
            LOG.warn("The retentionCommitOffsetMs {} is not correct, the topic {} is not created!",
                    retentionCommitOffsetMs, topicName);
            return false;
        }
        long retentionMsNum = Long.parseLong(retentionMs);
        if (retentionMsNum < 1) {
            LOG.warn("The retentionMs {} is not correct, the topic {} is not created!", retentionMs, topicName);
            return false;
        }
        return true;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getPartitions() {
        return partitions;
    }

    public void setPartitions(String partitions) {
        this.partitions = partitions;
    }

    public String getPartitionsDynamicExpansionEnable() {
        return partitionsDynamicExpansionEnable;
    }

    /**
     * 根据当前kafka节点数和topic中分区的规定，设置topic的实际分区数.
     *
     * @param enable 分区动态扩展开关.
     */
    public void setPartitionsDynamicExpansionEnable(String enable) {
        this.partitionsDynamicExpansionEnable = enable;
        if ("true".equals(enable)) {
            int kafkaNodeNum = TopicCreateAttribute.getKafkaNodeNum();
            // Partitions only grow to the node count and never shrink: 3 partitions on 5 nodes
            // become 5, and 8 on 5 stay 8. This reads the current partitions field, so partitions
            // must be set first; if it is still null, parseInt throws.
            if (kafkaNodeNum > Integer.parseInt(partitions)) {
                partitions = String.valueOf(kafkaNodeNum);
            }
        }
    }

    public String getReplications() {
        return replications;
    }

    /**
     * 根据当前kafka节点数和topic中副本的规定，设置topic最终的副本数.
     *
     * @param replications topic中规定的副本数
     */
    public void setReplications(String replications) {
        // Caps the configured count at the node count; for example, "5" with 3 nodes is stored as
        // "3". A non-numeric argument throws NumberFormatException here, while the document is
        // being parsed.
        Integer replicationNum = Integer.parseInt(replications);
        if (replicationNum > TopicCreateAttribute.getKafkaNodeNum()) {
            replicationNum = TopicCreateAttribute.getKafkaNodeNum();
        }
        this.replications = replicationNum.toString();
    }

    public String getSegmentBytes() {
        return segmentBytes;
    }

    public void setSegmentBytes(String segmentBytes) {
        this.segmentBytes = segmentBytes;
    }

    public String getRetentionBytes() {
        return retentionBytes;
    }

    public void setRetentionBytes(String retentionBytes) {
        this.retentionBytes = retentionBytes;
    }

    public String getRetentionCommitOffsetEnable() {
        return retentionCommitOffsetEnable;
    }

    public void setRetentionCommitOffsetEnable(String retentionCommitOffsetEnable) {
        this.retentionCommitOffsetEnable = retentionCommitOffsetEnable;
    }

    public String getLimitUnConsumedOffsetEnable() {
        return limitUnConsumedOffsetEnable;
    }

    public void setLimitUnConsumedOffsetEnable(String limitUnConsumedOffsetEnable) {
        this.limitUnConsumedOffsetEnable = limitUnConsumedOffsetEnable;
    }

    public String getRetentionCommitOffsetMs() {
        return retentionCommitOffsetMs;
    }

    public void setRetentionCommitOffsetMs(String retentionCommitOffsetMs) {
        this.retentionCommitOffsetMs = retentionCommitOffsetMs;
    }

    public String getRetentionMs() {
        return retentionMs;
    }

    public void setRetentionMs(String retentionMs) {
        this.retentionMs = retentionMs;
    }
}
