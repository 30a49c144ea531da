/*
 * Raises topics' replica counts by asking Kafka's reassignment tool for a proposed assignment of
 * the topics in a topics-to-move JSON file. It then rewrites every broker list in that proposal to
 * the first three configured brokers at most, and executes and verifies the result. expandReplicas
 * drives the whole flow. generate, execute and verify wrap ReassignPartitionsCommand calls on the
 * ZooKeeper client passed to the constructor, which this class never closes.
 */
package com.huawei.dmq.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kafka.admin.ReassignPartitionsCommand;
import kafka.common.AdminCommandFailedException;
import kafka.zk.KafkaZkClient;
import kafka.zk.ReassignPartitionsZNode;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.collection.Map;
import scala.collection.mutable.ArrayBuffer;
import scala.runtime.BoxedUnit;

/**
 * Kafka # ExpandReplicas.java is a class that be used to expand
 * topic's replicas.
 * */
public class ExpandReplicas {
    private static final Logger LOG = LoggerFactory.getLogger(ExpandReplicas.class);
    /**
     * With SLEEP_COUNT, allows up to 20 attempts, waiting 3000 ms between each successful execute
     * and its verify.
     */
    private static final int SLEEP_TIME = 3000;
    private static final int SLEEP_COUNT = 20;
    private static final int START = 1;
    private KafkaZkClient zkClient;
    /**
     * Broker ids as strings: generate parses them as integers, and getBrokerInfo copies them
     * verbatim.
     */
    private List<String> kafkaList;

    public ExpandReplicas(KafkaZkClient zkClient, List<String> kafkaList) {
        this.zkClient = zkClient;
        this.kafkaList = kafkaList;
    }

    /*
     * function # generate()
     * text:    # get the reassignmentJsonString;
     * input:   # topicsToMoveJsonString
     * */
    public String generate(String topicsToMoveJsonString) {
        // Integer.valueOf throws NumberFormatException on a non-numeric id. expandReplicas only
        // catches IOException, so that exception propagates to its caller.
        ArrayBuffer kafkaBrokersList = new ArrayBuffer();
        for (String brokerId : kafkaList) {
            kafkaBrokersList.$plus$eq(Integer.valueOf(brokerId));
        }
        // The result is the proposed assignment as reassignment json; expandReplicas rewrites its
        // broker lists afterwards.
        Tuple2 expandBrokerList = ReassignPartitionsCommand.generateAssignment(zkClient, kafkaBrokersList, topicsToMoveJsonString, true);
        // The first element of the tuple is the proposed assignment map, encoded to reassignment
        // JSON bytes and read back as UTF-8.
        return new String(ReassignPartitionsZNode.encode((Map) expandBrokerList._1()), StandardCharsets.UTF_8);
    }

    public void execute(String reassignmentJsonString) {
        // No admin client is passed, and both throttle limits are -1, so no replication throttle
        // is applied.
        ReassignPartitionsCommand.executeAssignment(zkClient, null, reassignmentJsonString,
                new ReassignPartitionsCommand.Throttle(-1L, -1L, () -> BoxedUnit.UNIT), 1000L);

    }

    public void verify(String reassignmentJsonString) {
        ReassignPartitionsCommand.verifyAssignment(zkClient, null, reassignmentJsonString);
    }

    /**
     * Returns false only when reading the file throws or all 20 attempts fail. A null read counts
     * as success.
     */
    public boolean expandReplicas(String topicsToMove) {
        boolean result = true;
        try {
            String topicsToMoveJsonString = readJsonFile(topicsToMove);
            if (topicsToMoveJsonString == null) {
                LOG.error("File topics-to-move.json is null, not expand replicas.");
                return true;
            }

            String reassignmentJsonString = generate(topicsToMoveJsonString);

            //get brokerinfo
            Pattern pattern = Pattern.compile("\\[(\\d+,)*(\\d+)\\]");
            Matcher matcher = pattern.matcher(reassignmentJsonString);
            // The regex matches every bracketed list of integers. With kafkaList 4,5,6,7, both [1]
            // and [2,3] become [4,5,6], so every partition gets the same replica list.
            reassignmentJsonString = matcher.replaceAll(getBrokerInfo().toString());

            LOG.info("Topics to move json is {}, Reassignment json is {}.", topicsToMoveJsonString, reassignmentJsonString);
            int retry = START;
            while (retry <= SLEEP_COUNT) {
                LOG.info("Reassign partitions, retry is {}.", retry);
                try {
                    try {
                        execute(reassignmentJsonString);
                    } catch (AdminCommandFailedException ex) {
                        LOG.error("Failed to reassign partitions, not expand replicas.");
                        retry++;
                        continue;
                    }
                    // Gives the reassignment time to progress before verify reads its state.
                    Thread.sleep(SLEEP_TIME);
                    verify(reassignmentJsonString);
                } catch (Exception e) {
                    LOG.error("Expand replicas failed.", e);
                    retry++;
                    continue;
                }
                // Reached only when execute and verify both returned without throwing.
                break;
            }
            // retry only passes 20 when every attempt ended in continue.
            if (retry > SLEEP_COUNT) {
                result = false;
            }
        } catch (IOException e) {
            LOG.error("IOException occur while loading file in ExpandReplicas.");
            result = false;

        }
        return result;
    }

    /*
     * function # getBrokerInfo()
     * text     # get brokerinfo as a list string of at most three brokers.
     * */
    private StringBuilder getBrokerInfo() {
        // Lists at most the first three ids. For example, 1,2 gives [1,2]; 1,2,3,4 gives [1,2,3];
        // an empty list gives [].
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('[');
        int len = kafkaList.size();
        for (int icount = 0; icount < len && icount < 3; icount++) {
            // No comma is added after the last element or after the third one.
            if (icount != len - 1 && icount != 2) {
                stringBuilder.append(kafkaList.get(icount)).append(',');
            } else {
                stringBuilder.append(kafkaList.get(icount));
            }
        }
        stringBuilder.append(']');
        return stringBuilder;
    }

    /*
     * function # readJsonFile()
     * text     # read the topic-to-move.json
     * input    # path : json's path
     * */
    private String readJsonFile(String path) throws IOException {
        // A missing file makes readFileToString throw an IOException, so expandReplicas returns
        // false in that case.
        File file = FileUtils.getFile(path);
        String res = null;
        if (file != null) {
            res = FileUtils.readFileToString(file, "UTF-8");
        }
        return res;
    }
}
