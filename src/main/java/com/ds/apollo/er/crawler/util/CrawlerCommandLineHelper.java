package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.ERCrawlerConstants;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.cli.CommandLine;

/**
 * Command line parsing helpers.
 */
public final class CrawlerCommandLineHelper {

  /**
   * Returns the value of the tenant option, or null when the option is absent.
   */
  @Nullable
  public static String parseTenantFilter(final CommandLine line) {
    Objects.requireNonNull(line, "line");
    // getOptionValue gives the first value when the option is repeated, and null when the option
    // is absent.
    return line.getOptionValue(ERCrawlerConstants.Cli.OPT_TENANT.getOpt());
  }

  private CrawlerCommandLineHelper() {}

}
