import org.h2.jdbcx.JdbcDataSource
import org.jpos.util.NameRegistrar

// The H2 database under data/, with the key table created when it is missing.
def ds = new JdbcDataSource()
ds.setURL("jdbc:h2:./data/security")
ds.connection.withCloseable { it.createStatement().execute(new File("sql/key_store.sql").text) }
NameRegistrar.register("datasource:default", ds)
log.info("datasource:default registered", ds.getURL())
