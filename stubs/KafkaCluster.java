/*
 * Stand-in cluster for trying and testing the tool; it is not part of the tool. It runs the real Apache
 * ZooKeeper 3.5.7 server and one Apache Kafka 2.4.1 broker per bootstrap.servers entry in one JVM, on a fresh
 * temporary data dir, and adds what the cluster the tool was written for has beyond Apache Kafka: the topic
 * configs retention.commitoffset.enable, limit.unconsumedoffset.enable and retention.commitoffset.ms (kept,
 * not acted on), and a ZooKeeper that takes SASL logins (stubs/jaas.conf).
 *
 * java -Djava.security.auth.login.config=stubs/jaas.conf -cp 'target/lib/*' stubs/KafkaCluster.java conf
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kafka.log.LogConfig$;
import kafka.server.KafkaServerStartable;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class KafkaCluster {
    private static final String[] EXTRA_TOPIC_CONFIGS = {
        "retention.commitoffset.enable", "limit.unconsumedoffset.enable", "retention.commitoffset.ms"};

    public static void main(String[] args) throws Exception {
        // Started with the tool's classes on the classpath, log4j has its appender already.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        Logger.getRootLogger().setLevel(Level.WARN);
        Path configDir = Paths.get(args[0], "config");
        String zkConnect = load(configDir.resolve("server.properties")).getProperty("zookeeper.connect");
        Path clientProps = configDir.resolve("client.properties");
        String[] brokers = load(Files.exists(clientProps) ? clientProps : configDir.resolve("consumer.properties"))
                .getProperty("bootstrap.servers").split(",");

        for (String name : EXTRA_TOPIC_CONFIGS) {
            LogConfig$.MODULE$.kafka$log$LogConfig$$configDef().define(name, ConfigDef.Type.STRING, null,
                    ConfigDef.Importance.LOW, "A topic config of the cluster the tool was written for.");
        }

        File dataDir = Files.createTempDirectory("kafka-cluster").toFile();
        List<KafkaServerStartable> servers = new ArrayList<>();
        ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            servers.forEach(KafkaServerStartable::shutdown);
            zkFactory.shutdown();
            FileUtils.deleteQuietly(dataDir);
        }));

        // ZooKeeper on the first server of zookeeper.connect (the chroot, if any, is left to the brokers).
        System.setProperty("zookeeper.authProvider.1", "org.apache.zookeeper.server.auth.SASLAuthenticationProvider");
        String[] zkHostPort = zkConnect.split("/", 2)[0].split(",")[0].split(":");
        File zkDir = new File(dataDir, "zookeeper");
        zkFactory.configure(new InetSocketAddress(zkHostPort[0], Integer.parseInt(zkHostPort[1])), 100);
        zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));

        for (int i = 0; i < brokers.length; i++) {
            Properties props = new Properties();
            props.put("broker.id", String.valueOf(i + 1));
            props.put("listeners", "PLAINTEXT://" + brokers[i].trim());
            props.put("log.dirs", new File(dataDir, "kafka-" + (i + 1)).getPath());
            props.put("zookeeper.connect", zkConnect);
            props.put("offsets.topic.replication.factor", "1");
            props.put("offsets.topic.num.partitions", "3");
            props.put("group.initial.rebalance.delay.ms", "0");
            props.put("controlled.shutdown.enable", "false");
            KafkaServerStartable server = KafkaServerStartable.fromProps(props);
            server.startup();
            servers.add(server);
        }
        System.out.println("Kafka cluster is up: " + brokers.length + " brokers, ZooKeeper at " + zkConnect);
        Thread.currentThread().join();
    }

    private static Properties load(Path path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
        }
        return props;
    }
}
