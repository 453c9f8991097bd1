/*
 * Runs one SQL query on the Connection stored in page scope under id and puts the first column of
 * the first row, as a byte array, into page scope under res. Outcomes go to the page attribute
 * id+"_error": an empty string on success, otherwise a message, and the page always continues.
 * Only a missing query throws a JspException.
 */
package com.cj.dbtag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class is the handler for the setBlobQuery tag, which reads the
 * first column of the first row of a query as bytes into res
 */

public class setBlobQuery extends BodyTagSupport implements DB_const
{
   private String id;
   private String res;
   private String query;

   public setBlobQuery()
   {
     id=null;
     res=null;
     query=null;
   }

   public void setId(String _id)
   {
     id=_id;
   }

   public void setRes(String _res)
   {
     res=_res;
   }

   public void setQuery(String _query)
   {
     query=_query;
   }

   public int doEndTag() throws JspException
   {
     Connection connection;
     PreparedStatement statement;
     ResultSet results;

     // The query normally arrives from a nested setSQL tag calling setQuery before this end tag
     // runs.
     if (query==null)
     {
       throw new JspException("setBlobQuery tag: could not get SQL query.");
     }

     connection=(Connection) pageContext.getAttribute(id,PageContext.PAGE_SCOPE);
     if (connection==null)
     {
       pageContext.setAttribute(id+"_error","setBlobQuery: could not find a connection "+id,PageContext.PAGE_SCOPE);
       return EVAL_PAGE;
     }

     try
     {
       statement=connection.prepareStatement(query);
       results=statement.executeQuery();
       // An empty result leaves res unset and names the query in id_error.
       if (!results.next())
       {
         statement.close();
         pageContext.setAttribute(id+"_error","setBlobQuery: no row for "+query,PageContext.PAGE_SCOPE);
         return EVAL_PAGE;
       }
       pageContext.setAttribute(res,results.getBytes(1),PageContext.PAGE_SCOPE);
       statement.close();
     }
     catch(Exception e)
     {
       pageContext.setAttribute(id+"_error",e.toString(),PageContext.PAGE_SCOPE);
       return EVAL_PAGE;
     }

     // Clearing id_error marks success even if an earlier tag left a message there.
     pageContext.setAttribute(id+"_error","",PageContext.PAGE_SCOPE);
     // Resetting the fields lets a reused handler start without the old id, res or query.
     dropData();

     return EVAL_PAGE;
   }

   public void release()
   {
     dropData();
   }

   private void dropData()
   {
     id=null;
     res=null;
     query=null;
   }
}
