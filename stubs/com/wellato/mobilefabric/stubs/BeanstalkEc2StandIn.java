/*
 * Stand-in, not part of the library: a plain local replacement for Elastic Beanstalk, EC2 and the
 * EC2 instance metadata service. It answers only the calls that the library makes, from the data
 * in local-aws.properties: DescribeEnvironmentResources, RequestEnvironmentInfo (tail),
 * DescribeInstances, and the metadata token and instance-id.
 */
package com.wellato.mobilefabric.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeanstalkEc2StandIn {

    private static final Logger LOGGER = LogManager.getLogger(BeanstalkEc2StandIn.class);

    /** Lines kept from the end of each published log in a tail snapshot. */
    private static final int TAIL_LINES = 20;

    private final Properties data;
    private final Path s3Dir;

    public BeanstalkEc2StandIn(Properties data, Path s3Dir) {
        this.data = data;
        this.s3Dir = s3Dir;
    }

    public void start(SSLContext ssl, int queryPort, int metadataPort) throws IOException {
        HttpsServer query = HttpsServer.create(new InetSocketAddress("127.0.0.1", queryPort), 0);
        query.setHttpsConfigurator(new HttpsConfigurator(ssl));
        query.createContext("/", this::handleQuery);
        query.start();
        HttpServer metadata = HttpServer.create(new InetSocketAddress("127.0.0.1", metadataPort), 0);
        metadata.createContext("/latest/", this::handleMetadata);
        metadata.start();
    }

    private void handleQuery(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : StringUtils.split(body, '&')) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String action = params.get("Action");
        String env = params.get("EnvironmentId");
        String[] instances = StringUtils.split(data.getProperty("env." + env + ".instances"), ',');
        LOGGER.debug("{} {}", action, params);
        if ("DescribeInstances".equals(action)) {
            describeInstances(exchange, params);
        } else if (instances == null) {
            queryError(exchange, "InvalidParameterValue", "No Environment found for EnvironmentId = '" + env + "'.");
        } else if ("DescribeEnvironmentResources".equals(action)) {
            StringBuilder xml = new StringBuilder("<DescribeEnvironmentResourcesResponse><DescribeEnvironmentResourcesResult>"
                    + "<EnvironmentResources><EnvironmentId>" + xml(env) + "</EnvironmentId><Instances>");
            for (String instance : instances) {
                xml.append("<member><Id>").append(xml(instance.trim())).append("</Id></member>");
            }
            xml.append("</Instances><LoadBalancers>");
            String[] balancers = StringUtils.split(data.getProperty("env." + env + ".loadBalancers", ""), ',');
            for (String balancer : balancers) {
                xml.append("<member><Name>").append(xml(balancer.trim())).append("</Name></member>");
            }
            reply(exchange, 200, xml.append("</LoadBalancers></EnvironmentResources>")
                    .append("</DescribeEnvironmentResourcesResult></DescribeEnvironmentResourcesResponse>").toString());
        } else if ("RequestEnvironmentInfo".equals(action) && "tail".equals(params.get("InfoType"))) {
            for (String instance : instances) {
                writeTail(env, instance.trim());
            }
            reply(exchange, 200, "<RequestEnvironmentInfoResponse><ResponseMetadata><RequestId>" + UUID.randomUUID()
                    + "</RequestId></ResponseMetadata></RequestEnvironmentInfoResponse>");
        } else {
            // RequestEnvironmentInfo with InfoType bundle, which Beanstalk accepts, ends up here
            // as InvalidAction.
            queryError(exchange, "InvalidAction", action + " is not served here");
        }
    }

    /**
     * Unlike EC2, each item carries only instanceId and ipAddress. The request is answered before
     * any environment check, from the instance.<id>.publicIp properties alone.
     */
    private void describeInstances(HttpExchange exchange, Map<String, String> params) throws IOException {
        StringBuilder xml = new StringBuilder("<DescribeInstancesResponse><reservationSet>");
        for (int i = 1; params.containsKey("InstanceId." + i); i++) {
            String id = params.get("InstanceId." + i);
            String ip = data.getProperty("instance." + id + ".publicIp");
            if (ip == null) {
                reply(exchange, 400, "<Response><Errors><Error><Code>InvalidInstanceID.NotFound</Code><Message>"
                        + "The instance ID '" + xml(id) + "' does not exist</Message></Error></Errors></Response>");
                return;
            }
            xml.append("<item><reservationId>r-").append(xml(id)).append("</reservationId><instancesSet><item>")
                    .append("<instanceId>").append(xml(id)).append("</instanceId><ipAddress>").append(xml(ip))
                    .append("</ipAddress></item></instancesSet></item>");
        }
        reply(exchange, 200, xml.append("</reservationSet></DescribeInstancesResponse>").toString());
    }

    /**
     * Writes the last lines of each log that the instance has published, as Beanstalk writes a tail
     * snapshot into the environment's bucket.
     */
    private void writeTail(String env, String instance) throws IOException {
        // The snapshot is written at once, during the request, from logs already published.
        // Beanstalk instead compiles tail logs on the instances asynchronously.
        Path logs = s3Dir.resolve("elasticbeanstalk-" + System.getProperty("aws.region", "local") + "-"
                + data.getProperty("account.id")).resolve("resources/environments/logs");
        Path publish = logs.resolve("publish").resolve(env).resolve(instance);
        StringBuilder tail = new StringBuilder();
        if (Files.isDirectory(publish)) {
            try (Stream<Path> files = Files.list(publish)) {
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                    tail.append("----- ").append(file.getFileName()).append(" -----\n");
                    lines.subList(Math.max(0, lines.size() - TAIL_LINES), lines.size())
                            .forEach(line -> tail.append(line).append('\n'));
                }
            }
        }
        Path tailDir = Files.createDirectories(logs.resolve("tail").resolve(env).resolve(instance));
        Files.writeString(tailDir.resolve("tail-" + System.currentTimeMillis() + ".log"), tail);
    }

    private void handleMetadata(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Issues a token for any PUT to the token path without the TTL header that the EC2
        // metadata service requires. The instance-id path is then served without checking a token.
        if ("PUT".equals(exchange.getRequestMethod()) && path.equals("/latest/api/token")) {
            reply(exchange, 200, UUID.randomUUID().toString());
        } else if (path.equals("/latest/meta-data/instance-id")) {
            reply(exchange, 200, data.getProperty("this.instance.id"));
        } else {
            reply(exchange, 404, "Not Found");
        }
    }

    /** Answers with Beanstalk's query-protocol error, which the SDK turns into its service exception. */
    private static void queryError(HttpExchange exchange, String code, String message) throws IOException {
        reply(exchange, 400, "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
                + xml(message) + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String xml(String value) {
        return Objects.toString(value, "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
