/*
 * Command-line Kafka client that parses options with Commons CLI and checks that bootstrap servers
 * and exactly one of create, delete, consume or list are given. It then hands the parsed
 * CommandLine to one handler. The create, delete and list handlers each open a short-lived
 * AdminClient. The consume handler subscribes a KafkaConsumer and prints each record through a
 * bracket-delimited StringSubstitutor template until a time limit or message count is reached. Bad
 * options are reported by printing a message and exiting the JVM with status 1, and the admin
 * handlers report failures the same way. Interrupts go through one shared helper that restores the
 * thread's interrupt flag before exiting.
 */
package com.galletro.qa;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookup;
import org.apache.commons.text.lookup.StringLookupFactory;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App {

    /**
     * Long option names. Create, consume and delete have only these long forms, several others
     * also get a one-letter form in the builders below, and -bcp, -kcp, -base64 and -D have a
     * single name only.
     */
    private static final String OPT_BOOTSTRAP_SERVERS = "bootstrapservers";
    private static final String OPT_CREATE = "create";
    private static final String OPT_DELETE = "delete";
    private static final String OPT_CONSUME = "consume";
    private static final String OPT_CONSUME_MAX_MESSAGES = "maxmessages";
    private static final String OPT_CONSUME_TIMEOUT = "timeout";
    private static final String OPT_TOPIC = "topic";
    private static final String OPT_PARTITIONS = "partitions";
    private static final String OPT_GROUP_ID = "groupid";
    private static final String OPT_HELP = "help";
    private static final String OPT_FORMAT = "format";
    private static final String OPT_BASE64 = "base64";
    private static final String OPT_READOFFSET = "offset";
    private static final String OPT_LIST_TOPICS = "list";

    /**
     * Used when -timeout is absent; the run stops once this much wall-clock time has passed since
     * the end time is computed in doConsume.
     */
    private static final Duration DEFAULT_CONSUME_DURATION = Duration.of(2, ChronoUnit.MINUTES);
    /**
     * Prints the topic, a space and the value, so a record with value "hello" on topic "orders"
     * prints "orders hello".
     */
    private static final String DEFAULT_FORMAT = "[topic] [value]";

    private static final Logger logger = LoggerFactory.getLogger(App.class);

    /**
     * Which handler main dispatches to; NONE is the value held before any command option has been
     * seen.
     */
    enum Command {
        NONE,
        CREATE,
        DELETE,
        CONSUME,
        LIST,
        HELP
    }

    /**
     * Parses and validates args, then runs one command. Help, or an empty command line, exits with
     * status 0, and every validation failure exits with status 1 before any broker is contacted.
     */
    public static void main(String[] args) {

        // List.of throws on null elements, but the JVM never passes nulls in args, so this is only
        // for the log.
        logger.debug("Command line: {}", List.of(args));

        String bootstrapServers;

        Options opts = new Options();

        opts.addOption(Option.builder()
            .longOpt(OPT_CREATE)
            .desc("Command to create a topic. Must also supply --" + OPT_TOPIC + ".")
            .build());

        opts.addOption(Option.builder()
            .longOpt(OPT_CONSUME)
            .desc("Command to consume messages from a topic. Must also supply --" + OPT_TOPIC + ".")
            .build());

        opts.addOption(Option.builder()
            .longOpt(OPT_DELETE)
            .desc("Command to delete a topic. Must also supply --" + OPT_TOPIC + ".")
            .build());

        // Unlike create, consume and delete, listing also accepts the short form -l.
        opts.addOption(Option.builder("l")
            .longOpt(OPT_LIST_TOPICS)
            .desc("List all topics on the cluster")
            .build());

        // The single argument is passed unchanged as bootstrap.servers to the admin and consumer
        // clients, so a comma-separated list works as is.
        opts.addOption(Option.builder("b")
            .longOpt(OPT_BOOTSTRAP_SERVERS)
            .numberOfArgs(1)
            .argName("host:port")
            .desc("Initial server to connect. Always required. Specify bootstrap servers in form of \"host:port[,host:port]\".")
            .build());

        opts.addOption(Option.builder("t")
            .longOpt(OPT_TOPIC)
            .numberOfArgs(1)
            .argName("topic")
            .desc("Topic to operate on. Required when creating, deleting, or consuming on a topic.")
            .build());

        opts.addOption(Option.builder("o")
            .longOpt(OPT_CONSUME_TIMEOUT)
            .numberOfArgs(1)
            .argName("seconds")
            .desc("When listening for messages on a topic, specify the max number of seconds to consume messages. " +
                "After this the program will exit. " +
                "If not specified, will default to 2 minutes.")
            .build());

        // Parsed in doConsume with Integer.parseInt; without it the limit is Integer.MAX_VALUE.
        opts.addOption(Option.builder("m")
            .longOpt(OPT_CONSUME_MAX_MESSAGES)
            .numberOfArgs(1)
            .argName("messages")
            .desc("When listening for messages on a topic, when this many messages are received, the program will exit. No default if not specified")
            .build());

        opts.addOption(Option.builder("p")
            .longOpt(OPT_PARTITIONS)
            .numberOfArgs(1)
            .argName("partitions")
            .desc("When creating a topic, specify the number of partitions to create.")
            .build());

        // Read only by doConsume; a blank value is treated the same as an absent one.
        opts.addOption(Option.builder("g")
            .longOpt(OPT_GROUP_ID)
            .numberOfArgs(1)
            .argName("group")
            .desc("When listening for messages on a topic, specify the group id to use. If not specified a random value will be assigned.")
            .build());

        opts.addOption(Option.builder("h")
            .longOpt(OPT_HELP)
            .desc("Prints out the help")
            .build());

        // Two values split on '=', so -Dname=value yields the pair that getOptionProperties("D")
        // collects into system properties after parsing.
        opts.addOption(Option.builder("D")
            .argName("property=value")
            .numberOfArgs(2)
            .valueSeparator('=')
            .desc("Provided java system property")
            .build());

        // The template is used verbatim by doConsume; placeholders it cannot resolve are left in
        // the output as written.
        opts.addOption(Option.builder("f")
            .longOpt(OPT_FORMAT)
            .numberOfArgs(1)
            .argName("template")
            .desc("Specify the template used to format the output lines")
            .build());

        // Checked in main against the exact lowercase words, so "Earliest" is rejected; the value
        // becomes the consumer's auto.offset.reset.
        opts.addOption(Option.builder("r")
            .longOpt(OPT_READOFFSET)
            .numberOfArgs(1)
            .argName("position")
            .desc("Read from \"earliest\" or from \"latest\" (default) offset of the stream")
            .build());

        // The charset name is not checked at parse time; only doConsume resolves it, with
        // Charset.forName.
        opts.addOption(Option.builder("bcp")
            .numberOfArgs(1)
            .argName("body codepage")
            .desc("Specify the character used to decode message values. Default is UTF-8.")
            .build());

        opts.addOption(Option.builder("kcp")
            .numberOfArgs(1)
            .argName("key codepage")
            .desc("Specify the character used to decode message keys. Default is UTF-8.")
            .build());

        // A flag with no argument; when present the consumer swaps both string deserializers for
        // Base64Deserializer.
        opts.addOption(Option.builder(OPT_BASE64)
            .numberOfArgs(0)
            .desc("Convert message data to base64 encoded strings.")
            .build());

        CommandLineParser parser = new DefaultParser();

        CommandLine cli = null;

        try {
            // cli stays null only if parse throws, and that path exits, so every later use of cli
            // sees a parsed result.
            cli = parser.parse(opts, args);
        } catch (ParseException e) {
            println(String.format("Unable to parse command line: %s", e.getMessage()));
            printHelp(opts);
            System.exit(1);
        }

        // Each -D name=value becomes a Java system property of this run.
        System.getProperties().putAll(cli.getOptionProperties("D"));

        // An empty command line parses without error, so it is caught here and shown help instead
        // of failing on the missing bootstrap option.
        if (cli.hasOption(OPT_HELP) || args.length == 0) {
            println("Kafka Testing Client version whatever. Source code is @ https://source.example/tools/test-client");
            printHelp(opts);
            System.exit(0);
        }

        // Checked before the command is chosen, so even a lone -list without -b is rejected.
        if(!cli.hasOption(OPT_BOOTSTRAP_SERVERS)) {
            println("Bootstrap servers option must be supplied");
            printHelp(opts);
            System.exit(1);
        }

        // hasOption alone does not rule out a blank argument such as -b " ", hence this second
        // check.
        bootstrapServers = cli.getOptionValue(OPT_BOOTSTRAP_SERVERS);
        if (bootstrapServers == null || bootstrapServers.isBlank()) {
            println("Bootstrap servers option must have a valid value");
            printHelp(opts);
            System.exit(1);
        }

        // Each command flag both sets command and bumps the count, and a later flag overwrites an
        // earlier one, so the count is what detects conflicts: -create -list leaves LIST with
        // cmdCount 2, which is rejected below.
        int cmdCount = 0;

        Command command = Command.NONE;

        if(cli.hasOption(OPT_CREATE)) {
            command = Command.CREATE;
            ++cmdCount;
        }
        if(cli.hasOption(OPT_DELETE)) {
            command = Command.DELETE;
            ++cmdCount;
        }
        if(cli.hasOption(OPT_CONSUME)) {
            command = Command.CONSUME;
            ++cmdCount;
        }
        if (cli.hasOption(OPT_LIST_TOPICS)) {
            command = Command.LIST;
            ++cmdCount;
        }
        if (cmdCount == 0) {
            println("Specify one command [" + OPT_CONSUME + " | " + OPT_CREATE + " | " + OPT_DELETE + " ]");
            printHelp(opts);
            System.exit(1);
        }

        if (cmdCount > 1) {
            println("Specify only one command [" + OPT_CONSUME + " | " + OPT_CREATE + " | " + OPT_DELETE + " ]");
            printHelp(opts);
            System.exit(1);
        }

        // The value is validated here, but it is only used by the consume handler.
        if (cli.hasOption(OPT_READOFFSET)){
            String startPosition = cli.getOptionValue(OPT_READOFFSET);
            if(!"earliest".equals(startPosition) && !"latest".equals(startPosition)){
                println("Specify one of [earliest | latest ] for starting read position");
                printHelp(opts);
                System.exit(1);

            }
        }

        logger.debug("Executing command {}", command);

        // Each handler reads the options it needs straight from cli; the default branch only
        // prints help.
        switch(command) {
            case CREATE:
                doCreate(opts, cli);
                break;

            case DELETE:
                doDelete(opts, cli);
                break;

            case CONSUME:
                doConsume(opts, cli);
                break;
            case LIST:
                doList(opts, cli);
                break;
            default:
                printHelp(opts);
        }
    }

    /**
     * Prints the Commons CLI option table at 120 columns, followed by a fixed guide to the
     * placeholders that doConsume fills in.
     */
    private static void printHelp(Options opts) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(120);
        formatter.printHelp("kafka-test [-create | -delete | -consume | --list] -b <host:port> -t <topic> ...", opts);
        println();
        println("Formatter help");
        println();
        println("\tHelp format suports the following place holders");
        println("\t\t[partition]\t\tInserts the partition id of the record");
        println("\t\t[value]  \t\tInserts the value of the record. Assuming the message value is a string.");
        println("\t\t[key]    \t\tInserts the key of the record. Assuming the message key is a string.");
        println("\t\t[topic]    \t\tInserts the topic of the record");
        println("\t\t[timestamp]\t\tInserts the timestamp of the record");
        println("\t\t[offset]\t\tInserts the offset of the record");
        println("\t\t[headers]\t\tInserts the headers of the record, formatted as an list");
        println();
        println("\tFormatter also supports functions that can work recursively against substitution variables.");
        println("\t\t[base64Encoder:<value>]\t\tEncode the value using the base 64 encoder.");
        println("\t\t[base64Decoder:<value>]\t\tDecode the value using the base 64 decoder.");
        println("\t\t[env:<value>]\t\t\tInsert the value of an environment variable.");
        println("\t\t\t\t And several others...");
        println();
        println("\tExamples:");
        println("\t\tBasic formatting:");
        println("\t\t\tjava -jar app.jar -consume -b broker1.example:5001 -t test-stream -f \"[topic] -> [value]\" -m 5");
        println("\t\tEncode the message body using the base64 encoder (body must be a string originally)");
        println("\t\t\tjava -jar app.jar -consume -b broker1.example:5001 -t test-stream -f \"[base64Encoder:[value]]\"");
        println("\t\tEncode the message body using the base64 encoder when the message data is raw bytes (not a string)");
        println("\t\t\tjava -jar app.jar -consume -b broker1.example:5001 -t test-stream -base64 -f \"[value]\"");
        println();
    }

    private static void println(Object line) {
        System.out.println(line);
    }

    private static void println() {
        System.out.println();
    }

    /**
     * Prints the names of the cluster's topics with Kafka's internal topics dropped; the listings
     * future is awaited without a timeout of its own.
     */
    private static void doList(Options opts, CommandLine cli) {
        String bootstrapServers = cli.getOptionValue(OPT_BOOTSTRAP_SERVERS);
        logger.debug("Bootstrap servers: {}", bootstrapServers);

        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);

        // try-with-resources closes the AdminClient on both success and failure, before any catch
        // block runs its exit.
        try (AdminClient admin = AdminClient.create(props)) {
            ListTopicsResult topicsResult = admin.listTopics();

            Collection<TopicListing> topics = topicsResult.listings().get();

            topics.stream()
                .filter(topicListing -> !topicListing.isInternal())
                .forEach(topicListing -> {
                    println(topicListing.name());
                });

        } catch (InterruptedException e) {
            // InterruptedException is caught before the generic Exception so it gets the interrupt
            // handling instead of the failure message.
            handleInterrupted(opts);
        } catch (Exception e) {
            println(String.format("List topic failed: %s", e.getMessage()));
            System.exit(1);
        }
    }

    /**
     * Sets the interrupt flag again, since it was cleared when InterruptedException was thrown,
     * then exits with status 1; callers rely on this never returning.
     */
    private static void handleInterrupted(Options opts) {
        Thread.currentThread().interrupt();
        println("Interrupted");
        printHelp(opts);
        System.exit(1);
    }

    /**
     * Creates every topic named in a comma-separated -topic, all with the same partition count and
     * a replication factor of 1, waiting up to one minute for the whole batch.
     */
    private static void doCreate(Options opts, CommandLine cli) {

        String bootstrapServers = cli.getOptionValue(OPT_BOOTSTRAP_SERVERS);
        logger.debug("Bootstrap servers: {}", bootstrapServers);

        // An AtomicInteger because the stream lambda below needs an effectively final variable
        // while -partitions may still replace the default of 1.
        AtomicInteger numPartitions = new AtomicInteger(1);
        String topic = cli.getOptionValue(OPT_TOPIC);
        logger.debug("Topics to create: {}", topic);

        if (topic == null || topic.isBlank()) {
            println("-" + OPT_TOPIC + " must be specified.");
            printHelp(opts);
            System.exit(1);
        }

        if (cli.hasOption(OPT_PARTITIONS)) {
            try {
                // Non-numeric text such as "two" throws NumberFormatException; zero or negative
                // counts are not checked here.
                numPartitions.set(Integer.valueOf(cli.getOptionValue(OPT_PARTITIONS)));
            } catch (NumberFormatException e) {
                println(String.format("Invalid partition count: %s", e.getMessage()));
                printHelp(opts);
                System.exit(1);
            }
        }

        short replicationFactor = 1;

        // Splits on commas, trims each name and drops empty ones, so " a, b,,c" becomes [a, b, c];
        // input made only of commas yields an empty list.
        List<NewTopic> topics = List.of(topic.split(","))
            .stream()
            .map(String::trim)
            .filter(t -> !t.isBlank())
            .map(t -> new NewTopic(t, numPartitions.get(), replicationFactor))
            .collect(Collectors.toList());

        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);

        try(AdminClient admin = AdminClient.create(props)) {
            CreateTopicsResult result = admin.createTopics(topics);
            // all() fails if any single topic fails, and exceeding the one-minute wait throws
            // TimeoutException, which the generic catch reports.
            result.all().get(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            handleInterrupted(opts);
        } catch (Exception e) {
            println(String.format("Create topic failed: %s", e.getMessage()));
            System.exit(1);
        }
    }

    /**
     * Same flow as doCreate without a partition count: validate the topic, split the names, then
     * wait up to one minute for all deletions.
     */
    private static void doDelete(Options opts, CommandLine cli) {

        String topic = cli.getOptionValue(OPT_TOPIC);

        logger.debug("Topics to delete: {}", topic);

        if (topic == null || topic.isBlank()) {
            println("-" + OPT_TOPIC + " must be specified.");
            printHelp(opts);
            System.exit(1);
        }

        String bootstrapServers = cli.getOptionValue(OPT_BOOTSTRAP_SERVERS);
        logger.debug("Bootstrap servers: {}", bootstrapServers);

        // Same split rule as doCreate: commas separate names, whitespace is trimmed and empty
        // names are dropped.
        List<String> topics = List.of(topic.split(","))
            .stream()
            .map(String::trim)
            .filter(t -> !t.isBlank())
            .collect(Collectors.toList());

        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);

        try(AdminClient admin = AdminClient.create(props)) {
            DeleteTopicsResult result = admin.deleteTopics(topics);
            result.all().get(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            handleInterrupted(opts);
        } catch (Exception e) {
            println(String.format("Delete topic failed: %s", e.getMessage()));
            System.exit(1);
        }
    }

    /**
     * Streams records from one or more topics to stdout until the time limit passes or the message
     * limit is reached, whichever comes first. Every option is validated before the consumer is
     * built, so a bad value exits without connecting.
     */
    private static void doConsume(Options opts, CommandLine cli) {

        String topic = cli.getOptionValue(OPT_TOPIC);

        // The key charset is kept separate from the value charset, so keys and values can be
        // decoded with different charsets.
        Charset keycharset = StandardCharsets.UTF_8; //default is UTF_8
        Charset bodycharset = StandardCharsets.UTF_8; //default is UTF_8

        if (topic == null || topic.isBlank()) {
            println("-" + OPT_TOPIC + " must be specified.");
            printHelp(opts);
            System.exit(1);
        }

        Duration duration = DEFAULT_CONSUME_DURATION;
        String format = cli.hasOption(OPT_FORMAT) ? cli.getOptionValue(OPT_FORMAT) : DEFAULT_FORMAT;

        if (cli.hasOption(OPT_CONSUME_TIMEOUT)) {
            try {
                // Whole seconds, so -o 30 ends the run 30 s after the end time below is computed;
                // zero or a negative value puts the end time at or before now, and the loop never
                // polls.
                int timeout = Integer.parseInt(cli.getOptionValue(OPT_CONSUME_TIMEOUT));
                duration = Duration.of(timeout, ChronoUnit.SECONDS);
            } catch (NumberFormatException e) {
                println(String.format("Invalid timeout: %s", e.getMessage()));
                printHelp(opts);
                System.exit(1);
            }
        }

        // The clock starts here, before charset parsing and the consumer connection, so setup time
        // counts against the limit.
        OffsetDateTime endTime = OffsetDateTime.now().plus(duration);

        logger.debug("End time: {}", endTime);

        // Integer.MAX_VALUE stands for no limit; it is an AtomicInteger so the record lambda can
        // read a variable that -maxmessages may still change.
        AtomicInteger maxMessages = new AtomicInteger(Integer.MAX_VALUE);

        if (cli.hasOption(OPT_CONSUME_MAX_MESSAGES)) {
            try {
                maxMessages.set(Integer.parseInt(cli.getOptionValue(OPT_CONSUME_MAX_MESSAGES)));
            } catch (NumberFormatException e) {
                println(String.format("Invalid max consume messages: %s", e.getMessage()));
                printHelp(opts);
                System.exit(1);
            }
        }

        // forName throws UnsupportedCharsetException for an unknown name and
        // IllegalCharsetNameException for a malformed one; both end the run.
        if (cli.hasOption("bcp")){
            try {
                bodycharset = Charset.forName(cli.getOptionValue("bcp"));
            } catch (UnsupportedCharsetException | IllegalCharsetNameException e){
                println(String.format("Invalid message value character set: %s", e.getMessage()));
                printHelp(opts);
                System.exit(1);
            }
        }

        if (cli.hasOption("kcp")){
            try {
                keycharset = Charset.forName(cli.getOptionValue("kcp"));
            } catch (UnsupportedCharsetException | IllegalCharsetNameException e){
                println(String.format("Invalid message key character set: %s", e.getMessage()));
                printHelp(opts);
                System.exit(1);
            }
        }
        logger.debug("Max messages: {}", maxMessages);

        String groupId = cli.getOptionValue(OPT_GROUP_ID);

        if(groupId == null || groupId.isBlank()) {
            // The user name, an underscore and a random long that may be negative, so each run
            // without -groupid joins a fresh group with no committed offsets, and -offset decides
            // where it starts.
            groupId = System.getProperty("user.name") + "_" + new Random().nextLong();
        }

        logger.debug("Group id: {}", groupId);

        String bootstrapServers = cli.getOptionValue(OPT_BOOTSTRAP_SERVERS);

        logger.debug("Bootstrap servers: {}", bootstrapServers);

        // "[,]" is a regex character class matching one comma, so this splits exactly like the
        // admin handlers do.
        List<String> topics = List.of(topic.split("[,]"))
            .stream()
            .map(String::trim)
            .filter(t -> !t.isBlank())
            .collect(Collectors.toList());

        logger.debug("Topics to consume: {}", topics);

        AtomicInteger messagesReceived = new AtomicInteger();

        // Defaults to latest, so a fresh group sees only records produced after it joins.
        String startingPosition = cli.getOptionValue(OPT_READOFFSET, "latest");

        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        // With -base64, keys and values arrive as Base64 text of their raw bytes instead of
        // decoded strings.
        if(cli.hasOption(OPT_BASE64)) {
            props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, Base64Deserializer.class.getName());
            props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, Base64Deserializer.class.getName());

        } else {
            props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
            props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        }
        // StringDeserializer reads these encoding keys when configured; Base64Deserializer works
        // on raw bytes and does not use them.
        props.put("value.deserializer.encoding", bodycharset.displayName());
        props.put("key.deserializer.encoding", keycharset.displayName());
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, startingPosition);

        // try-with-resources closes the consumer when either limit ends the loop; exceptions from
        // poll are not caught here and propagate out of main.
        try (Consumer<String, String> consumer = new KafkaConsumer<>(props)) {

            consumer.subscribe(topics);

            // Both limits are checked only between polls, and a poll can wait up to 100 ms, so a
            // run can overrun its end time by roughly one poll plus printing.
            while(OffsetDateTime.now().isBefore(endTime) &&  messagesReceived.get() < maxMessages.get()) {
                ConsumerRecords<String, String> records = consumer.poll(Duration.of(100, ChronoUnit.MILLIS));
                records.forEach(
                    r -> {
                        // The counter rises for every record, even past the limit: with -m 5 and a
                        // batch of 8, records 1 to 5 print, the count ends at 8, and the while
                        // test then stops the loop.
                        if (messagesReceived.getAndIncrement() < maxMessages.get()) {

                            // Built fresh for each record; timestamp, offset and partition are
                            // numbers, which the map lookup turns into their text form.
                            Map<String, Object> map = new HashMap<>();

                            map.put("timestamp", r.timestamp());
                            map.put("offset", r.offset());
                            map.put("value", r.value());
                            map.put("key", r.key());
                            map.put("topic", r.topic());
                            map.put("partition", r.partition());


                            // Collects the [headers] text, which is added to the map as one
                            // ready-made string.
                            StringBuilder sb = new StringBuilder();
                            // An AtomicInteger so the header lambda can update it. A comma goes
                            // before every header except the first: two headers give
                            // "[h1:a,h2:b]", none gives "[]". Header values are always decoded as
                            // UTF-8, whatever -kcp or -bcp say; a null header value prints as nothing.
                            AtomicInteger headerCount = new AtomicInteger();

                            sb.append("[");
                            r.headers().forEach(
                                header -> {
                                    if (headerCount.get() > 0) {
                                        sb.append(",");
                                    }
                                    sb.append(header.key());
                                    sb.append(":");
                                    sb.append(header.value() == null ? "" : new String(header.value(), StandardCharsets.UTF_8));
                                    headerCount.incrementAndGet();
                                }
                            );
                            sb.append("]");

                            map.put("headers", sb.toString());

                            // The interpolator answers plain names from the record map and
                            // prefixed names such as base64Encoder: or env: from its built-in
                            // lookups. A new substitutor is made per record because the map
                            // differs each time.
                            StringLookup maplookup = StringLookupFactory.INSTANCE.mapStringLookup(map);
                            StringLookup interpolator = StringLookupFactory.INSTANCE.interpolatorStringLookup(maplookup);
                            StringSubstitutor substitutor = new StringSubstitutor(interpolator);

                            // Lets a variable name contain another variable, so
                            // "[base64Encoder:[value]]" first resolves [value] and then encodes
                            // the result.
                            substitutor.setEnableSubstitutionInVariables(true);
                            // record contents must not be evaluated as lookups
                            substitutor.setDisableSubstitutionInValues(true);
                            // Brackets replace the default ${ } syntax, so the template "[topic]
                            // -> [value]" gives, for example, "orders -> hello".
                            substitutor.setVariablePrefix("[");
                            substitutor.setVariableSuffix("]");

                            String formatted = substitutor.replace(format);

                            println(formatted);
                        }
                    }
                );
            }
        }
    }
}
