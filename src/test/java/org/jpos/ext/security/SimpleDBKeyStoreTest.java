/*
 * Runs SimpleDBKeyStore against in-memory H2 databases, each test with its own database name so no
 * table is shared. Each test builds the table from sql/key_store.sql and registers the data source
 * under the name the descriptor's datasource property gives. It then deploys the store through Q2
 * and reads rows back by JDBC to see what was written.
 */
package org.jpos.ext.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.jpos.ext.Deploy;
import org.jpos.iso.ISOUtil;
import org.jpos.security.SecureDESKey;
import org.jpos.security.SecureKey;
import org.jpos.security.SecureKeyStore;
import org.jpos.util.NameRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimpleDBKeyStoreTest {
    @TempDir
    Path dir;
    private final SecureDESKey zpk = new SecureDESKey((short) 128, "ZPK",
            ISOUtil.hex2byte("0123456789ABCDEF0123456789ABCDEF"), ISOUtil.hex2byte("1A2B3C4D"));

    /** Registers an H2 data source with the program's table, as script/datasource.groovy does. */
    private JdbcDataSource dataSource(String url, String extraSql) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(url);
        try (Connection c = ds.getConnection()) {
            // The file is read relative to the working directory and run together with extraSql in
            // one execute call, so extraSql has to be whole statements.
            c.createStatement().execute(Files.readString(Path.of("sql/key_store.sql")) + extraSql);
        }
        // The key store looks the data source up by this name, which keyStore passes as
        // datasource.
        NameRegistrar.register("datasource:" + url, ds);
        return ds;
    }

    /** The key store deployed through KeyStoreAdaptor, as deploy/ does. */
    private SecureKeyStore keyStore(String url, String properties) throws Exception {
        Deploy.q2(dir, "<ks class='org.jpos.q2.security.KeyStoreAdaptor' logger='Q2' name='test'>"
                + "<property name='impl' value='org.jpos.ext.security.SimpleDBKeyStore'/>"
                + "<property name='datasource' value='datasource:" + url + "'/>" + properties + "</ks>");
        // Read back under ks.test, built from the descriptor's name test.
        return (SecureKeyStore) NameRegistrar.get("ks.test");
    }

    private static List<Long> ids(JdbcDataSource ds) throws Exception {
        List<Long> ids = new ArrayList<>();
        try (Connection c = ds.getConnection();
             ResultSet rs = c.createStatement().executeQuery("select id from key_store")) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        }
        return ids;
    }

    @Test
    void setKeyStoresLoadsAndUpdatesByAlias() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so ids() sees
        // what the store wrote.
        String url = "jdbc:h2:mem:keys;DB_CLOSE_DELAY=-1";
        JdbcDataSource ds = dataSource(url, "");
        SecureKeyStore ks = keyStore(url, "");
        ks.setKey("zpk", zpk);
        SecureDESKey loaded = (SecureDESKey) ks.getKey("zpk");
        assertArrayEquals(zpk.getKeyBytes(), loaded.getKeyBytes());
        assertEquals(128, loaded.getKeyLength());
        assertEquals("ZPK", loaded.getKeyType());
        assertArrayEquals(zpk.getKeyCheckValue(), loaded.getKeyCheckValue());

        SecureDESKey tak = new SecureDESKey((short) 64, "TAK", ISOUtil.hex2byte("FEDCBA9876543210"), null);
        // Setting the same alias again must update the single row in place: still one id, and
        // after reload the type is TAK and there is no check value.
        ks.setKey("zpk", tak);
        assertEquals(1, ids(ds).size());
        loaded = (SecureDESKey) ks.getKey("zpk");
        assertEquals("TAK", loaded.getKeyType());
        assertNull(loaded.getKeyCheckValue());

        assertNull(ks.getKey("unknown"));
        // An unknown alias gives null, and getKeys gives null here.
        assertNull(ks.getKeys());
    }

    @Test
    void insertTakesItsIdFromTheSequence() throws Exception {
        String url = "jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1";
        // Oracle mode with a sequence starting at 500: the first insert must take its id from it,
        // giving 500.
        JdbcDataSource ds = dataSource(url, "create sequence key_seq start with 500;");
        keyStore(url, "<property name='sequence' value='key_seq'/>").setKey("zpk", zpk);
        assertEquals(List.of(500L), ids(ds));
    }

    @Test
    void onlySecureDESKeysAreStored() throws Exception {
        String url = "jdbc:h2:mem:other;DB_CLOSE_DELAY=-1";
        JdbcDataSource ds = dataSource(url, "");
        // A SecureKey that is not a SecureDESKey, with the same bytes, type and length as zpk.
        SecureKey other = new SecureKey() {
            public byte[] getKeyBytes() {
                return zpk.getKeyBytes();
            }

            public short getKeyLength() {
                return 128;
            }

            public String getKeyType() {
                return "ZPK";
            }
        };
        // Storing it must throw, and the table must stay empty.
        assertThrows(SecureKeyStore.SecureKeyStoreException.class, () -> keyStore(url, "").setKey("other", other));
        assertEquals(List.of(), ids(ds));
    }
}
