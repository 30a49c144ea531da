/*
 * Static file helpers. One decides whether a path is a real regular file without following
 * symbolic links. The other reads topics.properties under the configured base directory as a list
 * of lines, one topic name per line.
 */
package com.huawei.dmq.loader;

import com.huawei.dmq.info.PropertiesInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

/**
 * 文件校验类。
 *
 */
public interface DirFileSecureCheck extends PropertiesInfo {
    /**
     * 判断是否是常规文件,实现过程中规避软连接.
     *
     * @param file File对象.
     * @return 是否为常规文件.
     */
    static boolean judgeIsRegularFile(File file) {
        if (file.isFile() && file.exists()) {
            try {
                // isFile follows links, so a symlink to a regular file passes the first test;
                // reading the attributes with NOFOLLOW_LINKS then describes the link itself and
                // returns false.
                BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                return attr.isRegularFile();
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取要在本kafka中创建的topic列表.
     *
     * @return topic列表.
     * @throws IOException 解析topic.properties文件失败.
     */
    static List<String> getTopicsInUse() throws IOException {
        Path file = Paths.get(TOPICS_PROP_PATH);
        // A missing path and a directory both end in the IOException below.
        if (!Files.isDirectory(file) && Files.exists(file)) {
            try {
                return Files.readAllLines(file);
            } catch (IOException e) {
                throw new IOException("failed to load topics.properties");
            }
        }
        throw new IOException("invalid topics.properties file: " + file);
    }
}
