/*
 * Wraps one ZooKeeper handle. connectToZKServer creates the handle and polls until the session is
 * connected. getChildren reads a node's children only when the client is connected and the path
 * exists, and closeZk releases the handle. The handle in zk is shared mutable state, so
 * getChildren returns null before a successful connect or after closeZk. The client passes itself
 * as the default watcher, and process ignores every event.
 */
package com.huawei.dmq.impl;

import java.util.List;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zookeeper客户端。
 *
 */
public class ZookeeperClient implements Watcher {
    private static final Logger LOG = LoggerFactory.getLogger(ZookeeperClient.class);

    /**
     * Session timeout in milliseconds, passed to the ZooKeeper constructor; the connect loop below
     * waits on its own schedule.
     */
    private static final int SESSION_TIME_OUT_MS = 6000;

    private ZooKeeper zk = null;

    /**
     * 连接Zookeeper服务器。
     *
     * @param zkIpAndPort Zookeeper服务器的IP和端口。
     * @return 是否连接成功。
     */
    public boolean connectToZKServer(String zkIpAndPort) {
        try {
            // The constructor returns before the session is established, so the loop polls the
            // state up to 10 times, one second apart, about 10 seconds in all. It returns false if
            // no check sees a connected state, and an interrupted sleep lands in the catch and
            // also yields false.
            zk = new ZooKeeper(zkIpAndPort, SESSION_TIME_OUT_MS, this);
            for (int retryCnt = 10; retryCnt > 0; retryCnt--) {
                Thread.sleep(1000);
                if (isConnected()) {
                    LOG.info("Zookeeper connected.");
                    return true;
                } else {
                    LOG.warn("Zookeeper is not connected.");
                }
            }
            return false;
        } catch (Exception e) {
            LOG.error("Create zk client failed.", e);
            return false;
        }
    }

    /**
     * 获取节点下的子节点。
     *
     * @param path 获取指定路径下的子节点。
     * @return 节点下的子节点。
     */
    public List<String> getChildren(String path) {
        if (exists(path)) {
            try {
                // Passing true registers a watch on the default watcher, which is this object, and
                // its process method does nothing.
                return zk.getChildren(path, true);
            } catch (Exception e) {
                LOG.error("Get children failed.", e);
                return null;
            }
        }
        LOG.info("Zookeeper is not connected. state= {}", zk == null ? null : zk.getState());
        return null;
    }

    /**
     * 关闭到Zookeeper服务器的连接。
     */
    public void closeZk() {
        try {
            if (zk == null) {
                return;
            }
            zk.close();
            // The handle is cleared only after close returns normally, so isConnected reports
            // false afterwards; if close throws, the old handle is kept.
            zk = null;
            LOG.info("Close zookeeper successfully.");
        } catch (InterruptedException ie) {
            LOG.error("Close zookeeper failed.", ie);
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("Close zookeeper failed.", e);
        }
    }

    @Override
    public void process(WatchedEvent event) {
    }

    /**
     * 检查Zookeeper服务器是否连接成功。
     *
     * @return 是否连接成功。
     */
    private boolean isConnected() {
        return zk != null && zk.getState().isConnected();
    }

    /**
     * 在Zookeeper服务器上检查指定路径是否存在。
     *
     * @param path 路径名。
     * @return 路径是否存在。
     */
    private boolean exists(String path) {
        if (isConnected()) {
            try {
                return zk.exists(path, false) != null;
            } catch (Exception e) {
                LOG.error("Zookeeper check path failed.", e);
                return false;
            }
        }
        return false;
    }
}
