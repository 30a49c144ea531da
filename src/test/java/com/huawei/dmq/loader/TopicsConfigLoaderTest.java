/*
 * Checks that TopicsConfigLoader rejects a topic file that is a symbolic link. It creates
 * topicLink.xml in the topics directory, pointing at topicA.xml, and expects load to fail with
 * XmlFileLoadFailedException. Afterwards it removes the link.
 */
package com.huawei.dmq.loader;

import static org.junit.Assert.assertThrows;

import com.huawei.dmq.exception.XmlFileLoadFailedException;
import com.huawei.dmq.info.PropertiesInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class TopicsConfigLoaderTest {
    @Test
    public void refusesSymbolicLinks() throws Exception {
        TopicCreateAttribute.setKafkaNodeNum(3);
        Path link = Paths.get(PropertiesInfo.TOPICS_XML_PATH, "topicLink.xml");
        // The relative target resolves against the link's own directory, so the link points at a
        // real topic file.
        Files.createSymbolicLink(link, Paths.get("topicA.xml"));
        try {
            assertThrows(XmlFileLoadFailedException.class, () -> new TopicsConfigLoader().load("topicLink.xml"));
        } finally {
            // Deleting in finally matters because createSymbolicLink throws if the link is left
            // behind from an earlier run.
            Files.delete(link);
        }
    }
}
