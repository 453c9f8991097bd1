/*
 * Runs one SQL statement or stored procedure call on a JDBC connection that an earlier tag stored
 * as a page attribute, and publishes the outcome as page attributes. Nested tags fill the query,
 * parameters and cache settings through the setters before doEndTag runs. doEndTag validates them,
 * tries a cache held in session or application scope, then prepares the statement, binds
 * parameters through bindParam and executes it. SELECT rows become a Vector of Object arrays under
 * res, with res_current and res_meta_data beside it, while SQL and binding failures are written to
 * id_error rather than thrown. Fields are cleared by dropData after a successful run and by
 * release.
 */
package com.cj.dbtag;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class is the handler for the setQuery tag, which executes
 * an SQL query or stored procedure call on a connection found in the page
 */

public class setQuery extends BodyTagSupport implements DB_const
{
   /**
    * Name of the page attribute holding the Connection, and prefix of the id_error attribute that
    * reports the outcome.
    */
   private String id;
   /**
    * Name of the page attribute that receives rows, an update count or the CallableStatement; it
    * is required when output parameters are registered.
    */
   private String res;
   /**
    * Kept as strings and parsed in doEndTag; startRow is 1-based, and a null maxRows means no row
    * limit.
    */
   private String startRow;
   private String maxRows;
   /**
    * Cache settings from setCache; key stays null unless caching was requested, and scope picks
    * session or application storage.
    */
   private String key;
   private String scope;
   private int refresh;
   private String query;
   /**
    * Flat list of triples (Integer index, type name, value string) in the order setParameter was
    * called; doEndTag reads three elements per step.
    */
   private ArrayList params;
   /**
    * Each element is an int pair of parameter index and java.sql.Types code, passed to
    * registerOutParameter.
    */
   private ArrayList outParams;

   public setQuery()
   {
	 startRow="1";
     id=null;
     res=null;
     key=null;
     scope=null;
     refresh=0;
     query=null;
     params=null;
     outParams=null;
   }

   public String getId()
   {
     return id;
   }

   public void setId(String _id)
   {
     id=_id;
   }

   public String getRes()
   {
     return res;
   }

   public void setRes(String _res)
   {
     res=_res;
   }

   public String getQuery()
   {
     return query;
   }

   public void setQuery(String _query)
   {
     query=_query;
   }

   /**
    * Appends one triple to params; calling twice with one index binds both, and the later call
    * wins because binding follows list order.
    */
   public void setParameter(int _index, String _type, String _value)
   {
     if (params==null) params=new ArrayList();
     params.add(new Integer(_index));
     params.add(_type);
     params.add(_value);
   }

   public void setOutputParameter(int _index, int _type)
   {
     if (outParams==null) outParams=new ArrayList();
     int[] parType={_index,_type};
     outParams.add(parType);
   }

   /**
    * Turns caching on for doEndTag by setting a non-null key; refresh is passed unchanged to the
    * dbCache created on first use.
    */
   public void setCache(String _key, String _scope, int _refresh)
   {
     key=_key;
     scope=_scope;
     refresh=_refresh;
   }

   public void setStartRow(String _startRow)
   {
	 startRow=_startRow;
   }

   public String getStartRow()
   {
	 return startRow;
   }

   public void setMaxRows(String _maxRows)
   {
	 maxRows=_maxRows;
   }

   public String getMaxRows()
   {
     return maxRows;
   }

