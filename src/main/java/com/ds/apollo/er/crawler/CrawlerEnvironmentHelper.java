/*
 * Builds a multi-line, tab-indented debug description of a crawler environment, one name='value'
 * entry per line. It lists each ER_CRAWLER_ integer variable that is set in the process
 * environment, then the database API version, the context user, the user-agent flag and the role.
 * It ends with the absolute config, log and dataset directory paths and the notification flag.
 */
package com.ds.apollo.er.crawler;

import java.util.Objects;

public class CrawlerEnvironmentHelper
{
    private CrawlerEnvironmentHelper()
    {
    }

    public final static String toDebugString(final ICrawlerEnvironment crawlerEnvironment)
    {
        // A null environment fails immediately with NullPointerException. A null context user or
        // role is printed as an empty string.
        Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");
        final StringBuilder sb = new StringBuilder();
        sb.append("Crawler environment:");
        // Only variables set in the environment are listed. getValue prints the effective value,
        // so an invalid setting shows its default; for example, ID_QUERY_PAGE_SIZE set to "abc"
        // prints '1024'.
        for (final CrawlerVariable.IntVariable v : CrawlerVariable.IntVariable.values()) {
            if (v.isDefined()) {
                sb.append(System.lineSeparator());
                sb.append("\t");
                sb.append(v.getName());
                sb.append("='");
                sb.append(v.getValue());
                sb.append("'");
            }
        }
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("db.api.version");
        sb.append("='");
        sb.append(crawlerEnvironment.getMatrixApiVersion().toString());
        sb.append("'");
        final String enoviaContextUser = crawlerEnvironment.getTenantDatabaseContextFactory().getEnoviaContextUser();
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("db.context.user");
        sb.append("='");
        sb.append(
                (enoviaContextUser == null) ? "" : crawlerEnvironment.getTenantDatabaseContextFactory().getEnoviaContextUser());
        sb.append("'");
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("db.context.useUserAgentAuth");
        sb.append("='");
        sb.append(crawlerEnvironment.getTenantDatabaseContextFactory().usesUserAgentAuth());
        sb.append("'");
        final String enoviaContextRole = crawlerEnvironment.getTenantDatabaseContextFactory().getEnoviaContextRole();
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("db.context.role");
        sb.append("='");
        sb.append((enoviaContextRole == null) ? "" : enoviaContextRole);
        sb.append("'");
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("configDirPath");
        sb.append("='");
        // toAbsolutePath resolves relative paths against the process working directory, so the
        // printed value shows where files actually go.
        sb.append(crawlerEnvironment.getConfigDirPath().toAbsolutePath().toString());
        sb.append("'");
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("logDirPath");
        sb.append("='");
        sb.append(crawlerEnvironment.getLogDirPath().toAbsolutePath().toString());
        sb.append("'");
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("dataSetsRootDirPath");
        sb.append("='");
        sb.append(crawlerEnvironment.getDataSetsRootDirPath().toAbsolutePath().toString());
        sb.append("'");
        sb.append(System.lineSeparator());
        sb.append("\t");
        sb.append("shouldNotifyCrawlingStatus");
        sb.append("='");
        sb.append(crawlerEnvironment.shouldNotifyCrawlingStatus());
        sb.append("'");
        return sb.toString();
    }

}
