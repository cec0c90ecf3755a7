package com.ds.apollo.er.crawler.db.query;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.List;

/**
 * Builds where expressions of queries.
 */
public final class QueryHelper {

    private QueryHelper() {
    }

    /**
     * A where expression that holds for the objects with one of the physical ids, e.g. {@code ["A", "B"]} gives
     * {@code physicalid matchlist 'A,B' ','}.
     *
     * @throws IllegalArgumentException if the list is empty or an id is empty or holds a {@code ,} or a {@code '}
     */
    public static String generateWhereExpressionWithMatchListForPhysicalIDs(List<String> physicalIds) {
        if (physicalIds.isEmpty()) {
            throw new IllegalArgumentException("physicalIds can't be empty");
        }
        for (String physicalId : physicalIds) {
            Strings.requireNotNullOrEmpty(physicalId, "physicalId");
            // A comma would split the id in the matchlist, and a quote would end the quoted list.
            if (physicalId.indexOf(',') >= 0 || physicalId.indexOf('\'') >= 0) {
                throw new IllegalArgumentException("Invalid physical id '" + physicalId + "'");
            }
        }
        // The last quoted ',' names the separator of the list.
        return "physicalid matchlist '" + String.join(",", physicalIds) + "' ','";
    }
}
