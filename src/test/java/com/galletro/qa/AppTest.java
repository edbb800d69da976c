/*
 * Exercises the command-line client end to end against a one-node Kafka cluster that is started
 * once and shared by every test through static fields. A byte-array producer seeds topics, then
 * each test launches the program as a separate java process with this JVM's classpath, captures
 * its stdout (stderr is discarded) and checks the exit code and text. Consume runs read from the
 * earliest offset and stop after 60 seconds unless the caller passes its own -o. Each test uses
 * its own topic names, so tests can share the cluster whatever order they run in.
 */
package com.galletro.qa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the program as a user does, in its own java process, against a one-node Kafka cluster
 * started in this JVM.
 */
class AppTest {

    /**
     * Created and started in startCluster before any test runs, and closed in stopCluster.
     */
    private static KafkaClusterTestKit cluster;
    /**
     * Passed to every child process with -b, and used by the producer and the Admin client.
     */
    private static String bootstrap;
    /**
     * Writes all test records; it is closed before the cluster in stopCluster.
     */
    private static KafkaProducer<byte[], byte[]> producer;

    /**
     * Record equality compares both the exit code and the output, so one assertEquals checks a
     * whole run.
     */
    record Run(int exit, String out) {
        List<String> lines() {
            // "".split("\n") yields one empty element, so empty output is mapped to an empty list;
            // that way a run that prints nothing has zero lines, and "a\nb" has two.
            return out.isEmpty() ? List.of() : List.of(out.split("\n"));
        }
    }