   /**
    * Returns EVAL_PAGE on every path that does not throw; a JspException comes only from a missing
    * query, a missing res with output parameters, a bad startRow or maxRows, an uncacheable query
    * or a missing session.
    */
   public int doEndTag() throws JspException
   {
     Connection connection;
     PreparedStatement statement;
     CallableStatement callStatement;
     ResultSet results;
     ResultSetMetaData metaData;
     Object[] row;
     Vector rsData;
     Vector rsMetaData;
     int i,j;
     int tmpStartRow=1;
	 int tmpMaxRows=-1;
     dbCache cache=null;
     Integer iRes;

     if (query==null)
     {
       throw new JspException("setQuery tag: could not get SQL query.");
     }

     if (outParams!=null)
     {
       if (res==null)
       {
         throw new JspException("setQuery tag: you have to provide res parameter for this stored procedure call");
       }
     }

     // A non-number and a value of zero or less give the same message, because the JspException
     // thrown inside the try is caught and rethrown by the catch below.
     if (startRow!=null)
     {
	   try
	   {
		 tmpStartRow=Integer.parseInt(startRow);
		 if (tmpStartRow<=0)
		 {
			throw new JspException("setQuery: invalid value for startRow");
		 }
	   }
	   catch(Exception e)
	   {
		 throw new JspException("setQuery: invalid value for startRow");
	   }
	 }

	 // tmpMaxRows stays -1 when maxRows is unset, which the row loop reads as no limit.
	 if (maxRows!=null)
	 {
	   try
	   {
		 tmpMaxRows=Integer.parseInt(maxRows);
		 if (tmpMaxRows<=0)
		 {
			throw new JspException("setQuery: invalid value for maxRows");
		 }
	   }
	   catch(Exception e)
	   {
		 throw new JspException("setQuery: invalid value for maxRows");
	   }
	 }

     // Only statements starting with SELECT in any case, or calls starting with {, may be cached;
     // anything else with a key fails before the database is touched.
     if (key!=null)
     {
       if (!query.toUpperCase().startsWith("SELECT") && !query.startsWith("{"))
       {
         throw new JspException("setQuery: Could not set cache for this query");
       }

       // The scope must match SESSION exactly; any other non-null value stores the cache in
       // application scope, shared by all sessions.
       if (scope.equals("SESSION"))
       {
         HttpSession session=pageContext.getSession();
         if (session==null)
         {
           throw new JspException("setQuery: Could not set session cache: no session");
         }

         // A stored attribute of another type makes the cast fail; the catch treats it as absent,
         // and the new cache then overwrites it.
         try
         {
           cache=(dbCache) session.getAttribute("dbtaglibcache2002"+key);
         }
         catch(Exception e)
         {
           cache=null;
         }

         // The first request for a key creates and stores an empty cache; later requests reuse it,
         // so their own scope and refresh settings are ignored.
         if (cache==null)
         {
           cache=new dbCache();
           cache.setKey(key);
           cache.setScope(scope);
           cache.setRefresh(refresh);

           session.setAttribute("dbtaglibcache2002"+key,cache);
         }
       }
       else
       {
         try
         {
           cache=(dbCache) pageContext.getAttribute("dbtaglibcache2002"+key, PageContext.APPLICATION_SCOPE);
         }
         catch(Exception e)
         {
           cache=null;
         }

         if (cache==null)
         {
           cache=new dbCache();
           cache.setKey(key);
           cache.setScope(scope);
           cache.setRefresh(refresh);

           pageContext.setAttribute("dbtaglibcache2002"+key,cache, PageContext.APPLICATION_SCOPE);
         }
       }
     }

     // On a valid cache the stored rows and meta data are published and the method returns at
     // once: no connection is used, id_error is left unchanged and the fields are not cleared.
     if (cache!=null)
     {
       if (cache.valid())
       {
         pageContext.setAttribute(res,cache.getData()[0],PageContext.PAGE_SCOPE);
		 pageContext.setAttribute(res+"_current",new Integer(0),PageContext.PAGE_SCOPE);
         pageContext.setAttribute(res+"_meta_data",cache.getData()[1],PageContext.PAGE_SCOPE);

         return EVAL_PAGE;
       }
     }

     // A missing connection is reported through id_error, not an exception, so the page can test
     // that attribute.
     connection=(Connection) pageContext.getAttribute(id,PageContext.PAGE_SCOPE);
     if (connection==null)
     {
       pageContext.setAttribute(id+"_error","setQuery: could not find a connection "+id,PageContext.PAGE_SCOPE);
       return EVAL_PAGE;
     }

     //internal SQL query
     if (!query.startsWith("{"))
     {
       statement=null;
       try
       {
         statement=connection.prepareStatement(query);
         if (statement==null)
         {
           pageContext.setAttribute(id+"_error","setQuery: could not create SQL statement "+query,PageContext.PAGE_SCOPE);
           return EVAL_PAGE;
         }

         if (params!=null)
         {
           Iterator it=params.iterator();
           while(it.hasNext())
           {
             bindParam(statement, ((Integer) it.next()).intValue(), (String) it.next(), (String) it.next());
           }
         }

         if (query.toUpperCase().startsWith("SELECT"))
         {
           results=statement.executeQuery();
           // With no ResultSet, res still gets an empty row Vector and empty meta data so later
           // tags find the attributes.
           if (results==null)
           {
             if (res!=null)
             {
               rsData=new Vector();
               pageContext.setAttribute(res,rsData,PageContext.PAGE_SCOPE);
			   pageContext.setAttribute(res+"_current",new Integer(0),PageContext.PAGE_SCOPE);
               pageContext.setAttribute(res+"_meta_data",new Vector(),PageContext.PAGE_SCOPE);
             }
           }
           else
           {
             if (res!=null)
             {
               metaData=results.getMetaData();
               int colCount=metaData.getColumnCount();

               rsData=new Vector();
               rsMetaData=new Vector();
			   // Skips the first startRow-1 rows; for startRow 3 and maxRows 2 the loop calls next
			   // twice, then rows 3 and 4 are copied and i reaching 2 ends the copy. Running out
			   // of rows while skipping stops this loop early.
			   if (tmpStartRow!=1)
			   {
				 for(i=1;i<tmpStartRow;i++)
				 {
				   if (!results.next())
				   {
					 break;
				   }
				 }
			   }
			   i=0;
               while(results.next())
               {
                 // Columns are read with getObject into a 0-based array, so ResultSet column j
                 // lands at index j-1.
                 row=new Object[colCount];
                 for(j=1;j<=colCount;j++)
                 {
                   row[j-1]=results.getObject(j);
                 }
                 rsData.addElement(row);

				 i++;
				 if (tmpMaxRows!=-1)
				 {
				   if (i>=tmpMaxRows)
				   {
				   	 break;
				   }
                 }
               }

               // Meta data is a flat Vector of name then type name per column, so column n's type
               // name sits at index 2n-1.
               for(j=1;j<=colCount;j++)
               {
                 rsMetaData.addElement(metaData.getColumnName(j));
                 rsMetaData.addElement(metaData.getColumnTypeName(j));
               }

               results.close();

               pageContext.setAttribute(res,rsData,PageContext.PAGE_SCOPE);
               pageContext.setAttribute(res+"_current",new Integer(0),PageContext.PAGE_SCOPE);
               pageContext.setAttribute(res+"_meta_data",rsMetaData,PageContext.PAGE_SCOPE);

               // Only SELECT results with res set reach the cache; with res null the ResultSet is
               // never read or stored.
               if (cache!=null) cache.fill(rsData,rsMetaData);
             }
           }
         }
         else
         {
           // Non-SELECT statements publish the affected-row count as an Integer under res;
           // res_current and res_meta_data are not set.
           iRes=new Integer(statement.executeUpdate());
           if (res!=null)
           {
             pageContext.setAttribute(res,iRes,PageContext.PAGE_SCOPE);
           }
         }

         statement.close();
       }
       catch(Exception e)
       {
         pageContext.setAttribute(id+"_error",e.toString(),PageContext.PAGE_SCOPE);
         // Closing the statement also closes its result set.
         try { if (statement!=null) statement.close(); } catch(SQLException e2) {}
         return EVAL_PAGE;
       }
     }
     else
     {
       callStatement=null;
       try
       {
         callStatement=connection.prepareCall(query);
         if (params!=null)
         {
           Iterator it=params.iterator();
           while(it.hasNext())
           {
             bindParam(callStatement, ((Integer) it.next()).intValue(), (String) it.next(), (String) it.next());
           }
         }

         // Output parameters are registered after the input bindings and before execute, as JDBC
         // requires for reading them from the statement afterwards.
         if (outParams!=null)
         {
           Iterator it=outParams.iterator();
           while(it.hasNext())
           {
			 int[] parType=(int[]) it.next();
             callStatement.registerOutParameter(parType[0], parType[1]);
           }
         }

         callStatement.execute();
         // For a call, res receives the CallableStatement itself, not closed here, so output
         // parameters can be read from it later. Without res it is closed. Call results are never
         // put in the cache.
         if (res!=null) pageContext.setAttribute(res,callStatement,PageContext.PAGE_SCOPE);
         else callStatement.close();
       }
       catch(Exception e)
       {
         pageContext.setAttribute(id+"_error",e.toString(),PageContext.PAGE_SCOPE);
         try { if (callStatement!=null) callStatement.close(); } catch(SQLException e2) {}
         return EVAL_PAGE;
       }
     }

     // An empty id_error marks success and replaces any message left by an earlier tag using the
     // same id.
     pageContext.setAttribute(id+"_error","",PageContext.PAGE_SCOPE);
     // The error and cache-hit paths return before this point, so only a full run resets the
     // fields here.
     dropData();

     return EVAL_PAGE;
   }

