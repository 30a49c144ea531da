/*
 * Runs the CreateTopics job end to end against a real broker cluster and checks the results
 * through a separate AdminClient. The cluster runs in a child JVM started from
 * stubs/KafkaCluster.java. startCluster waits for that JVM to print its ready line before building
 * the admin client. Each test calls CreateTopics.run in this JVM and reads the tool's log through
 * a log4j appender. The tests share the cluster, so later tests see the topics created earlier;
 * for example, test6 widens the offsets replicas that test2 expects still at 1.
 */
package com.huawei.dmq.provide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.dmq.exception.TopicsCreateFailedException;
import com.huawei.dmq.info.PropertiesInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the tool's jobs against the stand-in cluster (stubs/KafkaCluster.java), which is started here on the
 * loopback ports of the test config base dir. The tests build on each other and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreateTopicsTest {
    /**
     * Child JVM running the cluster, shared by all tests and stopped in stopCluster.
     */
    private static Process cluster;

    /**
     * Reads topics and configs independently of the tool, using the same bootstrap servers the
     * cluster was started on.
     */
    private static AdminClient admin;

    /**
     * JUnit makes a new instance per test, so this buffer only holds the current test's log lines.
     */
    private final StringWriter log = new StringWriter();

    private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

    @BeforeClass
    public static void startCluster() throws Exception {
        File clusterLog = new File("target/stand-in-cluster.log");
        cluster = java(clusterLog, "stubs/KafkaCluster.java", PropertiesInfo.KAFKA_CONFIG_DIR);
        // Gives the cluster 120 s; each poll re-reads the whole log file every 500 ms and fails at
        // once if the process has died.
        long deadline = System.currentTimeMillis() + 120000;
        while (!new String(Files.readAllBytes(clusterLog.toPath())).contains("Kafka cluster is up")) {
            assertTrue("the stand-in cluster did not start, see " + clusterLog,
                    cluster.isAlive() && System.currentTimeMillis() < deadline);
            Thread.sleep(500);
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(PropertiesInfo.CONSUMER_PROP_PATH)) {
            props.load(in);
        }
        // The cluster takes its broker list from client.properties or consumer.properties, so
        // admin reaches the same brokers.
        admin = AdminClient.create(props);
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        // admin is still null if startup failed before it was created.
        if (admin != null) {
            admin.close();
        }
        cluster.destroy();
        cluster.waitFor(30, TimeUnit.SECONDS);
    }

    @Before
    public void captureLog() {
        // Attached to the package logger, so log lines from every tool class below com.huawei.dmq
        // reach the buffer.
        Logger.getLogger("com.huawei.dmq").addAppender(appender);
    }

    @After
    public void releaseLog() {
        // Removed again so appenders from earlier tests do not stay on the shared logger.
        Logger.getLogger("com.huawei.dmq").removeAppender(appender);
    }

    @Test
    public void test1CreatesValidListedTopicsAndListsAllTopics() throws Exception {
        run("-s", "1", "-b", "false");

        // topicA should have 3 partitions of 3 replicas and topicB 4 of 3.
        assertTopic("topicA", 3, 3);
        assertTopic("topicB", 4, 3);
        Set<String> topics = admin.listTopics().names().get();
        // topicBad and topicUnlisted have files but must not be created: one is invalid, and the
        // other is only created when named with -f.
        assertFalse(topics.contains("topicBad"));
        assertFalse(topics.contains("topicUnlisted"));
        Config config = admin.describeConfigs(Collections.singleton(new ConfigResource(ConfigResource.Type.TOPIC,
                "topicA"))).all().get().values().iterator().next();
        Map<String, String> expected = new HashMap<>();
        // Expected values: 104857600 is 100 MiB, 1073741824 is 1 GiB, 86400000 ms is one day and
        // 604800000 ms is seven days.
        expected.put("segment.bytes", "104857600");
        expected.put("retention.bytes", "1073741824");
        expected.put("retention.commitoffset.enable", "false");
        expected.put("limit.unconsumedoffset.enable", "false");
        expected.put("retention.commitoffset.ms", "86400000");
        expected.put("retention.ms", "604800000");
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            assertEquals(entry.getKey(), entry.getValue(), config.get(entry.getKey()).value());
        }
        // (?s) lets .* span lines; the pattern needs topicB inside the same bracketed list that
        // follows "All topics is".
        assertTrue(log.toString(), log.toString().matches("(?s).*All topics is \\[[^\\]]*topicB[^\\]]*\\].*"));
    }

    @Test
    public void test2RunsAgainOnExistingTopicsAndLeavesReplicasWhenNotWidening() throws Exception {
        run("-s", "1", "-b", "false");

        assertTrue(log.toString().contains("Topic is no need to expand replicas."));
        // The cluster creates the offsets topic with replication factor 1, so after a run that
        // does not widen, every partition still has one replica.
        assertEquals(Collections.singleton(1), offsetsReplicaCounts());
    }

    @Test
    public void test3CreatesOnlyTheNamedFileWhenItsNameMatches() throws Exception {
        run("-s", "1", "-b", "false", "-f", "topicUnlisted.xml");
        // topicMismatch.xml declares a topic named other, so it is skipped with a log line instead
        // of being created.
        run("-s", "1", "-b", "false", "-f", "topicMismatch.xml");

        assertTopic("topicUnlisted", 1, 1);
        assertFalse(admin.listTopics().names().get().contains("other"));
        assertTrue(log.toString().contains("The file name topicMismatch.xml not match topic name other"));
    }

    @Test
    public void test4ExitsWhenFewerBrokersAreUpThanListed() throws Exception {
        File out = new File("target/not-ready.log");
        // Points the child JVM at the sibling notready config dir, whose broker list does not
        // match a running cluster.
        String baseDir = Paths.get(PropertiesInfo.KAFKA_CONFIG_DIR, "..", "notready").toString();
        Process process = java(out, "-Dconfig.baseDir=" + baseDir, CreateTopics.class.getName(), "-c", "2", "-s", "1");

        // waitFor returns false if the JVM is still running after 60 s, which fails the test.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, process.exitValue());
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("Kafka is not ready"));
    }

    @Test
    public void test5RecreatesTopicWhoseCheckKeepsFailing() throws Exception {
        // The topic is created first with 1 partition, while its file asks for 2, so the tool's
        // check fails until the topic is rebuilt.
        admin.createTopics(Collections.singleton(new NewTopic("topicResize", 1, (short) 1))).all().get();

        run("-s", "1", "-b", "false", "-f", "topicResize.xml");

        assertTopic("topicResize", 2, 1);
    }

    @Test
    public void test6WidensConsumerOffsetsReplicas() throws Exception {
        run("-s", "1");

        assertTrue(log.toString().contains("Topic __consumer_offsets expand replicas success."));
        long deadline = System.currentTimeMillis() + 60000;
        // Reassignment finishes asynchronously, so this polls for up to 60 s until every partition
        // reports 3 replicas.
        while (!offsetsReplicaCounts().equals(Collections.singleton(3))) {
            assertTrue("the replicas did not reach 3", System.currentTimeMillis() < deadline);
            Thread.sleep(500);
        }
    }

    @Test
    public void test7RefusesCountsOfZeroOrLess() {
        for (String option : new String[] {"-s", "-c", "-n"}) {
            // A count of 0 must fail argument checking for each of the three options.
            assertThrows(IllegalArgumentException.class, () -> run(option, "0"));
        }
    }

    @Test(timeout = 120000)
    public void test8FailsWhenTheBrokerRefusesTheTopic() {
        // segment.bytes 10 passes the tool's own checks, but the broker's minimum is 14.
        assertThrows(TopicsCreateFailedException.class, () -> run("-s", "1", "-b", "false", "-f", "topicRefused.xml"));
    }

    @Test(timeout = 300000)
    public void test9FailsWhenTheTopicCheckNeverPasses() throws Exception {
        // Writes client.properties as the consumer settings plus a key.deserializer class that
        // does not exist, so every client built from that file fails.
        Path client = Paths.get(PropertiesInfo.CLIENT_PROP_PATH);
        Files.write(client, (new String(Files.readAllBytes(Paths.get(PropertiesInfo.CONSUMER_PROP_PATH)))
                + "\nkey.deserializer=no.such.Deserializer\n").getBytes());
        try {
            assertThrows(TopicsCreateFailedException.class, () -> run("-s", "1", "-b", "false", "-f", "topicUnlisted.xml"));
        } finally {
            // Deleted in finally because the cluster also prefers client.properties when it
            // exists.
            Files.delete(client);
        }
    }

    /**
     * Runs in this JVM so the appender sees the log and exceptions reach assertThrows.
     */
    private static void run(String... args) throws Exception {
        new CreateTopics().run(args);
    }

    private static void assertTopic(String name, int partitions, int replicas) throws Exception {
        TopicDescription description = admin.describeTopics(Collections.singleton(name)).all().get().get(name);
        assertEquals(partitions, description.partitions().size());
        for (TopicPartitionInfo partition : description.partitions()) {
            assertEquals(replicas, partition.replicas().size());
        }
    }

    /**
     * Collects the distinct replica counts, so a result of {3} means every partition has exactly
     * 3.
     */
    private static Set<Integer> offsetsReplicaCounts() throws Exception {
        Set<Integer> counts = new HashSet<>();
        for (TopicPartitionInfo partition : admin.describeTopics(Collections.singleton("__consumer_offsets")).all()
                .get().get("__consumer_offsets").partitions()) {
            counts.add(partition.replicas().size());
        }
        return counts;
    }

    /**
     * Starts a child JVM with this JVM's java binary, JAAS config and classpath, merging stderr
     * into the out file; a .java argument is run as a single source file.
     */
    private static Process java(File out, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.security.auth.login.config=" + System.getProperty("java.security.auth.login.config"),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    }
}
