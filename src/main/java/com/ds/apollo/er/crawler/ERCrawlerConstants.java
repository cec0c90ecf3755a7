package com.ds.apollo.er.crawler;

import com.codahale.metrics.MetricRegistry;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.SelectableSet;
import com.ds.apollo.er.crawler.db.SelectableSets;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.cli.Option;

/**
 * Constants of the crawler: command line options, loggers, selectables, data directory, metric names.
 */
public final class ERCrawlerConstants {

    /**
     * The tenant whose database context sees the list of tenants.
     */
    public static final String GLOBAL_TENANT = "global";

    /**
     * A zero-length array cannot be changed, so this one instance can be shared by every caller.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Pattern of the dates sent to the index (UTC).
     */
    public static final String INDEX_DEFAULT_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * The pattern prints a literal 'Z', not an offset, so the zone must stay UTC for the suffix to
     * be true. The zone also lets an Instant be formatted at all. Epoch 0 gives
     * "1970-01-01T00:00:00Z", and fractions of a second are dropped.
     */
    public static final DateTimeFormatter INDEX_DEFAULT_DATE_TIME_FORMATTER = DateTimeFormatter
            .ofPattern(INDEX_DEFAULT_DATE_TIME_PATTERN).withZone(ZoneOffset.UTC);

    /**
     * Options of the command line.
     */
    public static final class Cli {

        /** Path of the connections configuration file. */
        public static final Option OPT_CONFIG = Option.builder("config")
                .longOpt("config-file")
                .hasArg(true)
                .argName("file")
                .required(true)
                .desc("Path of the connections configuration file")
                .build();

        /** Tenant filter. */
        public static final Option OPT_TENANT = Option.builder("tenant")
                .longOpt("tenant-filter")
                .hasArg(true)
                .argName("filter")
                .desc("Crawl only the active tenants matching the filter (default: all active tenants)")
                .build();

        /**
         * Takes no argument. It is not marked required, unlike the config option.
         */
        public static final Option OPT_HELP = Option.builder("h")
                .longOpt("help")
                .hasArg(false)
                .desc("Print this help")
                .build();

        private Cli() {
        }
    }

    /**
     * Logging.
     */
    public static final class Logging {

        /**
         * Loggers of the default logging configuration.
         */
        public enum Logger {
            BUS_MESSAGE("com.ds.bus.message"),
            CRAWLER("com.ds.apollo.er.crawler"),
            INDEXER("com.exalead"),
            KAFKA("org.apache.kafka");

            @Nonnull
            private final String name;

            private Logger(String name) {
                this.name = name;
            }

            public String getName() {
                return name;
            }
        }

        /**
         * Appenders of the root logger.
         */
        public enum Appender {
            CONSOLE, ROLLING_FILE
        }

        private Logging() {
        }
    }

    /**
     * Patterns of the names of the attributes of records (select expressions); each has the named group
     * {@code mapKey}.
     */
    public static final class SelectablePattern {

        /** {@code attribute[<mapKey>].type} */
        public static final Pattern ATTRIBUTE_ARRAY_DOT_TYPE_PATTERN = Pattern
                .compile("attribute\\[(?<mapKey>[^\\[\\]]+)\\]\\.type");
        /** {@code type.attribute[<mapKey>].name} */
        public static final Pattern TYPE_DOT_ATTRIBUTE_ARRAY_DOT_NAME_PATTERN = Pattern
                .compile("type\\.attribute\\[(?<mapKey>[^\\[\\]]+)\\]\\.name");
        /** {@code unit[<mapKey>].name} */
        public static final Pattern UNIT_ARRAY_DOT_NAME_PATTERN = Pattern
                .compile("unit\\[(?<mapKey>[^\\[\\]]+)\\]\\.name");
        /** {@code property[<mapKey>].name} */
        public static final Pattern PROPERTY_ARRAY_DOT_NAME_PATTERN = Pattern
                .compile("property\\[(?<mapKey>[^\\[\\]]+)\\]\\.name");
        /** {@code format2[<mapKey: format>].file[<file>].name} */
        public static final Pattern FORMAT2_ARRAY_DOT_FILE_ARRAY_DOT_NAME_PATTERN = Pattern
                .compile("format2\\[(?<mapKey>[^\\[\\]]+)\\]\\.file\\[.+\\]\\.name");
        /** {@code state[<mapKey>].name} */
        public static final Pattern STATE_ARRAY_DOT_NAME_PATTERN = Pattern
                .compile("state\\[(?<mapKey>[^\\[\\]]+)\\]\\.name");
        /** {@code lastsync[<mapKey: store>]}, a file selectable */
        public static final Pattern LASTSYNC_ARRAY_PATTERN = Pattern.compile("lastsync\\[(?<mapKey>[^\\[\\]]*)\\]");
        /** {@code lastaccess[<mapKey: store>]}, a file selectable */
        public static final Pattern LASTACCESS_ARRAY_PATTERN = Pattern
                .compile("lastaccess\\[(?<mapKey>[^\\[\\]]*)\\]");
        /** {@code interface.attribute[<mapKey>].name} */
        public static final Pattern INTERFACE_DOT_ATTRIBUTE_DOT_NAME_PATTERN = Pattern
                .compile("interface\\.attribute\\[(?<mapKey>[^\\[\\]]+)\\]\\.name");
        /** {@code paths[<mapKey: path type>].path.id} */
        public static final Pattern PATHS_ARRAY_DOT_PATH_DOT_ID_PATTERN = Pattern
                .compile("paths\\[(?<mapKey>[^\\[\\]]*)\\]\\.path\\.id");

