/*
 * Runs the traced paths end to end with no real database or broker. sql executes a reflectively
 * built JasyncStatement over a mocked connection and then fetches rows, inside a transaction.
 * kafka builds a record in a caller transaction and sends it through a mocked KafkaProducer on
 * another thread. gateway routes a mock exchange through NettyRoutingFilter to a loopback HTTP
 * server, and request reads a loopback request through RequestReact. Each helper first registers,
 * with OriginMethod.set under the method's name, what the original method returns, and only then
 * calls the method, so that order must be kept. main prints each job, and the tests call the same
 * helpers.
 */
package valvadex.example;

import static org.springframework.cloud.gateway.support.ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR;
import static org.springframework.cloud.gateway.support.ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR;

import com.github.jasync.r2dbc.mysql.Bindings;
import com.github.jasync.r2dbc.mysql.JasyncClientConnection;
import com.github.jasync.r2dbc.mysql.JasyncStatement;
import com.github.jasync.sql.db.Configuration;
import com.github.jasync.sql.db.Connection;
import com.github.jasync.sql.db.mysql.pool.MySQLConnectionFactory;

import io.asyncer.r2dbc.mysql.ConnectionContext;
import io.asyncer.r2dbc.mysql.MySqlResult;
import io.asyncer.r2dbc.mysql.codec.Codecs;
import io.asyncer.r2dbc.mysql.message.server.RowMessage;
import io.asyncer.r2dbc.mysql.message.server.ServerMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.mockito.Mockito;
import org.springframework.cloud.gateway.filter.NettyRoutingFilter;
import org.springframework.core.Ordered;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.http.reactor.RequestReact;

/**
 * Starts the jobs, doing the agent's and the libraries' part around each weaving class.
 */
public class Example {

    /**
     * The database name put in the statement's configuration; tests hash it to predict the dbc
     * value.
     */
    public static final String DATABASE = "orders";

    public static void main(String[] args) throws Exception {
        System.out.println("== r2dbc");
        sql("SELECT * FROM orders WHERE id = ? AND state = ?", List.of(7, "paid"), 3);
        System.out.println("== kafka");
        System.out.println("get(): " + kafka("orders", "order 7 paid").metadata());
        System.out.println("== gateway");
        gateway(404);
        System.out.println("== request: method, URI, URL, query, parameters, header names, content type, remote address,"
                + " attribute\n" + request("/orders?id=7&sort=asc"));
    }

    /**
     * The statement is executed and drained, and then rows rows are fetched, all before endTx, so
     * both steps land in the returned, ended context.
     */
    public static TraceContext sql(String sql, List<?> params, int rows) throws Exception {
        TraceContext ctx = TxTrace.startTx("r2dbc");
        Flux.from(statement(sql, params).execute()).blockLast();
        fetch(rows);
        TxTrace.endTx(ctx, null);
        return ctx;
    }

    /** Built as the driver builds it; its original execute() publishes no result. */
    public static JasyncStatement statement(String sql, List<?> params) throws Exception {
        // The connection is a Mockito mock; the factory only carries a Configuration naming
        // DATABASE, which is the value getDBC reads back through the supplier.
        Supplier<Connection> clientSupplier = new JasyncClientConnection(Mockito.mock(Connection.class),
                new MySQLConnectionFactory(new Configuration("user", "localhost", 3306, null, DATABASE)));
        JasyncStatement statement = new JasyncStatement(clientSupplier, sql);
        Bindings bindings = new Bindings();
        // Bindings are keyed by position from 0, so the joined parameters keep the order of the
        // list.
        for (int i = 0; i < params.size(); i++) {
            bindings.current().put(i, params.get(i));
        }
        setField(statement, "clientSupplier", clientSupplier);
        setField(statement, "sql", sql);
        setField(statement, "bindings", bindings);
        // By default the original execute returns an empty Mono; a test may call OriginMethod.set
        // again afterwards to replace it.
        OriginMethod.set("execute", Mono::empty);
        return statement;
    }

    /** The driver's result over `rows` rows and one other message, mapped and collected. */
    public static void fetch(int rows) throws Exception {
        // One mocked RowMessage is repeated rows times, and one anonymous message that is not a
        // row is added after them; for rows = 3 that makes four messages.
        List<ServerMessage> messages = new ArrayList<>(Collections.nCopies(rows, Mockito.mock(RowMessage.class)));
        messages.add(new ServerMessage() {
        });
        // toResult is not public, so it is called through reflection with null codecs, context and
        // string.
        Method toResult = MySqlResult.class.getDeclaredMethod("toResult", boolean.class, Codecs.class,
                ConnectionContext.class, String.class, Flux.class);
        toResult.setAccessible(true);
        MySqlResult result = (MySqlResult) toResult.invoke(null, false, null, null, null, Flux.fromIterable(messages));
        Field segments = MySqlResult.class.getDeclaredField("segments");
        segments.setAccessible(true);
        // The result's own segments flux becomes what the original map returns.
        Flux<?> original = (Flux<?>) segments.get(result);
        OriginMethod.set("map", () -> original);
        // collectList().block() subscribes and consumes the whole mapped flux before fetch
        // returns.
        result.map((row, metadata) -> row).collectList().block();
    }

