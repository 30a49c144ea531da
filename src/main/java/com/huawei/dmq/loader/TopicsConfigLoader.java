/*
 * Turns topic XML files under the topics directory into validated TopicEntity objects. load resets
 * the result list, then either reads the one named file or scans the directory for files that pass
 * a name filter. Each file is parsed to a DOM, mapped by TopicsConfigXmlParser, and kept only when
 * isParaMeetRequire accepts it. Callers read the outcome through getTopicEntities, which is null
 * until load has run.
 */
package com.huawei.dmq.loader;

import com.huawei.dmq.exception.XmlFileLoadFailedException;
import com.huawei.dmq.info.PropertiesInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * topic加载器，负责解析topic的xml配置文件.
 *
 */
public class TopicsConfigLoader implements PropertiesInfo {
    private static final Logger LOG = LoggerFactory.getLogger(TopicsConfigLoader.class);

    private List<TopicEntity> topicEntities;

    /**
     * 开始解析xml配置文件.
     *
     * @param fileName 要加载的xml文件名, 未设置时扫描整个配置文件夹.
     * @throws XmlFileLoadFailedException 加载xml文件失败。
     */
    public void load(String fileName) throws XmlFileLoadFailedException {
        LOG.info("Begin to load create topisc config.");
        TopicsConfigXmlParser topicsConfigXmlParser = new TopicsConfigXmlParser();
        // A fresh list is created on each call, so a second load replaces the previous result
        // rather than adding to it.
        topicEntities = new ArrayList<>();
        loadTopicEntities(topicsConfigXmlParser, TOPICS_XML_PATH, fileName);
    }

    /**
     * 解析xml文件，生成TopicEntity.
     *
     * @param topicsConfigXmlParser topic解析引擎.
     * @param topicPath             topic配置文件路径.
     * @param fileName              要加载的xml文件名.
     * @throws XmlFileLoadFailedException 加载xml文件失败.
     */
    private void loadTopicEntities(TopicsConfigXmlParser topicsConfigXmlParser, String topicPath, String fileName)
            throws XmlFileLoadFailedException {
        File path = new File(topicPath);
        if (fileName != null) {
            File file = new File(topicPath, fileName);
            // A path that is missing, a directory or a symbolic link aborts the whole load with an
            // exception instead of being skipped.
            if (!DirFileSecureCheck.judgeIsRegularFile(file)) {
                throw new XmlFileLoadFailedException("Xml load failed.");
            } else {
                Document document = loadTopicsConfig(file);
                TopicEntity topicEntity = topicsConfigXmlParser.parse(document);

                // The file must be named after the topic; for example, topicA.xml must contain the
                // name topicA. A mismatch returns without adding anything.
                if (topicEntity != null && !file.getName().equals(topicEntity.getTopicName() + ".xml")) {
                    LOG.warn("The file name {} not match topic name {}, the topic is not created!", file.getName(),
                            topicEntity.getTopicName());
                    return;
                }
                if (topicEntity != null && topicEntity.isParaMeetRequire()) {
                    topicEntities.add(topicEntity);
                }
            }
        } else {
            FilenameFilter topicNameFilter = (file, name) -> {
                boolean isTopicsInUse = false;
                try {
                    // The topic name is taken up to the first dot, so topicA.v2.xml is looked up
                    // as topicA. topics.properties is read again for each directory entry. Any
                    // failure, including a name with no dot that makes substring throw, leaves the
                    // entry excluded.
                    isTopicsInUse = DirFileSecureCheck.getTopicsInUse().contains(name.substring(0, name.indexOf('.')));
                } catch (Exception e) {
                    LOG.warn("getTopicsInUse fial: {}", e);
                }
                // An entry is kept only when its name starts with topic, ends with .xml and is
                // listed in topics.properties.
                return name.startsWith("topic") && name.endsWith(".xml") && isTopicsInUse;
            };
            // listFiles returns null when the path is not a readable directory; in that case
            // nothing is loaded and no error is raised.
            File[] files = path.listFiles(topicNameFilter);
            if (files != null) {
                for (File fileItem : files) {
                    if (!DirFileSecureCheck.judgeIsRegularFile(fileItem)) {
                        // One unacceptable file aborts the scan, and any entities already added
                        // stay in the list.
                        throw new XmlFileLoadFailedException("Xml load failed.");
                    } else {
                        Document document = loadTopicsConfig(fileItem);
                        TopicEntity topicEntity = topicsConfigXmlParser.parse(document);
                        if (topicEntity != null && topicEntity.isParaMeetRequire()) {
                            topicEntities.add(topicEntity);
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载、校验xml文件
     *
     * @param file 要加载的xml文件
     * @return 解析xml获得的document对象
     */
    private Document loadTopicsConfig(File file) {
        LOG.info("Load topics config xml: {}.", file.getName());
        Document document = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // These four features turn off external entity resolution and DOCTYPE declarations, so
            // a topic file cannot make the parser fetch outside resources.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            document = factory.newDocumentBuilder().parse(file);
            LOG.info("Load topics config xml: {} success.", file.getName());
        } catch (ParserConfigurationException e) {
            LOG.error("Failed to load topics config xml: {}, error-msg.", file.getName(), e);
        } catch (SAXException e) {
            LOG.error("Failed to load service config xml: {}, error-msg.", file.getName(), e);
        } catch (IOException e) {
            LOG.error("IOException : Failed to load service config xml");
        }

        // The result is null on any failure; the parser treats a null document as invalid and
        // returns null, so the file is skipped.
        return document;
    }

    // 获取topicEntity列表
    public List<TopicEntity> getTopicEntities() {
        return topicEntities;
    }
}
