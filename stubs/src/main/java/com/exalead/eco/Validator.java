// Stand-in for the object-validation library's validator interface.
package com.exalead.eco;

/**
 * Checks an object and reports each issue found to the collector.
 */
public interface Validator<T> {

    void validate(T object, ObjectIssueCollector collector);
}
