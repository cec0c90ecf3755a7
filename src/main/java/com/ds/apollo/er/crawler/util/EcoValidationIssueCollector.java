/*
 * Gathers validator error reports into a list that is created on the first report. Each message is
 * suffixed with its lower-cased category, and EcoObjectHelper reads the list back after
 * validation.
 */
package com.ds.apollo.er.crawler.util;

import com.exalead.eco.ObjectIssueCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class EcoValidationIssueCollector implements ObjectIssueCollector {
  
  /**
   * Stays null until the first reportError call; hasValidationIssueMessages tests for null rather
   * than for size.
   */
  @Nullable
  private List<String> validationIssueMessages = null;

  @Override
  public void reportError(final String path, final List<String> messages, final String category) {
    // Only init the list if needed
    if (this.validationIssueMessages == null)
      this.validationIssueMessages = new ArrayList<>();

    if (messages != null) {
      for (final String message : messages) {
        // Example: message "must not be empty" with category "ERROR" is stored as "must not be
        // empty: <error>".
        this.validationIssueMessages.add(message + ": <" + category.toLowerCase() + ">");
      }
    }
  }

  public boolean hasValidationIssueMessages() {
    return this.validationIssueMessages != null;
  }

  /**
   * Returns a read-only view, or an empty list when nothing was reported.
   */
  public List<String> getValidationIssueMessages() {
    if (this.validationIssueMessages == null)
      return Collections.emptyList();

    return Collections.unmodifiableList(this.validationIssueMessages);
  }

}
