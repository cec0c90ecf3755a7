/*
 * Runs a supplied validator on an object, gathering its reports in an EcoValidationIssueCollector.
 * If anything was reported, it throws a RuntimeException whose message lists every collected
 * issue.
 */
package com.ds.apollo.er.crawler.util;

import com.exalead.eco.Validator;

import java.util.Objects;

public class EcoObjectHelper {

  public static final <T> void validateAndThrowOnError(final Validator<T> validator, final T ecoObject,
      final String errorMessage) {

    Objects.requireNonNull(validator, "ecoObjectValidator");
    Objects.requireNonNull(ecoObject, "ecoObject");

    final EcoValidationIssueCollector validationIssueCollector = new EcoValidationIssueCollector();

    // Validate Eco object
    validator.validate(ecoObject, validationIssueCollector);

    // Any reportError call, even one with no messages, makes this throw. Example: "Bad config"
    // plus two issues gives "Bad config [issues='a: <error>, b: <warning>']".
    if (validationIssueCollector.hasValidationIssueMessages())
      throw new RuntimeException(errorMessage + " [issues='"
          + String.join(", ", validationIssueCollector.getValidationIssueMessages()) + "']");
  }

  private EcoObjectHelper() {}

}