    @BeforeAll
    static void startCluster() throws Exception {
        // A combined node runs broker and controller in one process. A zero rebalance delay lets a
        // group consumer get its partitions at once, and replication factor 1 lets the offsets
        // topic be created with a single broker.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
            .setNumBrokerNodes(1).setNumControllerNodes(1).setCombined(true).build())
            .setConfigProp("group.initial.rebalance.delay.ms", "0")
            .setConfigProp("offsets.topic.replication.factor", "1")
            .build();
        // Storage must be formatted before startup, and the bootstrap address is read only after
        // the broker reports ready.
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        bootstrap = cluster.bootstrapServers();
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        producer = new KafkaProducer<>(props);
    }

    @AfterAll
    static void stopCluster() throws Exception {
        producer.close();
        cluster.close();
    }

    /**
     * Uses the same java binary and classpath as the test JVM. file.encoding=UTF-8 makes the child
     * print UTF-8, which matches how stdout is decoded below.
     */
    private static Run runMain(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        // Only stdout is compared, so usage and error text the tests check must be printed there.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // All of stdout is read before waitFor, so a child that writes more than the pipe buffer
        // holds cannot block while the test waits on it.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // strip drops the trailing newline, so a single printed line compares equal to a plain
        // string such as "fmt v1".
        return new Run(process.waitFor(), out.strip());
    }

    private static Run run(String... args) throws Exception {
        return runMain(App.class.getName(), args);
    }

    private static Run consume(String topic, String... args) throws Exception {
        // Earliest makes the consumer see records that were sent before the process started.
        List<String> all = new ArrayList<>(List.of("-consume", "-b", bootstrap, "-t", topic, "-r", "earliest"));
        all.addAll(List.of(args));
        // The first -o given wins, so this bound applies only where the caller set none.
        all.addAll(List.of("-o", "60"));
        return run(all.toArray(String[]::new));
    }

    private static void send(ProducerRecord<byte[], byte[]> record) throws Exception {
        // Blocking on the future makes sure the broker has the record before a consumer process is
        // launched; a failed send throws and fails the test.
        producer.send(record).get();
    }

    private static void send(String topic, String value) throws Exception {
        send(new ProducerRecord<>(topic, value.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void helpExitsZero() throws Exception {
        // Both an explicit -h and an empty argument list must print help and exit 0.
        for (Run help : List.of(run("-h"), run())) {
            assertEquals(0, help.exit());
            assertTrue(help.out().startsWith("Kafka Testing Client version"), help.out());
            assertTrue(help.out().contains("Formatter help"));
        }
    }

    @Test
    void usageErrorsPrintHelpAndExitOne() throws Exception {
        // Each key is the text the output must start with, and every such error must also print
        // the usage text.
        Map<String, String[]> cases = Map.ofEntries(
            Map.entry("Unable to parse command line", new String[] {"-x", "-b", bootstrap}),
            Map.entry("Bootstrap servers option must be supplied", new String[] {"-l"}),
            Map.entry("Bootstrap servers option must have a valid value", new String[] {"-l", "-b", " "}),
            Map.entry("Specify one command", new String[] {"-b", bootstrap}),
            Map.entry("Specify only one command", new String[] {"-l", "-create", "-b", bootstrap}),
            Map.entry("Specify one of [earliest | latest ]", new String[] {"-l", "-b", bootstrap, "-r", "first"}),
            Map.entry("Invalid partition count", new String[] {"-create", "-b", bootstrap, "-t", "a", "-p", "x"}),
            Map.entry("Invalid max consume messages", new String[] {"-consume", "-b", bootstrap, "-t", "a", "-m", "x"}),
            Map.entry("Invalid timeout", new String[] {"-consume", "-b", bootstrap, "-t", "a", "-o", "x"}),
            Map.entry("Invalid message value character set", new String[] {"-consume", "-b", bootstrap, "-t", "a", "-bcp", "nope"}),
            Map.entry("Invalid message key character set", new String[] {"-consume", "-b", bootstrap, "-t", "a", "-kcp", "nope"}));
        for (Map.Entry<String, String[]> c : cases.entrySet()) {
            Run r = run(c.getValue());
            assertEquals(1, r.exit(), c.getKey());
            assertTrue(r.out().startsWith(c.getKey()), r.out());
            assertTrue(r.out().contains("usage: kafka-test"), c.getKey());
        }
        for (String command : List.of("-create", "-delete", "-consume")) {
            Run r = run(command, "-b", bootstrap);
            assertEquals(1, r.exit(), command);
            assertTrue(r.out().startsWith("-topic must be specified."), r.out());
        }
    }

    @Test
    void createListAndDeleteTopics() throws Exception {
        // The names are trimmed and the blank middle entry is skipped, so exactly made1 and made2
        // are created with 2 partitions each, and nothing is printed.
        assertEquals(new Run(0, ""), run("-create", "-b", bootstrap, "-t", " made1, ,made2", "-p", "2"));
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", bootstrap))) {
            assertEquals(2, admin.describeTopics(List.of("made1")).allTopicNames().get().get("made1").partitions().size());
            // Asking for a group's offsets makes the broker create its internal offsets topic.
            admin.listConsumerGroupOffsets("any").partitionsToOffsetAndMetadata().get();
            // This confirms the internal topic exists, so the check that the listing omits it
            // below is meaningful.
            assertTrue(admin.listTopics(new ListTopicsOptions().listInternal(true)).names().get().contains("__consumer_offsets"));
        }
        Run list = run("-l", "-b", bootstrap);
        assertEquals(0, list.exit());
        assertTrue(list.lines().containsAll(List.of("made1", "made2")), list.out());
        assertFalse(list.lines().contains("__consumer_offsets"), list.out());

        Run again = run("-create", "-b", bootstrap, "-t", "made1");
        assertEquals(1, again.exit());
        assertTrue(again.out().startsWith("Create topic failed: "), again.out());

        assertEquals(new Run(0, ""), run("-delete", "-b", bootstrap, "-t", "made1,made2"));
        // The long option form --list is accepted as well.
        assertFalse(run("--list", "-b", bootstrap).lines().contains("made1"));
        Run unknown = run("-delete", "-b", bootstrap, "-t", "made1");
        assertEquals(1, unknown.exit());
        assertTrue(unknown.out().startsWith("Delete topic failed: "), unknown.out());
    }

    @Test
    void consumeFormatsRecordsThroughTemplate() throws Exception {
        ProducerRecord<byte[], byte[]> first = new ProducerRecord<>("fmt", "k1".getBytes(), "v1".getBytes());
        // A header with a null value renders as "h3:" with nothing after the colon.
        first.headers().add("h1", "a".getBytes()).add("h2", "b".getBytes()).add("h3", null);
        send(first);
        send("fmt", "[env:HOME]");

        // With no -f, the default template prints the topic and then the value.
        assertEquals(new Run(0, "fmt v1"), consume("fmt", "-m", "1"));
        // The inner [value] is expanded first, and its result is then base64-encoded.
        Run all = consume("fmt", "-m", "2",
            "-f", "[partition]|[offset]|[topic]|[key]|[value]|[headers]|[base64Encoder:[value]]|[timestamp]");
        assertEquals(0, all.exit());
        assertEquals(2, all.lines().size(), all.out());
        assertTrue(all.lines().get(0).startsWith("0|0|fmt|k1|v1|[h1:a,h2:b,h3:]|djE=|"), all.out());
        // A timestamp of 13 digits is epoch milliseconds.
        assertTrue(all.lines().get(0).matches(".*\\|\\d{13}"), all.out());
        assertTrue(all.lines().get(1).startsWith("0|1|fmt|[key]|[env:HOME]|[]|W2VudjpIT01FXQ==|"), all.out());
    }

    @Test
    void consumeDecodesRawBytes() throws Exception {
        send(new ProducerRecord<>("raw", new byte[] {(byte) 0xff, 0}, new byte[] {(byte) 0xfe, (byte) 0xff, 1}));
        // 0xff,0x00 encodes to /wA= and 0xfe,0xff,0x01 to /v8B, so -base64 encodes the raw key and
        // value bytes instead of decoding them as text.
        assertEquals(new Run(0, "/wA= /v8B"), consume("raw", "-m", "1", "-base64", "-f", "[key] [value]"));

        // These Latin-1 bytes are not valid UTF-8, so the expected text appears only if -kcp and
        // -bcp decode the key and value with ISO-8859-1.
        send(new ProducerRecord<>("latin", "clé".getBytes(StandardCharsets.ISO_8859_1), "café".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(new Run(0, "clé café"),
            consume("latin", "-m", "1", "-bcp", "ISO-8859-1", "-kcp", "ISO-8859-1", "-f", "[key] [value]"));
    }

    @Test
    void consumeEndsAtTimeLimitAndGroupResumes() throws Exception {
        long start = System.nanoTime();
        // The caller's -o 3 comes before the helper's -o 60 and wins, so an empty topic ends
        // cleanly with no output well within the 30-second (30_000_000_000 ns) limit.
        assertEquals(new Run(0, ""), consume("empty", "-o", "3"));
        assertTrue(System.nanoTime() - start < 30_000_000_000L);

        send("grp", "r1");
        assertEquals(new Run(0, "grp r1"), consume("grp", "-g", "resumer", "-m", "1"));
        send("grp", "r2");
        // Because the group's committed offset is used, the second run prints only r2 and not r1
        // again, even though the reset policy is earliest.
        assertEquals(new Run(0, "grp r2"), consume("grp", "-g", "resumer", "-m", "1"));
    }

    @Test
    void systemPropertiesReachTemplate() throws Exception {
        send("props", "v");
        // Both the joined -Dkey=value form and the split -D key=value form set system properties
        // that the template can read.
        assertEquals(new Run(0, "hello world v"),
            consume("props", "-m", "1", "-Dgreeting=hello", "-D", "who=world", "-f", "[sys:greeting] [sys:who] [value]"));
    }

    @Test
    void sampleEncodesNestedTemplate() throws Exception {
        // Runs the other main class in this package, whose output must be exactly this encoded
        // line.
        assertEquals(new Run(0, "bXkgdmFsdWU="), runMain(com.galletro.qa.Test.class.getName()));
    }
}
