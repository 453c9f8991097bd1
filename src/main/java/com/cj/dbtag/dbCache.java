package com.cj.dbtag;

import java.util.Vector;

/**
 * Holds the rows and meta data of a SELECT that setQuery keeps in the
 * session or application under "dbtaglibcache2002"+key
 */

public class dbCache
{
   private String key;
   private String scope;
   private int refresh;
   private Vector rsData;
   private Vector rsMetaData;
   private long filled;

   /**
    * Until fill() runs, rsData stays null and valid() returns false.
    */
   public dbCache()
   {
     key=null;
     scope=null;
     refresh=0;
     rsData=null;
     rsMetaData=null;
     filled=0;
   }

   public void setKey(String _key)
   {
     key=_key;
   }

   public void setScope(String _scope)
   {
     scope=_scope;
   }

   public void setRefresh(int _refresh)
   {
     refresh=_refresh;
   }

   /**
    * True once fill() has stored data, and while fewer than refresh seconds have passed since then.
    */
   public synchronized boolean valid()
   {
     if (rsData==null) return false;
     // The 1000L keeps the product in long arithmetic. Refresh 60 allows 60000 ms, and refresh 0
     // or less is never valid.
     return System.currentTimeMillis()-filled < refresh*1000L;
   }

   /**
    * [0] is the rows Vector and [1] the meta data Vector, as fill() receives them.
    */
   public synchronized Object[] getData()
   {
     // The array holds the stored Vectors themselves, so changes to them change the cache.
     Object[] data={rsData,rsMetaData};
     return data;
   }

   public synchronized void fill(Vector _rsData, Vector _rsMetaData)
   {
     rsData=_rsData;
     rsMetaData=_rsMetaData;
     // These three fields are set together under the lock, so valid() and getData() never see half
     // a fill.
     filled=System.currentTimeMillis();
   }
}
