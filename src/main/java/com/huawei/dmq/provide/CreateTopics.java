/*
 * A command-line tool that creates Kafka topics from a configuration file and can then widen the
 * replica count of the __consumer_offsets topic. run parses the flags and stores the retry
 * settings and broker count in the static TopicCreateAttribute. It then loads the topic
 * definitions, checks that Kafka is ready and creates the topics through GenerateTopics.
 * ExpandReplicas reuses the ZooKeeper client that GenerateTopics holds, so closeZk comes last on
 * every path that returns normally. Failures are thrown as exceptions, which main turns into exit
 * code 1.
 */
package com.huawei.dmq.provide;

import com.huawei.dmq.exception.CreateTopicBaseException;
import com.huawei.dmq.exception.KafkaNotReadyException;
import com.huawei.dmq.exception.TopicsCreateFailedException;
import com.huawei.dmq.impl.ExpandReplicas;
import com.huawei.dmq.impl.GenerateTopics;
import com.huawei.dmq.impl.KafkaStatus;
import com.huawei.dmq.impl.ListTopics;
import com.huawei.dmq.info.PropertiesInfo;
import com.huawei.dmq.loader.TopicCreateAttribute;
import com.huawei.dmq.loader.TopicsConfigLoader;

import java.util.List;

import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topics创建启动类
 *
 */

public class CreateTopics implements PropertiesInfo {

    private static final Logger LOG = LoggerFactory.getLogger(CreateTopics.class);

    /**
     * Set only by the -f flag; stays null when -f is not given.
     */
    private String fileName = null;

    /**
     * Set by -s; parseArgs rejects any value of zero or below.
     */
    private int retrySleep = 10;

    /**
     * Set by -c; must be positive. It also feeds the wait time reported when Kafka is not ready.
     */
    private int retryCnt = 20;

    /**
     * Set by -n; parseArgs only validates it as positive.
     */
    private int nodeNum = 3;

    /**
     * Set by -b through Boolean.parseBoolean, so any text other than a case-insensitive "true"
     * turns expansion off.
     */
    private boolean isExpandReplicas = true;

    /**
     * Any Throwable from run, including argument errors, ends the process with status 1. A normal
     * return, even an early one, ends it with status 0.
     */
    public static void main(String[] args) {
        try {
            new CreateTopics().run(args);
        } catch (Throwable t) {
            LOG.error("create topics error.", t);
            // Shuts down log4j before System.exit so that queued log output is not lost.
            LogManager.shutdown();
            System.exit(1);
        }
        LogManager.shutdown();
        System.exit(0);
    }

    /**
     * create topics entrance
     * @param args command param
     * @throws CreateTopicBaseException exception
     */
    public void run(String[] args) throws CreateTopicBaseException {
        //解析参数
        parseArgs(args);

        //初始化创建TOPIC常数最大重试次数
        TopicCreateAttribute.setCreateTopicMaxCount(retryCnt);

        //初始化创建TOPIC重试间隔时间
        TopicCreateAttribute.setCreateTopicSleepTime(retrySleep);

        //初始化KAFKA状态监控对象
        KafkaStatus kafkaStatus = new KafkaStatus();

        //获取KAFKA节点信息
        int kafkaNodeCount = kafkaStatus.getKafkaNodesNum();

        // The broker count is stored before the configuration is loaded, and the same value is
        // reused later for the replica decision.
        TopicCreateAttribute.setKafkaNodeNum(kafkaNodeCount);

        //从TOPIC配置文件中加载TOPIC配置
        TopicsConfigLoader topicsConfigLoader = new TopicsConfigLoader();
        topicsConfigLoader.load(fileName);

        //查看KAFKA状态
        if (!kafkaStatus.isKafkaReady()) {
            // The logged wait is the total retry budget, retryCnt sleeps of retrySleep * 100 ms; the
            // defaults give 20 * 1 = 20 s.
            LOG.error("Sleep {} s, kafka is not ready.", retryCnt * TopicCreateAttribute.getCreateTopicSleepTime() / 1000);
            throw new KafkaNotReadyException("Kafka is not ready");
        }

        LOG.info("Kafka is ready, begin to create topics.");
        //KAFKA正常运行，创建TOPIC
        GenerateTopics generateTopics = new GenerateTopics(topicsConfigLoader.getTopicEntities(), kafkaStatus);
        boolean generateTopicsStatus = generateTopics.generateTopics();
        if (!generateTopicsStatus) {
            LOG.error("Topics create Failed.");
            throw new TopicsCreateFailedException("Topics create Failed.");
        }

        LOG.info("Create topics success.");
        //查看所有TOPIC信息
        ListTopics listTopics = new ListTopics(kafkaStatus.getZKAddress());
        List<String> allTopics = listTopics.listAllTopics();
        LOG.info("All topics is {}", allTopics);

        //是否需要扩容副本
        if (!isExpandReplicas) {
            LOG.error("Topic is no need to expand replicas.");
            generateTopics.closeZk();
            return;
        }

        //查看offset topic分区副本数是否OK
        int replicasCount = generateTopics.getConsumerOffsetsReplicas();

        // A count of zero or less is treated as meaning the offsets topic does not exist, so
        // expansion is skipped.
        if (replicasCount <= 0) {
            LOG.error("Topic __consumer_offsets is not exist.");
            generateTopics.closeZk();
            return;
        }

        //如果副本数小于KAFKA节点数且小于3,则扩容副本数
        if (replicasCount < kafkaNodeCount && replicasCount < 3) {
            LOG.info("Start expand __consumer_offsets's replicas.");
            ExpandReplicas expandReplicas = new ExpandReplicas(generateTopics.getZkClient(),
                    kafkaStatus.getKafkaBrokersIds());
            if (expandReplicas.expandReplicas(TOPICS_TO_MOVE_PATH)) {
                LOG.info("Topic __consumer_offsets expand replicas success.");
            } else {
                // A failed expansion is only logged, so run still closes ZooKeeper and returns
                // normally.
                LOG.error("Topic __consumer_offsets expand replicas failed.");
            }
        }

        generateTopics.closeZk();
    }

    private void parseArgs(String[] args) {
        // Each flag takes the next argument as its value, and unknown tokens are ignored. A flag
        // given as the last argument makes args[++i] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i++) {
            if ("-f".equals(args[i])) {
                fileName = args[++i];
            } else if ("-s".equals(args[i])) {
                // A value that is not a number throws NumberFormatException before any validation
                // runs.
                retrySleep = Integer.parseInt(args[++i]);
            } else if ("-c".equals(args[i])) {
                retryCnt = Integer.parseInt(args[++i]);
            } else if ("-n".equals(args[i])) {
                nodeNum = Integer.parseInt(args[++i]);
            } else if ("-b".equals(args[i])) {
                isExpandReplicas = Boolean.parseBoolean(args[++i]);
            }
        }
        if (retrySleep <= 0) {
            LOG.error("retrySleep is less then 0.");
            throw new IllegalArgumentException("retrySleep must greater then 0");
        }
        if (retryCnt <= 0) {
            LOG.error("retryCnt is less then 0.");
            throw new IllegalArgumentException("retryCnt must greater then 0");
        }
        if (nodeNum <= 0) {
            LOG.error("kafka node number is less then 0.");
            throw new IllegalArgumentException("nodeNum must greater then 0");
        }

    }

}
