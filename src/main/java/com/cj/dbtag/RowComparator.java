/*
 * Orders result rows, each an Object[], by one column chosen by its 1-based position. Values
 * compare as numbers when the column's SQL type name is numeric, otherwise in natural or string
 * order. Nulls come first, and the whole result is negated for descending order.
 */
package com.cj.dbtag;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Compares the Object[] rows that setQuery stores by one column, for sortRows
 */

public class RowComparator implements Comparator
{
   private static final String[] NUMERIC_TYPES={"TINYINT","SMALLINT","INT","INTEGER","BIGINT","REAL","FLOAT","DOUBLE","NUMERIC","DECIMAL"};

   private int index;
   private boolean descending;
   private boolean numeric;

   public RowComparator(int _position, String _direction, String _typeName)
   {
     // Position 1 reads array element 0.
     index=_position-1;
     // The match is case-sensitive; any other value, null included, gives ascending order.
     descending="DESC".equals(_direction);
     numeric=false;
     for(int i=0;i<NUMERIC_TYPES.length;i++)
     {
       if (NUMERIC_TYPES[i].equalsIgnoreCase(_typeName)) numeric=true;
     }
   }

   public int compare(Object _row1, Object _row2)
   {
     int result=compareValues(((Object[]) _row1)[index], ((Object[]) _row2)[index]);
     return descending ? -result : result;
   }

   // A null sorts before any value.
   private int compareValues(Object value1, Object value2)
   {
     if (value1==null) return value2==null ? 0 : -1;
     if (value2==null) return 1;

     if (numeric)
     {
       // Parsing makes 10 sort after 4, which string order would reverse; a non-numeric value
       // throws NumberFormatException.
       return new BigDecimal(value1.toString()).compareTo(new BigDecimal(value2.toString()));
     }
     if (value1 instanceof Comparable && value1.getClass().isInstance(value2))
     {
       return ((Comparable) value1).compareTo(value2);
     }
     return value1.toString().compareTo(value2.toString());
   }
}
