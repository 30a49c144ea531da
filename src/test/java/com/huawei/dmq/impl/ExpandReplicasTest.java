/*
 * Checks that ExpandReplicas replaces every partition's replica list with the same list of broker
 * ids when those ids have two digits, without touching a cluster. The subclass stubs out the three
 * cluster steps: generate returns a fixed plan, execute records the JSON it is given, and verify
 * does nothing.
 */
package com.huawei.dmq.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.dmq.info.PropertiesInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ExpandReplicasTest {
    @Test
    public void replacesReplicaListsOfMultiDigitBrokerIds() {
        List<String> executed = new ArrayList<>();
        // The second argument is the broker id list; passing four ids while expecting only 10, 11
        // and 12 in the result pins the length the rewritten lists take.
        ExpandReplicas expandReplicas = new ExpandReplicas(null, Arrays.asList("10", "11", "12", "13")) {
            @Override
            public String generate(String topicsToMoveJsonString) {
                // Fixed plan with replica lists of different lengths, [10,11] and [12], so the
                // test shows each list is replaced outright and not merged with the old one.
                return "{\"version\":1,\"partitions\":[{\"topic\":\"t\",\"partition\":0,\"replicas\":[10,11]},"
                        + "{\"topic\":\"t\",\"partition\":1,\"replicas\":[12]}]}";
            }

            @Override
            public void execute(String reassignmentJsonString) {
                // Records the rewritten plan instead of submitting it, so the assertion below can
                // compare the exact string.
                executed.add(reassignmentJsonString);
            }

            @Override
            public void verify(String reassignmentJsonString) {
            }
        };

        assertTrue(expandReplicas.expandReplicas(PropertiesInfo.TOPICS_TO_MOVE_PATH));
        // Exactly one execute call is expected, with both lists now [10,11,12].
        assertEquals(Collections.singletonList("{\"version\":1,\"partitions\":[{\"topic\":\"t\",\"partition\":0,"
                + "\"replicas\":[10,11,12]},{\"topic\":\"t\",\"partition\":1,\"replicas\":[10,11,12]}]}"), executed);
    }
}
