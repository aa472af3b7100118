/*
 * Talks to a host security module over TCP. Each command is framed with a 2-byte big-endian length
 * header, sent on a socket borrowed from a commons-pool GenericObjectPool, and the reply is read
 * back with the same framing. One process-wide instance is created lazily by getInstace and its
 * pool is closed by a JVM shutdown hook. sendCmd returns a socket to the pool after a clean
 * exchange and invalidates it after any exception. The inner factory opens sockets with no-delay,
 * keep-alive and a read timeout, and checks idle or borrowed sockets with a 1 ms read probe.
 */
package org.jpos.ext.hsm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.jpos.core.Configuration;
import org.jpos.iso.ISOUtil;
import org.jpos.util.Log;
import org.jpos.util.Logger;

/** 加密机客户端 **/  
public class SJL22Client {

    private static final int BUF_SIZE = 2048;
    
    private static SJL22Client self;
    private GenericObjectPool<Socket> pool;
    private Log log;
      
    /**
     * 使用单例保持全局只有一个连接池
     */
    synchronized static SJL22Client getInstace(Configuration cfg, Logger logger) {
        // Because creation happens once under the class lock, only the first caller's
        // configuration and logger take effect; later arguments are ignored.
        if (self == null) {
            self = new SJL22Client();
            self.init(cfg, logger);
            //程序关闭时关闭连接池
            Runtime.getRuntime().addShutdownHook(
                    new Thread("shutdown-hsm-thread") {
                        public void run() {
                            self.close();
                        }
                    });
        }
        return self;
    }

    private SJL22Client() {
    }

