/*
 * Command-line entry point that parses options, loads the connection configuration file, and
 * builds a tenant database context factory and crawler environment. It then reconfigures logging
 * and registers every active tenant that matches the filter with a crawl endpoint, either Kafka or
 * a void sink. It starts one initial or incremental job per tenant and waits for all of them to
 * finish. Nested try-with-resources blocks close the crawler first and then the tenant context
 * cache. Once the main try block is entered, the finally block calls System.exit with 0 on success
 * or 1 after an interrupt or a logged error.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.crawler.config.CrawlConnectionsConfigurationFactory;
import com.ds.apollo.er.crawler.config.ConfigurationManager;
import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationHelper;
import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationProtos.CrawlConnectionsConfiguration;
import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationProtos.EnoviaServerConnectionConfiguration;
import com.ds.apollo.er.crawler.config.CrawlerConfigurations;
import com.ds.apollo.er.crawler.config.LoggingConfigurationHelper;
import com.ds.apollo.er.crawler.config.LoggingConfigurations;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.db.tenant.TenantHelper;
import com.ds.apollo.er.crawler.endpoint.CrawlEndPoints;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.logging.LoggingHelper;
import com.ds.apollo.er.crawler.util.CrawlerCommandLineHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import matrix.util.MatrixException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class CrawlerCli
{

    /** Bus version 3DSpace message **/
    private static final String BUS_MESSAGE_VERSION = "1";

    /** Bus topic id 3DSpace indexing orders **/
    private static final String THREED_SPACE_INDEXING_ORDERS_TOPIC_ID = "3DSpace_IndexingOrders_V1";

    public static enum Target {
        KAFKA,
        VOID
    }

    /**
     * Builds the per-tenant default topic; for example, tenant "T1" gives
     * "3DSpace_IndexingOrders_V1_T1". It is only used when no topic id option is given.
     */
    private static String create3DSpaceBusTopic(String tenant)
    {
        return THREED_SPACE_INDEXING_ORDERS_TOPIC_ID + '_' + tenant;
    }

    /**
     * A flag with no argument; when present, it makes main start incremental crawls instead of
     * initial ones.
     */
    private static final Option OPT_CRAWL_INCREMENTAL = Option.builder("i")
            .longOpt("incremental")
            .hasArg(false)
            .desc("Activate the incremental crawl mode")
            .build();

    /** Kafka Topic Id **/
    public static final Option OPT_TOPIC_ID = Option.builder("topic")
            .longOpt("topic-id")
            .hasArg(true)
            .desc("Topic id to be used when targeting '" + Target.KAFKA.name() + "'")
            .build();

    /**
     * A flag with no argument; when present, it passes false as the initialCrawl argument of
     * startInitialCrawl.
     */
    private static final Option OPT_CONTINUE = Option.builder("continue")
            .hasArg(false)
            .desc("Crawl using previous initial crawl dataset")
            .build();

    /**
     * Parsed with Target.valueOf, so the value must match a constant name exactly; for example,
     * "kafka" is rejected.
     */
    private static final Option OPT_TARGET = Option.builder("target")
            .hasArg(true)
            .desc("Crawl to the given target (possible values are '" + Arrays.toString(Target.values())
                    + "', default value is '" + Target.KAFKA.name() + "')")
            .build();

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlerCli.class);

    private static final String CMD_LINE_SYNTAX;

    private static final Options OPTIONS;

    static {
        // The help output shows the fully qualified class name as the command syntax.
        CMD_LINE_SYNTAX = CrawlerCli.class.getName();
        OPTIONS = new Options();
        OPTIONS.addOption(ERCrawlerConstants.Cli.OPT_CONFIG);
        OPTIONS.addOption(ERCrawlerConstants.Cli.OPT_TENANT);
        OPTIONS.addOption(ERCrawlerConstants.Cli.OPT_HELP);
        OPTIONS.addOption(OPT_CRAWL_INCREMENTAL);
        OPTIONS.addOption(OPT_CONTINUE);
        OPTIONS.addOption(OPT_TARGET);
        OPTIONS.addOption(OPT_TOPIC_ID);
    }

    public static void main(String[] args)
    {
        LoggingHelper.setRootLogLevel(Level.INFO);
        final HelpFormatter formatter = new HelpFormatter();
        final CommandLineParser parser = new DefaultParser();
        final CommandLine line;
        try {
            line = parser.parse(OPTIONS, args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }
        // Help prints usage and returns before the configuration is read. Like the parse error
        // case, it ends main without reaching System.exit.
        if (line.hasOption(ERCrawlerConstants.Cli.OPT_HELP.getOpt())) {
            formatter.printHelp(CMD_LINE_SYNTAX, OPTIONS);
            return;
        }

        // The configuration file must exist and be readable. Otherwise a message is printed and
        // main returns before the try block, so System.exit is not called on these paths.
        final Path path = Paths.get(line.getOptionValue(ERCrawlerConstants.Cli.OPT_CONFIG.getOpt()));
        if (!Files.exists(path)) {
            System.err.println(path + " file not found");
            return;
        }
        if (!Files.isReadable(path)) {
            System.err.println(path + " file not readable");
            return;
        }

        final String tenantFilter = CrawlerCommandLineHelper.parseTenantFilter(line);
        final Optional<String> topicId = parseTopicId(line);
        final boolean initialCrawl = !line.hasOption(OPT_CONTINUE.getOpt());
        final boolean incrementalCrawl = line.hasOption(OPT_CRAWL_INCREMENTAL.getOpt());
        // Parsed outside the try block, so an unknown target name throws IllegalArgumentException
        // out of main instead of being logged.
        final Target target = Target.valueOf(line.getOptionValue(OPT_TARGET.getOpt(), Target.KAFKA.name()));
        
        /* init exit code */
        int exitCode = 0;
        try {
            final CrawlConnectionsConfiguration configuration = CrawlConnectionsConfigurationFactory.make(path);
            // Every tenant shares the single Enovia connection chosen from the configuration; its
            // URL, credentials, role and user-agent flag feed the context factory.
            final EnoviaServerConnectionConfiguration enoviaConnection = CrawlConnectionsConfigurationHelper
                    .findNearestEnoviaServerConnection(configuration);
            final TenantDatabaseContextFactory tenantDatabaseContextFactory = new TenantDatabaseContextFactory(
                    CrawlConnectionsConfigurationHelper.getEnoviaServerUrl(enoviaConnection),
                    enoviaConnection.getContextUsername(), enoviaConnection.getContextPassword(),
                    enoviaConnection.getContextRole(), enoviaConnection.getUseUserAgentAuth());
            final ICrawlerEnvironment crawlerEnvironment = new UserDirBasedCrawlerEnvironment(
                    tenantDatabaseContextFactory);
            // The config directory comes from the environment, so the environment must be built
            // before the manager. The two default configurations serve as fallbacks.
            final ConfigurationManager configurationManager = new ConfigurationManager(
                    crawlerEnvironment.getConfigDirPath(), CrawlerConfigurations.newDefaultCrawlerConfiguration(),
                    LoggingConfigurations.newDefaultLoggingConfiguration());

            // Logging is reconfigured only after the manager has loaded the logging configuration,
            // sending output to both the console and a rolling file in the environment's log
            // directory.
            LoggingHelper.configureLoggers(crawlerEnvironment.getLogDirPath(),
                    LoggingConfigurationHelper.createLevelPerLoggerMap(configurationManager.getLoggingConfiguration()),
                    EnumSet.of(ERCrawlerConstants.Logging.Appender.CONSOLE,
                            ERCrawlerConstants.Logging.Appender.ROLLING_FILE));

            // The cache is declared in the outer resource block, so it is closed only after the
            // crawler has been closed.
            try (final TenantDatabaseContextsTLCache tenantDatabaseContexts = new TenantDatabaseContextsTLCache(
                    crawlerEnvironment.getTenantDatabaseContextFactory())) {

                /* Tenants are active */
                final Set<String> tenants = TenantHelper.listActiveTenantsFromFilter(tenantDatabaseContexts,
                        tenantFilter);
                // Returning here still runs the finally block, so the process exits with code 0.
                if ((tenants == null) || tenants.isEmpty()) {
                    LOGGER.info("Nothing to crawl: no active tenants matched the provided tenant filter '{}'",
                            tenantFilter);
                    return;
                }
                try (final ICrawler crawler = new Crawler(configurationManager.getCrawlerId(), crawlerEnvironment,
                        configurationManager.getCrawlerConfiguration())) {
                    for (final String tenant : tenants) {
                        // The lambda captures the tenant, so each endpoint gets that tenant's
                        // topic. When the topic option is given, every tenant shares that single
                        // topic instead.
                        crawler.registerOrUpdateTenant(tenant, "default",
                                endPointId -> createCrawlEndPoint(target, configuration, tenant,
                                        topicId.orElseGet(() -> create3DSpaceBusTopic(tenant)), endPointId));
                    }
                    // Jobs are collected in a set, so duplicate ids returned by the crawler are
                    // waited on only once.
                    final Set<String> crawlJobsIds = new HashSet<>();

                    for (final String tenant : tenants) {
                        final String jobId;
                        // The incremental flag takes precedence, so the continue flag only has an
                        // effect on initial crawls.
                        if (incrementalCrawl) {
                            jobId = crawler.startIncrementalCrawl(tenant, "default");
                        }
                        else {
                            jobId = crawler.startInitialCrawl(initialCrawl, tenant, "default");
                        }
                        crawlJobsIds.add(jobId);
                    }
                    // Every job is started before any wait, so a slow tenant does not delay
                    // starting the others. The waits then run one after another.
                    for (final String jobId : crawlJobsIds) {
                        crawler.waitUntilCrawlJobIsDone(jobId);
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and System.exit in the finally block runs with exit
            // code 1, so the thrown exception never reaches the caller.
            Thread.currentThread().interrupt();
            exitCode = 1;
            throw new RuntimeException("interrupted", e);
        } catch (RuntimeException | MatrixException | IOException e) {
            LOGGER.error("An unexpected error happened: '{}'", e.getMessage(), e);
            exitCode = 1;
        } finally{
            // Runs after the normal path, the early return and both catch blocks. In the interrupt
            // case it replaces the RuntimeException thrown there.
            System.exit(exitCode);
        }
    }

    /**
     * Creates the endpoint for one tenant. KAFKA needs a Kafka servers section in the
     * configuration, otherwise IllegalStateException is thrown. VOID ignores the tenant, topic and
     * endpoint id.
     */
    private static final ICrawlEndPoint createCrawlEndPoint(Target target,
            CrawlConnectionsConfiguration configuration, String tenant, String topicId, String endPointId)
    {
        switch (target) {
        case KAFKA:
            if (configuration.hasKafkaServersConfiguration()) {
                return CrawlEndPoints.newKafkaCrawlEndPoint(endPointId,
                        CrawlConnectionsConfigurationHelper.getKafkaServersAddresses(configuration),
                        CrawlConnectionsConfigurationHelper.getKafkaServersProperties(configuration), topicId);
            }
            else {
                throw new IllegalStateException("Missing Kafka Server configuration");
            }
        case VOID:
            return CrawlEndPoints.newVoidCrawlEndPoint();
        // Reached only by a Target constant that has no case above.
        default:
            throw new UnsupportedOperationException(target.name());
        }
    }

    /**
     * Returns an empty Optional when the topic option is absent, which lets main fall back to
     * create3DSpaceBusTopic.
     */
    private static final Optional<String> parseTopicId(CommandLine line)
    {
        return Optional.ofNullable(line.getOptionValue(OPT_TOPIC_ID.getOpt(), null));
    }

}
