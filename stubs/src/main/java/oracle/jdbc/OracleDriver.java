// Stand-in for the database server and its thin JDBC driver: jdbc:oracle:thin:@NAME opens the H2
// database NAME in Oracle mode, with the data dictionary views and SYS_CONTEXT that Liquibase's
// Oracle support reads (dictionary.sql), and hands back the connection wrapped so that it reports
// the product name "Oracle". The setting standin.db.url is the H2 URL prefix the name is put
// after (default jdbc:h2:./db/, i.e. files under ./db; jdbc:h2:mem: keeps them in memory).
package oracle.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver {
    public static final String PREFIX = "jdbc:oracle:thin:@";
    private static final String DICTIONARY = readDictionary();
    // H2 does not merge the columns of JOIN ... USING, which Liquibase's column query relies on.
    private static final Pattern USING = Pattern.compile(
        "JOIN (ALL_COL_COMMENTS|ALL_TAB_IDENTITY_COLS) (\\w+) USING \\( ?OWNER, TABLE_NAME, COLUMN_NAME \\)");

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String name = url.substring(PREFIX.length()).replaceAll("[^A-Za-z0-9_]", "_");
        String h2 = System.getProperty("standin.db.url", "jdbc:h2:./db/") + name
            + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
        Connection conn = org.h2.Driver.load().connect(h2, info);
        String user = conn.getMetaData().getUserName().replace("\"", "");
        try (Statement st = conn.createStatement()) {
            // A real server has a schema only once its user has been created, whereas here the
            // login user's schema is made on connect when it is missing.
            st.execute("CREATE SCHEMA IF NOT EXISTS \"" + user + "\"");
            st.execute("SET SCHEMA \"" + user + "\"");
            for (String sql : DICTIONARY.split(";\\s*\n")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
            st.execute("SET SCHEMA_SEARCH_PATH \"" + user + "\", ORADICT");
        } catch (SQLException e) {
            conn.close();
            throw e;
        }
        return wrap(conn, url);
    }

    /** SYS_CONTEXT('USERENV', name) for the names Liquibase asks for. */
    public static String sysContext(Connection conn, String namespace, String name) throws SQLException {
        switch (name.toUpperCase()) {
            case "CURRENT_SCHEMA":
                return conn.getSchema();
            case "SESSION_USER":
            case "CURRENT_USER":
                return conn.getMetaData().getUserName();
            default:
                return null;
        }
    }

    static String rewrite(String sql) {
        Matcher m = USING.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String col = m.group(1).equals("ALL_COL_COMMENTS") ? "COMMENTS" : "GENERATION_TYPE";
            String a = m.group(2);
            m.appendReplacement(sb, "JOIN (SELECT OWNER X_OWNER, TABLE_NAME X_TABLE_NAME, COLUMN_NAME X_COLUMN_NAME, "
                + col + " FROM " + m.group(1) + ") " + a + " ON " + a + ".X_OWNER=c.OWNER AND " + a
                + ".X_TABLE_NAME=c.TABLE_NAME AND " + a + ".X_COLUMN_NAME=c.COLUMN_NAME");
        }
        return m.appendTail(sb).toString();
    }

    private static Connection wrap(Connection conn, String url) {
        Object[] self = new Object[1];
        DatabaseMetaData md = proxy(DatabaseMetaData.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getDatabaseProductName": return "Oracle";
                case "getURL": return url;
                case "getConnection": return self[0];
                default: return call(m, conn.getMetaData(), a);
            }
        });
        self[0] = proxy(Connection.class, (p, m, a) -> {
            if (m.getName().equals("getMetaData")) {
                return md;
            }
            // Unlike the real driver, which sends the SQL text to the server as given, every
            // prepare call and every Statement call whose first argument is a string has that text
            // rewritten first.
            if (a != null && a.length > 0 && a[0] instanceof String && m.getName().startsWith("prepare")) {
                a[0] = rewrite((String) a[0]);
            }
            Object r = call(m, conn, a);
            if (m.getName().equals("createStatement")) {
                Statement st = (Statement) r;
                return proxy(Statement.class, (sp, sm, sa) -> {
                    if (sm.getName().equals("getConnection")) {
                        return self[0];
                    }
                    if (sa != null && sa.length > 0 && sa[0] instanceof String) {
                        sa[0] = rewrite((String) sa[0]);
                    }
                    return call(sm, st, sa);
                });
            }
            return r;
        });
        return (Connection) self[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return (T) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, h);
    }

    private static Object call(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String readDictionary() {
        try (InputStream in = OracleDriver.class.getResourceAsStream("dictionary.sql")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * The version is fixed at 1.0 here, while the real driver reports its own release.
     */
    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
