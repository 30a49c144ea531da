/*
 * Maps a topic XML document to a TopicEntity. parse checks that the root element is named topic,
 * and parseTopicCfg copies the text of each recognised direct child into the matching setter.
 * Apart from the root name nothing is validated here, and missing elements leave fields null for
 * the entity's own checks.
 */
package com.huawei.dmq.loader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * topic的xml配置文件解析器.
 *
 */
public class TopicsConfigXmlParser {
    private static final Logger LOG = LoggerFactory.getLogger(TopicsConfigXmlParser.class);

    // topic所有字段
    private static final String TOPIC = "topic";

    private static final String TOPIC_NAME = "name";

    private static final String PARTITIONS = "partitions";

    private static final String PARTITIONS_DYNAMICEXPANSION_ENABLE = "partitions.dynamicexpansion.enable";

    private static final String REPLICATIONS = "replications";

    private static final String SEGMENT_BYTES = "segment.bytes";

    private static final String RETENTION_BYTES = "retention.bytes";

    private static final String RETENTION_COMMITOFFSET_ENABLE = "retention.commitoffset.enable";

    private static final String LIMIT_UNCONSUMEDOFFSET_ENABLE = "limit.unconsumedoffset.enable";

    private static final String RETENTION_COMMITOFFSET_MS = "retention.commitoffset.ms";

    private static final String RETENTION_MS = "retention.ms";

    /**
     * 返回字段.
     */
    public static String getSegmentBytes() {
        return SEGMENT_BYTES;
    }

    public static String getRetentionBytes() {
        return RETENTION_BYTES;
    }

    public static String getRetentionCommitoffsetEnable() {
        return RETENTION_COMMITOFFSET_ENABLE;
    }

    public static String getLimitUnconsumedoffsetEnable() {
        return LIMIT_UNCONSUMEDOFFSET_ENABLE;
    }

    public static String getRetentionCommitoffsetMs() {
        return RETENTION_COMMITOFFSET_MS;
    }

    public static String getRetentionMs() {
        return RETENTION_MS;
    }

    /**
     * 解析topic的xml文件，返回topic实体类.
     *
     * @param document xml文件对应的文档对象
     * @return topic实体类
     */
    public TopicEntity parse(Document document) {
        if (document == null) {
            LOG.error("Invalid xml document.");
            return null;
        }

        // Merges adjacent text nodes so each element's text reads as one value.
        document.normalize();
        Element topicsNode = document.getDocumentElement();
        // A document whose root has any other name, including a case variant such as Topic, yields
        // null.
        if (topicsNode == null || !topicsNode.getNodeName().equals(TOPIC)) {
            LOG.error("Invalid xml topicsNode.");
            return null;
        }

        return parseTopicCfg(topicsNode);
    }

    /**
     * 解析topic xml中的所有子元素，返回TopicEntity对象
     *
     * @param element topic的xml文件中topic元素
     * @return topic实体类
     */
    private TopicEntity parseTopicCfg(Node element) {
        TopicEntity topicEntity = new TopicEntity();
        NodeList childNodes = element.getChildNodes();
        // Only direct children are examined, in document order, and whitespace text nodes and
        // unknown elements fall to the default branch. A repeated element overwrites the earlier
        // value. The partition-expansion setter reads partitions when it is called, so partitions
        // must appear before partitions.dynamicexpansion.enable.
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            // getTextContent returns all text beneath the element, including the text of nested
            // elements, and keeps surrounding whitespace, which the later numeric parsing does not
            // accept.
            String nodeText = node.getTextContent();
            switch (node.getNodeName()) {
                case TOPIC_NAME:
                    topicEntity.setTopicName(nodeText);
                    break;
                case PARTITIONS:
                    topicEntity.setPartitions(nodeText);
                    break;
                case PARTITIONS_DYNAMICEXPANSION_ENABLE:
                    topicEntity.setPartitionsDynamicExpansionEnable(nodeText);
                    break;
                case REPLICATIONS:
                    topicEntity.setReplications(nodeText);
                    break;
                case SEGMENT_BYTES:
                    topicEntity.setSegmentBytes(nodeText);
                    break;
                case RETENTION_BYTES:
                    topicEntity.setRetentionBytes(nodeText);
                    break;
                case RETENTION_COMMITOFFSET_ENABLE:
                    topicEntity.setRetentionCommitOffsetEnable(nodeText);
                    break;
                case LIMIT_UNCONSUMEDOFFSET_ENABLE:
                    topicEntity.setLimitUnConsumedOffsetEnable(nodeText);
                    break;
                case RETENTION_COMMITOFFSET_MS:
                    topicEntity.setRetentionCommitOffsetMs(nodeText);
                    break;
                case RETENTION_MS:
                    topicEntity.setRetentionMs(nodeText);
                    break;
                default:
                    break;
            }
        }
        // Logs every parsed entity through TopicEntity.toString, before any validation.
        LOG.info(topicEntity.toString());
        return topicEntity;
    }
}
