// Stand-in for the object-validation library's issue collector: receives the issues a Validator reports.
package com.exalead.eco;

import java.util.List;

/**
 * Receives validation issues.
 */
public interface ObjectIssueCollector {

    /**
     * @param path
     *            path of the invalid value in the object, e.g. "loggers[0].name"
     * @param messages
     *            descriptions of the issue
     * @param category
     *            kind of issue
     */
    void reportError(String path, List<String> messages, String category);
}