        private SelectablePattern() {
        }
    }

    /**
     * Crawler settings.
     */
    public static final class Crawler {

        /**
         * Business object types loaded without their history.
         */
        public static final Set<String> BUSINESS_OBJECT_TYPES_IGNORED_HISTORY = Collections.emptySet();

        /**
         * The selectables loaded for each kind of record that is loaded from the database.
         */
        public static final SelectableSets DEFAULT_SELECTABLE_SETS = new SelectableSets(
                new SelectableSet(RecordKind.BUSINESS_OBJECT, "id", "physicalid", "type", "name", "revision", "owner",
                        "policy", "current", "vault", "description", "originated", "modified", "hasinvalidiov",
                        "hasinvaliddov", "history", "attribute", "type.attribute", "interface", "format.hasfile",
                        "format2", "paths"),
                new SelectableSet(RecordKind.CONNECTION, "id", "physicalid", "type", "owner", "originated",
                        "modified", "hasinvalidiov", "hasinvaliddov", "attribute", "type.attribute", "interface",
                        "from", "to", "fromrel", "torel", "paths"),
                new SelectableSet(RecordKind.PATH, "id", "type", "owner", "originated", "modified", "attribute",
                        "type.attribute", "interface"),
                adminSelectableSet(RecordKind.ACCESS_LIST),
                adminSelectableSet(RecordKind.ATTRIBUTE, "type", "default", "multivalue", "range"),
                adminSelectableSet(RecordKind.DIMENSION, "unit"),
                adminSelectableSet(RecordKind.INTERFACE, "derived", "abstract", "attribute", "type"),
                adminSelectableSet(RecordKind.PATH_TYPE, "derived", "abstract", "attribute"),
                adminSelectableSet(RecordKind.POLICY, "type", "format", "state", "allstate"),
                adminSelectableSet(RecordKind.RELATIONSHIP, "derived", "abstract", "attribute", "fromtype", "totype"),
                adminSelectableSet(RecordKind.TYPE, "derived", "abstract", "attribute"));

        /**
         * The kinds crawled when no kind is given: every queryable kind.
         */
        public static final EnumSet<RecordKind> QUERYABLE_RECORD_KINDS;

        static {
            // Derived from RecordKind.isQueryable, so a kind that becomes queryable is crawled by
            // default with no change here.
            QUERYABLE_RECORD_KINDS = EnumSet.noneOf(RecordKind.class);
            for (RecordKind kind : RecordKind.values()) {
                if (kind.isQueryable()) {
                    QUERYABLE_RECORD_KINDS.add(kind);
                }
            }
        }

        /**
         * Selects that recompute the internal and described ownership vectors of business objects and connections
         * when run by an update query.
         */
        public static final Collection<String> OV_SELECT_STMTS = List.of("iov", "dov");

        /**
         * List.of gives unmodifiable lists, so getIdQuerySelectStmts can hand out these shared
         * instances without copying.
         */
        private static final List<String> BOOC_ID_QUERY_SELECT_STMTS = List.of("id", "physicalid", "type",
                "hasinvalidiov", "hasinvaliddov");
        private static final List<String> PATH_ID_QUERY_SELECT_STMTS = List.of("id", "type");
        private static final List<String> ADMIN_ID_QUERY_SELECT_STMTS = List.of("id", "name");

        /**
         * Metrics of the crawler, each the metric set of a service.
         */
        public enum Metric {
            RECORD_DATA_LOADER_SVC("record-data-loader-service"),
            CRAWL_JOBS_SVC("crawl-jobs-service");

            @Nonnull
            private final String name;

            private Metric(String name) {
                this.name = name;
            }

            /**
             * The registry name, followed by {@code .<suffix>} when the suffix is not empty.
             */
            public String getRegistryName(String suffix) {
                // MetricRegistry.name skips null or empty parts. ("crawl-jobs-service", "jobs")
                // gives "crawl-jobs-service.jobs", and ("crawl-jobs-service", "") gives
                // "crawl-jobs-service".
                return MetricRegistry.name(name, suffix);
            }
        }