   /**
    * Binds one parameter by matching type against fixed upper-case names; parse errors from the
    * value methods propagate and doEndTag reports them in id_error, while an unlisted type binds
    * nothing.
    */
   private void bindParam(PreparedStatement statement, int index, String type, String value) throws SQLException, IOException
   {
     File f;

     if (type.equals("BOOLEAN"))
     {
       // Boolean.valueOf yields true only for "true" in any letter case; every other value,
       // including null, binds false.
       statement.setBoolean(index, Boolean.valueOf(value).booleanValue());
     }
     else if (type.equals("BYTE"))
     {
       statement.setByte(index, Byte.valueOf(value).byteValue());
     }
     else if (type.equals("DATE"))
     {
       // DATE, TIME and TIMESTAMP expect the java.sql valueOf formats yyyy-[m]m-[d]d, hh:mm:ss and
       // yyyy-[m]m-[d]d hh:mm:ss[.f...]; other text throws IllegalArgumentException.
       statement.setDate(index, Date.valueOf(value));
     }
     else if (type.equals("DOUBLE"))
     {
       statement.setDouble(index, Double.valueOf(value).doubleValue());
     }
     else if (type.equals("FLOAT"))
     {
       statement.setFloat(index, Float.valueOf(value).floatValue());
     }
     else if (type.equals("INT"))
     {
       statement.setInt(index, Integer.parseInt(value));
     }
     else if (type.equals("LONG"))
     {
       statement.setLong(index, Long.parseLong(value));
     }
     else if (type.equals("NULL"))
     {
       // NULL ignores the value and binds an SQL NULL typed as VARCHAR.
       statement.setNull(index, Types.VARCHAR);
     }
     else if (type.equals("STRING"))
     {
       statement.setString(index, value);
     }
     else if (type.equals("TIME"))
     {
       statement.setTime(index,Time.valueOf(value));
     }
     else if (type.equals("TIMESTAMP"))
     {
       statement.setTimestamp(index,Timestamp.valueOf(value));
     }
     else if (type.equals("BLOB"))
     {
       // For BLOB and CLOB the value is a file path on the server. The file is read whole, so it is
       // not left open, and the stream length is the file length cast to int.
       f=new File(value);
       if (!f.isFile()) throw new SQLException("setQuery: could not open file "+value);
       if (!f.canRead()) throw new SQLException("setQuery: could not open file "+value);
       statement.setBinaryStream(index, new ByteArrayInputStream(Files.readAllBytes(f.toPath())), (int) f.length());
     }
     else if (type.equals("CLOB"))
     {
       f=new File(value);
       if (!f.isFile()) throw new SQLException("setQuery: could not open file "+value);
       if (!f.canRead()) throw new SQLException("setQuery: could not open file "+value);
       statement.setAsciiStream(index, new ByteArrayInputStream(Files.readAllBytes(f.toPath())), (int) f.length());
     }
   }

   public void release()
   {
     dropData();
   }

   /**
    * Restores constructor defaults, including startRow "1" and a null maxRows, and drops both
    * parameter lists so the next use binds nothing left over from this one.
    */
   private void dropData()
   {
     id=null;
     res=null;
     key=null;
     scope=null;
     refresh=0;
	 startRow="1";
	 maxRows=null;
     query=null;
     params=null;
     outParams=null;
   }
}
