/*
 * Declares how a JDBC ResultSet becomes CSV text fields: the column names for a header row, and
 * the column values as strings, with optional trimming and date and time format patterns.
 */
package com.telbevex.as62x0.utils.csv;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helper interface for converting {@link ResultSet}s to CSV
 *
 */
public interface ResultSetHelper
{
    public String[] getColumnNames(ResultSet rs) throws SQLException;

    public String[] getColumnValues(ResultSet rs) throws SQLException, IOException;

    public String[] getColumnValues(ResultSet rs, boolean trim) throws SQLException, IOException;

    public String[]	getColumnValues(ResultSet rs, boolean trim, String dateFormatString, String timeFormatString) throws SQLException, IOException;
}
