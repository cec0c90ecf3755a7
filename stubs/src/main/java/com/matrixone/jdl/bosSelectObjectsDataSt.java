// Stand-in for the database client API (com.matrixone.jdl): the raw result of loading objects by id.
package com.matrixone.jdl;

/**
 * Result of loading business objects or connections by id with select statements. Every string (select
 * keys and values) is stored once in {@link bosSelectObjectsList#strings}; the entries hold indexes in it.
 */
public class bosSelectObjectsDataSt {

    /** Error of the load; null or empty when it succeeded (then {@link #objects} holds one entry per id). */
    public String errmsg;

    /** The loaded objects. */
    public bosSelectObjectsList objects;

    /** The loaded objects and their shared string table. */
    public static class bosSelectObjectsList {

        /** One entry per requested id, in the order of the ids. */
        public bosSelectObjectData[] list;

        /** String table shared by all entries. */
        public String[] strings;
    }

    /** One loaded object. */
    public static class bosSelectObjectData {

        /** {@code strings[keys[i]]} is the i-th select key of the object. */
        public int[] keys;

        /** {@code strings[values[i][j]]} is the j-th value of the i-th select key (multi-values keep their order). */
        public int[][] values;
    }
}