    private void close() {
        log.info("hsm-close");
        try {
            pool.close();
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void init(Configuration cfg, Logger logger) {
        String host = cfg.get("host", "127.0.0.1");
        int port = cfg.getInt("port", 8000);
        // 每次socket读取的超时时间(毫秒)
        int timeout = cfg.getInt("timeout", 10000);
        // With the defaults, at most 20 sockets are lent out and a borrower waits up to 10 s
        // before borrowObject throws. Each borrow is validated, and an evictor runs every minute
        // to drop sockets idle for 40 minutes.
        pool = new GenericObjectPool<Socket>(new HSMPoolableSocketFactory(
                host, port, timeout));
        // 设置连接池各项参数
        // 连接池中保留的最小空闲连接数。
        pool.setMinIdle(cfg.getInt("minIdle", 1));
        // 连接池中保留的最大空闲连接数。
        pool.setMaxIdle(cfg.getInt("maxIdle", 5));
        // 连接池中最大的活动连接数
        pool.setMaxActive(cfg.getInt("maxActive", 20));
        // 如果当前没有可以用的连接并且连接池中的连接数已经达到了最大的活动连接数时，将要等待的最大时间
        // 不能设置为-1，否则没有可用连接时会一直阻塞
        pool.setMaxWait(cfg.getLong("maxWait", 10 * 1000));
        // 驱逐检测时是否检测空闲连接的可用性
        pool.setTestWhileIdle(cfg.getBoolean("testWhileIdle", true));
        // 借出连接时是否检测连接的可用性
        pool.setTestOnBorrow(cfg.getBoolean("testOnBorrow", true));
        // 驱逐检测时间间隔
        pool.setTimeBetweenEvictionRunsMillis(cfg.getLong("timeBetweenEvictionRunsMillis", 1 * 60 * 1000));
        // 连接空闲多久后被驱逐
        pool.setMinEvictableIdleTimeMillis(cfg.getLong("minEvictableIdleTimeMillis", 1000 * 60 * 40));
        log = new Log(logger, "SJL22");
    }

    public String sendCmd(String command) {
        // All whitespace is stripped, including any inside the payload, so "0A 1234" is sent as
        // "0A1234".
        command = command.replaceAll("\\s+", "");
        String ret = null;
        Socket s = null;
        //接发数据，解析响应
        try {
            // 从连接池获取socket
            s = pool.borrowObject();
            send(s, command);
            ret = recive(s);
            // 将socket返回连接池
            pool.returnObject(s);
            // Clearing the reference means the catch block only invalidates a socket that is still
            // borrowed, never one already returned.
            s = null;
        } catch (Exception e) {
            log.error(e);
            // 出错的socket不再放回连接池
            if (s != null) {
                try {
                    pool.invalidateObject(s);
                } catch (Exception ignored) {
                }
            }
        }
        // Null means the exchange failed, or the HSM closed the stream before a length header
        // arrived.
        return ret;
    }

    private void send(Socket s, String cmd) throws IOException {
        log.info("send", cmd);
        byte[] headLength = new byte[2];
        // The header carries the character count, which equals the byte count only when every
        // character encodes to one byte; for example, 300 characters give header bytes 0x01 0x2C,
        // and the most it can express is 65535.
        int len = cmd.length();
        headLength[0] = (byte) (len >> 8);
        headLength[1] = (byte) len;
        byte[] total = ISOUtil.concat(headLength, cmd.getBytes());

        // The header and body go out as one flushed write, so nothing is left buffered in this
        // short-lived wrapper.
        BufferedOutputStream os = new BufferedOutputStream(s.getOutputStream(),
                BUF_SIZE);
        os.write(total);
        os.flush();

    }
    
    private String recive(Socket s) throws IOException {
        BufferedInputStream is = new BufferedInputStream(s.getInputStream(),
                BUF_SIZE);
        byte[] headLength = new byte[2];
        // readNBytes blocks until two bytes arrive or the stream ends; a read timeout instead
        // throws SocketTimeoutException, which makes sendCmd invalidate the socket.
        if (is.readNBytes(headLength, 0, 2) < 2) {
            return null;
        }
        // Masking treats both bytes as unsigned; for example, 0x01 and 0x2C give (1 << 8) | 44 =
        // 300 body bytes.
        int len = ((headLength[0] & 0xFF) << 8) | (headLength[1] & 0xFF);
        //读取字节数据
        byte[] content = new byte[len];
        // The body may arrive in several segments, so reading goes on until all len bytes are in.
        new DataInputStream(is).readFully(content);
        // The body is decoded with the platform default charset.
        String ret = new String(content);
        log.info("recive", ret);
        return ret;
    }

    /**
     * socket连接池工厂  for commons-pool 
     */
    class HSMPoolableSocketFactory implements PoolableObjectFactory<Socket> {

        private String host;
        private int port;
        private int timeout;

        HSMPoolableSocketFactory(String host, int port, int timeout) {
            this.host = host;
            this.port = port;
            this.timeout = timeout;
        }

        @Override
        public Socket makeObject() throws Exception {
            // The configured timeout bounds every later blocking read on this socket, including
            // the header and body reads in recive.
            Socket s = new Socket(host, port);
            // 禁用Nagle算法，立即发送数据
            s.setTcpNoDelay(true);
            // 设置保持连接，TCP会主动探测空闲连接的有效性
            s.setKeepAlive(true);
            // 接受等待超时
            s.setSoTimeout(timeout);
            StringBuilder logBuild = new StringBuilder();
            // The counts show the pool's state at the moment this socket is created.
            logBuild.append("now: active:").append(pool.getNumActive());
            logBuild.append("  idle:").append(pool.getNumIdle());
            logBuild.append("   new hsm socket created ");
            log.info(logBuild.toString());
            return s;
        }

        @Override
        public void destroyObject(Socket obj) throws Exception {
            if (obj != null && obj.isConnected()) {
                obj.close();
            }
            obj = null;
        }

        @Override
        public boolean validateObject(Socket obj) {
            // HSM连接有效性检查: an idle connection has nothing to read; end of stream means the HSM
            // closed it.
            if (obj == null || obj.isClosed()) {
                return false;
            }
            try {
                // A 1 ms timeout turns the read into a quick probe: a timeout means the socket is
                // open with nothing pending, while data or end of stream (-1) marks it unusable.
                obj.setSoTimeout(1);
                try {
                    obj.getInputStream().read();
                    return false;
                } catch (SocketTimeoutException e) {
                    // The normal read timeout is restored before the socket is handed back for a
                    // real exchange.
                    obj.setSoTimeout(timeout);
                    return true;
                }
            } catch (IOException e) {
                return false;
            }
        }

        // 激活连接
        @Override
        public void activateObject(Socket obj) throws Exception {

        }

        // 钝化连接
        @Override
        public void passivateObject(Socket obj) throws Exception {

        }
    }

}
