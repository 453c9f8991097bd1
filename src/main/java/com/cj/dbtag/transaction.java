/*
 * Groups the statements in the tag body into one transaction on the page-scoped Connection named
 * by id. doStartTag switches auto-commit off, and doEndTag commits and switches it back on. Each
 * of them writes id_error: empty on success, otherwise a message or the exception text. The two
 * calls must bracket the body, since statements that nested tags run on the same connection wait
 * for that commit.
 */
package com.cj.dbtag;

import java.sql.Connection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class is the handler for the transaction tag
 */

public class transaction extends TagSupport implements DB_const
{
   private PageContext pageContext;
   private Tag parent;
   private String id;

   public void setId(String _id)
   {
     id=_id;
   }

   public String getId()
   {
     return id;
   }

   public int doStartTag() throws JspException
   {
     Connection connection;

     connection=(Connection) pageContext.getAttribute(id,PageContext.PAGE_SCOPE);
     // Without the connection the body is skipped, so no nested statements run.
     if (connection==null)
     {
       pageContext.setAttribute(id+"_error","Could not find connection "+id,PageContext.PAGE_SCOPE);
       return SKIP_BODY;
     }

     try
     {
       connection.setAutoCommit(false);
     }
     catch(Exception e)
     {
       // If auto-commit cannot be switched off the body still runs, with the failure kept in
       // id_error.
       pageContext.setAttribute(id+"_error",e.toString(),PageContext.PAGE_SCOPE);
       return EVAL_BODY_INCLUDE;
     }

     pageContext.setAttribute(id+"_error","",PageContext.PAGE_SCOPE);

     return EVAL_BODY_INCLUDE;
   }

   public int doEndTag() throws JspException
   {
     Connection connection;

     connection=(Connection) pageContext.getAttribute(id,PageContext.PAGE_SCOPE);
     if (connection==null)
     {
       pageContext.setAttribute(id+"_error","Could not find connection "+id,PageContext.PAGE_SCOPE);
       return EVAL_PAGE;
     }

     try
     {
       // The commit comes before auto-commit is switched back on. Nothing here rolls back, so
       // work done in the body is committed even if a nested tag reported an error.
       connection.commit();
       connection.setAutoCommit(true);
     }
     catch(Exception e)
     {
       pageContext.setAttribute(id+"_error",e.toString(),PageContext.PAGE_SCOPE);
       return EVAL_PAGE;
     }

     pageContext.setAttribute(id+"_error","",PageContext.PAGE_SCOPE);

     return EVAL_PAGE;
   }

   public void release()
   {
     id=null;
   }

   public void setPageContext(PageContext _pageContext)
   {
     pageContext=_pageContext;
   }

   public void setParent(Tag _parent)
   {
     parent=_parent;
   }

   public Tag getParent()
   {
     return parent;
   }
}