        /**
         * The data directory.
         */
        public static final class DataDir {

            /**
             * The sub-directories of the data directory.
             */
            public enum Component {
                CONFIG("config"),
                DATASETS("datasets"),
                LOG("log");

                @Nonnull
                private final String dirName;

                private Component(String dirName) {
                    this.dirName = dirName;
                }

                public String getDirName() {
                    return dirName;
                }
            }

            private DataDir() {
            }
        }

        /**
         * Data sets.
         */
        public static final class DataSet {

            /**
             * The id (directory name) of the data set {@code base} of a tenant, e.g. {@code ("initial-crawl", "t1")}
             * gives {@code "initial-crawl_t1"}.
             */
            public static String createFullyQualifiedDataSetId(String base, String tenant) {
                // Each part is checked before the join, so an empty base or tenant cannot leave a
                // bare leading or trailing underscore.
                return Strings.requireNotNullOrEmpty(base, "base") + '_' + Strings.requireNotNullOrEmpty(tenant, "tenant");
            }

            private DataSet() {
            }
        }

        /**
         * Event monitors.
         */
        public static final class EventMonitor {

            /**
             * The event types the crawler's event monitors log.
             */
            public static final Set<String> SUPPORTED_EVENT_TYPES = Set.of("create", "delete", "modify");

            private EventMonitor() {
            }
        }

        /**
         * The record data loader service.
         */
        public static final class RecordDataLoaderService {

            /**
             * The maximum number of loader threads.
             */
            public static final int MAX_CONCURRENCY_LEVEL_LIMIT = 32;

            /**
             * Metrics of the service.
             */
            public enum Metric {
                LOAD_REQUESTS_QUEUE_SIZE("load-requests-queue-size"),
                LOAD_REQUESTS_SIZES("load-requests-sizes"),
                LOAD_REQUESTS("load-requests"),
                LOADED("loaded"),
                LOADING_FAILURE("loading-failures");

                @Nonnull
                private final String name;

                private Metric(String name) {
                    this.name = name;
                }

                /**
                 * Returns the plain name, with no suffix, e.g. "loaded" for LOADED.
                 */
                public String getRegistryName() {
                    return name;
                }

                /**
                 * The registry name followed by {@code .<suffix>} (e.g. a record kind).
                 */
                public String getRegistryName(String suffix) {
                    // The suffix is appended after a dot unless it is null or empty: LOADED with
                    // "x" gives "loaded.x".
                    return MetricRegistry.name(name, suffix);
                }
            }

            private RecordDataLoaderService() {
            }
        }

        /**
         * The crawl jobs service.
         */
        public static final class CrawlJobsService {

            /**
             * Metrics of the service.
             */
            public enum Metric {
                JOBS_QUEUE_SIZE("jobs-queue-size");

                @Nonnull
                private final String name;

                private Metric(String name) {
                    this.name = name;
                }

                public String getRegistryName() {
                    return name;
                }
            }

            private CrawlJobsService() {
            }
        }

        private Crawler() {
        }

        /**
         * The selects of the queries listing the records of a kind: what the data set entries and the loads are
         * made from.
         *
         * @throws IllegalArgumentException for a kind that is not queryable
         */
        public static List<String> getIdQuerySelectStmts(RecordKind kind) {
            // The check comes first, so the default branch only ever sees queryable admin kinds. A
            // null kind fails here with a NullPointerException.
            if (!kind.isQueryable()) {
                throw new IllegalArgumentException("Record kind '" + kind + "' is not queryable");
            }
            switch (kind) {
            // Business objects and connections share one list, since both are listed by physical
            // id and by their invalid ownership-vector flags.
            case BUSINESS_OBJECT:
            case CONNECTION:
                return BOOC_ID_QUERY_SELECT_STMTS;
            case PATH:
                return PATH_ID_QUERY_SELECT_STMTS;
            default:
                // Every other queryable kind is an admin kind, listed by id and name.
                return ADMIN_ID_QUERY_SELECT_STMTS;
            }
        }

        private static SelectableSet adminSelectableSet(RecordKind kind, String... selectables) {
            // Six common selectables come first, then the kind's own. ATTRIBUTE gives ten: id,
            // name, description, originated, modified, property, type, default, multivalue, range.
            final String[] all = new String[selectables.length + 6];
            // The literal array, the +6 above and the offset 6 below must all agree; adding a
            // common selectable means changing all three.
            System.arraycopy(new String[] { "id", "name", "description", "originated", "modified", "property" }, 0,
                    all, 0, 6);
            System.arraycopy(selectables, 0, all, 6, selectables.length);
            return new SelectableSet(kind, all);
        }
    }

    private ERCrawlerConstants() {
    }
}
