package com.huawei.dmq.info;

import java.nio.file.Paths;

/**
 * 属性信息类。
 *
 */
public interface PropertiesInfo {
    // kafka配置根目录
    static final String KAFKA_CONFIG_DIR = System.getProperty("config.baseDir");

    // 待迁移topic配置文件路径
    static final String TOPICS_TO_MOVE_PATH = Paths.get(PropertiesInfo.KAFKA_CONFIG_DIR, "config", "topics-to-move.json")
            .toString();

    // consumer配置文件路径
    static final String CONSUMER_PROP_PATH = Paths.get(PropertiesInfo.KAFKA_CONFIG_DIR, "config", "consumer.properties")
            .toString();

    // client配置文件路径
    static final String CLIENT_PROP_PATH = Paths.get(PropertiesInfo.KAFKA_CONFIG_DIR, "config", "client.properties")
            .toString();

    // server配置文件路径
    static final String SERVER_PROP_PATH = Paths.get(PropertiesInfo.KAFKA_CONFIG_DIR, "config", "server.properties")
            .toString();

    // topic配置文件路径
    static final String TOPICS_PROP_PATH = Paths.get(PropertiesInfo.KAFKA_CONFIG_DIR, "config", "topics.properties")
            .toString();

    // xml配置文件路径
    static final String TOPICS_XML_PATH = Paths.get(PropertiesInfo.KAFKA_CONFIG_DIR, "topics").toString();
}
