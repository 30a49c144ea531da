package com.huawei.dmq.impl;

import com.huawei.dmq.info.PropertiesInfo;
import com.huawei.dmq.loader.TopicCreateAttribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the broker and client config files and treats Kafka as ready once enough broker ids are
 * registered in ZooKeeper.
 */
public class KafkaStatus implements PropertiesInfo {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaStatus.class);
    private static final String BROKERS_IDS_PATH = "/brokers/ids";
    private boolean kafkaReady;
    private String zkServersAddress;
    /**
     * Stays empty when zookeeper.connect has no chroot. It is set by getZKServers, which runs as
     * the argument of connectToZKServer before rootPath is read.
     */
    private String rootPath = "";
    private List<String> kafkaBrokersIds;
    private String kafkaBrokersList;

    /**
     * function name is checkKafkaStatus
     * check status of kafka.
     */
    public void checkKafkaStatus() {
        ZookeeperClient zkClient = new ZookeeperClient();
        if (zkClient.connectToZKServer(getZKServers())) {
            List<String> kafkaIds = zkClient.getChildren(rootPath + BROKERS_IDS_PATH);
            // Ready needs at least as many registered broker ids as entries in bootstrap.servers:
            // "a:9092,b:9092,c:9092" needs 3.
            if ((kafkaIds == null) || (kafkaIds.size() < getKafkaNodesNum())) {
                kafkaReady = false;
            } else {
                kafkaReady = true;
                kafkaBrokersIds = kafkaIds;
            }
        }
        // Runs even when the connection failed.
        zkClient.closeZk();
    }

    private String getZKServers() {
        Properties kafkaProp = getPropFromConfig(SERVER_PROP_PATH);
        String zkConnection = kafkaProp.getProperty("zookeeper.connect");
        // "zk1:2181,zk2:2181/kafka" gives servers "zk1:2181,zk2:2181" and root "/kafka". A leading
        // '/' (idx 0) keeps the whole string as the servers. A missing zookeeper.connect throws
        // NullPointerException.
        int idx = zkConnection.indexOf('/');
        if (idx > 0) {
            zkServersAddress = zkConnection.substring(0, idx);
            rootPath = zkConnection.substring(idx);
        } else {
            zkServersAddress = zkConnection;
        }

        LOG.info("Zookeeper servers addresses are {}", zkServersAddress);
        return zkServersAddress;
    }

    private Properties getPropFromConfig(String config) {
        Properties prop = new Properties();
        File file = FileUtils.getFile(config);
        // A file that does not exist gets past this check. FileInputStream then throws, and empty
        // Properties are returned.
        if (null == file) {
            LOG.error("File load failed.");
            return prop;

        }
        try (FileInputStream inputStream = new FileInputStream(file.getCanonicalFile())) {
            prop.load(inputStream);
        } catch (IOException ioException) {
            LOG.error("IOException:File load failed.");
        }
        return prop;
    }

    public String getZKAddress() {
        Properties kafkaProp = getPropFromConfig(SERVER_PROP_PATH);
        return kafkaProp.getProperty("zookeeper.connect");
    }


    public String getZkServersAddress() {
        return zkServersAddress;
    }

    /**
     * function name is isKafkaReady
     *
     * @return status of kafka.
     */
    public boolean isKafkaReady() {
        //get kafka status.
        checkKafkaStatus();
        int sleepNum = TopicCreateAttribute.getCreateTopicMaxCount();
        // Polls up to getCreateTopicMaxCount more times, one sleep apart. An interrupted sleep
        // uses up an attempt too.
        while (!kafkaReady && sleepNum > 0) {
            try {
                sleepNum--;
                Thread.sleep(TopicCreateAttribute.getCreateTopicSleepTime());
                checkKafkaStatus();
            } catch (InterruptedException e) {
                LOG.error("Main thread interrupted in isKafkaReady.", e);
                Thread.currentThread().interrupt();
            }
        }
        return kafkaReady;
    }

    /**
     * function # getPropConfig()
     * get properties from file (client.properties or consumer.properties)
     * if client.properties exists, use it. if not ,use consumer.properties.
     */
    public Properties getPropConfig() {
        String path = Files.exists(Paths.get(CLIENT_PROP_PATH)) ? CLIENT_PROP_PATH : CONSUMER_PROP_PATH;
        LOG.warn("path: " + path);
        return getPropFromConfig(path);
    }

    /**
     * function # getKafkaNodesList
     * get node list of kafka from properties.
     */
    public String getKafkaNodesList() {
        String path = Files.exists(Paths.get(CLIENT_PROP_PATH)) ? CLIENT_PROP_PATH : CONSUMER_PROP_PATH;
        LOG.warn("path: " + path);
        Properties consumerProp = getPropFromConfig(path);
        return consumerProp.getProperty("bootstrap.servers");
    }

    /*
     * function #getKafkaNodesNum
     * get number of nodes
     * */
    public int getKafkaNodesNum() {
        // Trailing empty entries are dropped by split, so "a,b," counts 2. A missing
        // bootstrap.servers throws NullPointerException.
        String[] kafkaNodesList = getKafkaNodesList().split(",");
        return kafkaNodesList.length;
    }

    public List<String> getKafkaBrokersIds() {
        return kafkaBrokersIds;
    }
}
