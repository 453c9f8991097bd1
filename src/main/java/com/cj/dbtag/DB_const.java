package com.cj.dbtag;

/**
 * Marks the tag handlers that work on a database connection.
 * It holds no constants, so the names the handlers take from Tag stay unambiguous.
 */

public interface DB_const
{
}