    /**
     * recorded holds the transactions ended during kafka, in order: the send's own first, then the
     * caller, which is ended after get().
     */
    public record KafkaSend(ProducerRecord<String, String> record, RecordMetadata metadata, List<TraceContext> recorded) {
    }

    public static KafkaSend kafka(String topic, String value) throws Exception {
        // The list size before the call; the subList from this index picks out only the
        // transactions ended from here on.
        int before = TxTrace.ended.size();
        TraceContext caller = TxTrace.startTx("kafka caller");
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, null, null, null, value, null);
        // The original send returns a future that is already complete, over partition 0 of the
        // topic, with every numeric field 0.
        RecordMetadata metadata = send(record, () -> CompletableFuture.completedFuture(
                new RecordMetadata(new TopicPartition(topic, 0), 0, 0, 0, 0, 0))).get();
        TxTrace.endTx(caller, null);
        // Copied, because ended is shared and keeps growing as later calls end more transactions.
        return new KafkaSend(record, metadata, List.copyOf(TxTrace.ended.subList(before, TxTrace.ended.size())));
    }

    /** Sends on another thread, as reactor-kafka's scheduler does. */
    @SuppressWarnings("unchecked")
    public static Future<RecordMetadata> send(ProducerRecord<String, String> record,
                                              Supplier<Future<RecordMetadata>> original) throws Exception {
        OriginMethod.set("send", original);
        // CALLS_REAL_METHODS makes send run the class's own code rather than a Mockito default
        // answer.
        KafkaProducer<String, String> producer = Mockito.mock(KafkaProducer.class, Mockito.CALLS_REAL_METHODS);
        // supplyAsync runs send away from the caller's thread, and get() rethrows a failure of
        // send wrapped in ExecutionException.
        return CompletableFuture.supplyAsync(() -> producer.send(record, null)).get();
    }

    public static TraceContext gateway(int status) {
        // The backend answers every request with the given status and an empty body; port 0 lets
        // the system pick a free port.
        DisposableServer backend = HttpServer.create().host("127.0.0.1").port(0)
                .handle((req, res) -> res.status(status).send()).bindNow();
        try {
            TraceContext ctx = TxTrace.startTx("gateway");
            URI url = URI.create("http://127.0.0.1:" + backend.port() + "/backend/orders");
            MockServerWebExchange exchange = exchange(Long.toString(ctx.txid), url);
            // The original route makes a real HTTP call to the backend and stores the client
            // response in the exchange under CLIENT_RESPONSE_ATTR.
            route(exchange, () -> Mono.fromRunnable(() -> exchange.getAttributes().put(CLIENT_RESPONSE_ATTR,
                    HttpClient.create().get().uri(url).response().block())));
            TxTrace.endTx(ctx, null);
            return ctx;
        } finally {
            // The backend is disposed even if routing throws, so no call leaves a server bound.
            backend.disposeNow();
        }
    }

    /** A routed request carrying `txid` in its header, to `url`. */
    public static MockServerWebExchange exchange(String txid, URI url) {
        // The request path is /orders, while the target URL goes in GATEWAY_REQUEST_URL_ATTR; a
        // test removes that attribute to route with no URL.
        MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("/orders");
        // A null txid leaves the header off, which covers the case of an exchange with no
        // transaction.
        if (txid != null) {
            request.header("wtp-tx-exchange", txid);
        }
        MockServerWebExchange exchange = MockServerWebExchange.from(request);
        exchange.getAttributes().put(GATEWAY_REQUEST_URL_ATTR, url);
        return exchange;
    }

    public static void route(ServerWebExchange exchange, Supplier<Mono<Void>> original) {
        OriginMethod.set("filter", original);
        // An anonymous subclass that overrides only getOrder, so the filter can be built here. The
        // chain passed in completes empty, and block() waits for the route and rethrows its error.
        new NettyRoutingFilter() {
            @Override
            public int getOrder() {
                return Ordered.LOWEST_PRECEDENCE;
            }
        }.filter(exchange, routed -> Mono.empty()).block();
    }

    public static String request(String pathAndQuery) {
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
            Request request = new RequestReact(req);
            request.setAttribute("route", "orders");
            // Each parameter is appended as " name=value" in the order the names are enumerated,
            // and the leading space is trimmed below.
            String params = "";
            for (Object name : Collections.list(request.getParameterNames())) {
                params += " " + name + "=" + request.getParameter((String) name);
            }
            // Nine lines, in the order that main's heading lists; RequestReactTest reads them by
            // position.
            return res.sendString(Mono.just(String.join("\n", request.getMethod(), request.getRequestURI(),
                    request.getRequestURL(), request.getQueryString(), params.trim(),
                    Collections.list(request.getHeaderNames()).toString(), request.getContentType(),
                    request.getRemoteAddr(), "route=" + request.getAttribute("route"))));
        }).bindNow();
        try {
            // The client sets Content-Type so that getContentType has a value to report.
            return HttpClient.create().headers(headers -> headers.set("Content-Type", "text/plain")).get()
                    .uri("http://127.0.0.1:" + server.port() + pathAndQuery).responseContent().aggregate().asString()
                    .block();
        } finally {
            server.disposeNow();
        }
    }

    /**
     * The field is looked up on the object's own class only, not on its superclasses.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
