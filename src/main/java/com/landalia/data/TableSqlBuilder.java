/*
 * Builds a SQLite CREATE TABLE IF NOT EXISTS statement from a map of column names to type clauses.
 */
package com.landalia.data;

import java.util.HashMap;
import java.util.Map;

public class TableSqlBuilder {

    public static String createTableSql(String tableName, HashMap<String, String> column) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS " + tableName + " (");
        for (Map.Entry<String, String> entry : column.entrySet()) {
            sql.append(" ");
            sql.append(entry.getKey());
            sql.append(" ");
            sql.append(entry.getValue());
            sql.append(",");
        }
        // Removes the trailing comma; with an empty map lastIndexOf returns -1, so deleteCharAt
        // throws. Column order follows HashMap iteration.
        sql.deleteCharAt(sql.lastIndexOf(","));
        sql.append(");");
        return sql.toString();
    }
}
