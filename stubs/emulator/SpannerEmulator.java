// A stand-in for the Cloud Spanner emulator: it serves the Spanner gRPC API on a localhost port and
// hands the SQL to an in-memory H2 database, one per Spanner database. It serves only what this
// program's jobs call, and keeps no transactions: every statement and commit applies at once.
package emulator;

import com.google.longrunning.Operation;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.ListValue;
import com.google.protobuf.Message;
import com.google.protobuf.NullValue;
import com.google.protobuf.Timestamp;
import com.google.protobuf.Value;
import com.google.spanner.admin.database.v1.CreateDatabaseRequest;
import com.google.spanner.admin.database.v1.Database;
import com.google.spanner.admin.database.v1.DatabaseAdminGrpc;
import com.google.spanner.admin.database.v1.UpdateDatabaseDdlRequest;
import com.google.spanner.admin.instance.v1.CreateInstanceRequest;
import com.google.spanner.admin.instance.v1.InstanceAdminGrpc;
import com.google.spanner.v1.*;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannerEmulator {
    private final Server server;
    private final Set<String> created = ConcurrentHashMap.newKeySet();
    private final Map<String, Connection> databases = new ConcurrentHashMap<>();

    public SpannerEmulator(int port) {
        server = ServerBuilder.forPort(port).addService(new Instances()).addService(new Databases()).addService(new Data()).build();
    }

    public static void main(String[] args) throws Exception {
        SpannerEmulator emulator = new SpannerEmulator(Integer.parseInt(args[0])).start();
        System.out.println("Spanner stand-in running on port " + emulator.port());
        emulator.server.awaitTermination();
    }

    public SpannerEmulator start() throws java.io.IOException {
        server.start();
        return this;
    }

    public int port() {
        return server.getPort();
    }

    public void stop() throws SQLException {
        server.shutdownNow();
        for (Connection c : databases.values()) c.close();
    }

    interface Call<T> {
        T get() throws Exception;
    }

    static <T> void reply(StreamObserver<T> observer, Call<T> call) {
        T value;
        try {
            value = call.get();
        } catch (Exception e) {
            // Every failure answers INVALID_ARGUMENT in this stub, whereas Cloud Spanner gives a
            // code by cause, such as NOT_FOUND for a missing table.
            observer.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
            return;
        }
        observer.onNext(value);
        observer.onCompleted();
    }

    /** A long-running operation that is done at once. */
    void operation(StreamObserver<Operation> observer, String name, Call<Message> call) {
        reply(observer, () -> Operation.newBuilder().setName(name).setDone(true).setResponse(Any.pack(call.get())).build());
    }

    void create(StreamObserver<Operation> observer, String name, Message response) {
        if (created.add(name)) operation(observer, name, () -> response);
        else observer.onError(Status.ALREADY_EXISTS.withDescription(name).asRuntimeException());
    }

    class Instances extends InstanceAdminGrpc.InstanceAdminImplBase {
        @Override
        public void createInstance(CreateInstanceRequest request, StreamObserver<Operation> observer) {
            String name = request.getParent() + "/instances/" + request.getInstanceId();
            create(observer, name, request.getInstance().toBuilder().setName(name).build());
        }
    }

    class Databases extends DatabaseAdminGrpc.DatabaseAdminImplBase {
        @Override
        public void createDatabase(CreateDatabaseRequest request, StreamObserver<Operation> observer) {
            // The request's extra statements are ignored in this stub; Cloud Spanner applies them
            // while creating the database.
            String name = request.getParent() + "/databases/" + request.getCreateStatement().replaceAll("(?i)CREATE DATABASE|[`\\s]", "");
            create(observer, name, Database.newBuilder().setName(name).setState(Database.State.READY).build());
        }

        @Override
        public void updateDatabaseDdl(UpdateDatabaseDdlRequest request, StreamObserver<Operation> observer) {
            operation(observer, request.getDatabase() + "/operations/" + UUID.randomUUID(), () -> {
                Connection c = database(request.getDatabase());
                synchronized (c) {
                    try (java.sql.Statement statement = c.createStatement()) {
                        for (String ddl : request.getStatementsList()) statement.execute(ddl(ddl));
                    }
                }
                return Empty.getDefaultInstance();
            });
        }
    }

    class Data extends SpannerGrpc.SpannerImplBase {
        @Override
        public void batchCreateSessions(BatchCreateSessionsRequest request, StreamObserver<BatchCreateSessionsResponse> observer) {
            BatchCreateSessionsResponse.Builder response = BatchCreateSessionsResponse.newBuilder();
            for (int i = 0; i < request.getSessionCount(); i++) response.addSession(session(request.getDatabase(), false));
            reply(observer, response::build);
        }

        @Override
        public void createSession(CreateSessionRequest request, StreamObserver<Session> observer) {
            reply(observer, () -> session(request.getDatabase(), request.getSession().getMultiplexed()));
        }

        @Override
        public void beginTransaction(BeginTransactionRequest request, StreamObserver<Transaction> observer) {
            reply(observer, SpannerEmulator::transaction);
        }

        @Override
        public void commit(CommitRequest request, StreamObserver<CommitResponse> observer) {
            reply(observer, () -> {
                Connection c = database(request.getSession());
                synchronized (c) {
                    // Only insert mutations are applied here; Cloud Spanner also applies update,
                    // insert-or-update, replace and delete mutations.
                    for (Mutation mutation : request.getMutationsList()) insert(c, mutation.getInsert());
                }
                return CommitResponse.newBuilder().setCommitTimestamp(now()).build();
            });
        }

        @Override
        public void executeSql(ExecuteSqlRequest request, StreamObserver<ResultSet> observer) {
            reply(observer, () -> execute(request));
        }

        @Override
        public void executeStreamingSql(ExecuteSqlRequest request, StreamObserver<PartialResultSet> observer) {
            reply(observer, () -> {
                ResultSet result = execute(request);
                PartialResultSet.Builder partial = PartialResultSet.newBuilder().setMetadata(result.getMetadata());
                for (ListValue row : result.getRowsList()) partial.addAllValues(row.getValuesList());
                return partial.build();
            });
        }
    }

    static Session session(String database, boolean multiplexed) {
        return Session.newBuilder().setName(database + "/sessions/" + UUID.randomUUID()).setMultiplexed(multiplexed).build();
    }

    static Transaction transaction() {
        return Transaction.newBuilder().setId(ByteString.copyFromUtf8(UUID.randomUUID().toString())).setReadTimestamp(now()).build();
    }

    static Timestamp now() {
        Instant now = Instant.now();
        return Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();
    }

    /** The H2 database of a Spanner database, or of the database of a session. */
    Connection database(String name) throws SQLException {
        String database = name.replaceAll("/sessions/.*", "");
        synchronized (databases) {
            Connection c = databases.get(database);
            // A database is made on first use, even one never created, where Cloud Spanner answers
            // NOT_FOUND.
            if (c == null) {
                c = DriverManager.getConnection("jdbc:h2:mem:" + database.replaceAll("\\W", "_") + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
                try (java.sql.Statement statement = c.createStatement()) {
                    statement.execute("CREATE SCHEMA SPANNER_INFO;"
                            + "CREATE VIEW SPANNER_INFO.DATABASE_OPTIONS AS SELECT 'database_dialect' OPTION_NAME, 'GOOGLE_STANDARD_SQL' OPTION_VALUE;"
                            + "CREATE VIEW SPANNER_INFO.TABLES AS SELECT '' TABLE_CATALOG, '' TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE"
                            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
                }
                databases.put(database, c);
            }
            return c;
        }
    }

    static String sql(String sql) {
        return sql.replace('`', '"')
                .replaceAll("(?i)\\b(PENDING_COMMIT_TIMESTAMP|CURRENT_TIMESTAMP)\\(\\)", "CURRENT_TIMESTAMP")
                .replaceAll("(?i)TIMESTAMP_ADD\\((.+?), INTERVAL (-?\\d+) MINUTE\\)", "DATEADD(MINUTE, $2, $1)")
                .replaceAll("(?i)\\bINFORMATION_SCHEMA\\.", "SPANNER_INFO.");
    }

    static String ddl(String ddl) {
        return sql(ddl).replaceAll("(?i)\\bINT64\\b", "BIGINT")
                .replaceAll("(?i)\\bSTRING\\(\\w+\\)", "VARCHAR")
                .replaceAll("(?i)\\bBOOL\\b", "BOOLEAN")
                .replaceAll("(?i)\\bTIMESTAMP\\b", "TIMESTAMP WITH TIME ZONE")
                .replaceAll("(?i)OPTIONS\\s*\\([^)]*\\)", "")
                .replaceAll("(?i)\\s(ASC|DESC)\\b", "")
                .replaceAll("(?i)\\)\\s*PRIMARY KEY\\s*(\\([^)]*\\))", ", PRIMARY KEY $1)");
    }

    static void insert(Connection c, Mutation.Write write) throws SQLException {
        String sql = "INSERT INTO " + write.getTable() + " (" + String.join(", ", write.getColumnsList()) + ") VALUES ("
                + "?, ".repeat(write.getColumnsCount() - 1) + "?)";
        try (PreparedStatement statement = c.prepareStatement(sql)) {
            for (ListValue row : write.getValuesList()) {
                for (int i = 0; i < row.getValuesCount(); i++) statement.setObject(i + 1, value(row.getValues(i)));
                statement.execute();
            }
        }
    }

    static Object value(Value value) {
        // Only bool and string values are bound; FLOAT64 numbers and arrays bind as null in this
        // stub, where Cloud Spanner keeps them.
        return value.hasBoolValue() ? value.getBoolValue() : value.hasStringValue() ? value.getStringValue() : null;
    }

    ResultSet execute(ExecuteSqlRequest request) throws SQLException {
        Matcher parameters = Pattern.compile("@(\\w+)").matcher(sql(request.getSql()));
        StringBuilder sql = new StringBuilder();
        java.util.List<Value> values = new java.util.ArrayList<>();
        while (parameters.find()) {
            values.add(request.getParams().getFieldsOrThrow(parameters.group(1)));
            parameters.appendReplacement(sql, "?");
        }
        parameters.appendTail(sql);
        Connection c = database(request.getSession());
        synchronized (c) {
            try (PreparedStatement statement = c.prepareStatement(sql.toString())) {
                for (int i = 0; i < values.size(); i++) statement.setObject(i + 1, value(values.get(i)));
                ResultSet.Builder result = ResultSet.newBuilder();
                // Read-only queries need a read timestamp, and a statement that begins a transaction its id.
                result.getMetadataBuilder().setTransaction(transaction());
                if (!statement.execute()) {
                    result.getStatsBuilder().setRowCountExact(statement.getUpdateCount());
                    return result.build();
                }
                java.sql.ResultSet rows = statement.getResultSet();
                ResultSetMetaData columns = rows.getMetaData();
                TypeCode[] codes = new TypeCode[columns.getColumnCount()];
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = code(columns.getColumnType(i + 1));
                    result.getMetadataBuilder().getRowTypeBuilder().addFieldsBuilder().setName(columns.getColumnLabel(i + 1)).getTypeBuilder().setCode(codes[i]);
                }
                while (rows.next()) {
                    ListValue.Builder row = result.addRowsBuilder();
                    for (int i = 0; i < codes.length; i++) row.addValues(encode(rows, i + 1, codes[i]));
                }
                return result.build();
            }
        }
    }

    static TypeCode code(int sqlType) {
        return switch (sqlType) {
            case Types.BIGINT, Types.INTEGER -> TypeCode.INT64;
            case Types.BOOLEAN -> TypeCode.BOOL;
            case Types.TIMESTAMP_WITH_TIMEZONE -> TypeCode.TIMESTAMP;
            // Column types other than these, such as DOUBLE or DATE, are reported as STRING here,
            // unlike Cloud Spanner, which reports FLOAT64 or DATE.
            default -> TypeCode.STRING;
        };
    }

    /** INT64 goes as a string, TIMESTAMP as RFC 3339 in UTC. */
    static Value encode(java.sql.ResultSet rows, int column, TypeCode code) throws SQLException {
        Value.Builder encoded = Value.newBuilder();
        if (rows.getObject(column) == null) return encoded.setNullValue(NullValue.NULL_VALUE).build();
        return switch (code) {
            case BOOL -> encoded.setBoolValue(rows.getBoolean(column)).build();
            case TIMESTAMP -> encoded.setStringValue(rows.getObject(column, OffsetDateTime.class).toInstant().toString()).build();
            default -> encoded.setStringValue(rows.getString(column)).build();
        };
    }
}
