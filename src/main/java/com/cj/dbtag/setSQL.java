package com.cj.dbtag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class is the handler for the setSQL tag, which is used to
 * provide a SQL query for an enclosing setQuery or setBlobQuery tag
 */

public class setSQL extends BodyTagSupport
{
   private String sBody;

   public setSQL()
   {
     sBody=null;
   }

   public int doStartTag() throws JspException
   {
     // Reset to empty so an empty body yields an empty query instead of an earlier value.
     sBody="";
     return EVAL_BODY_BUFFERED;
   }

   public int doAfterBody() throws JspException
   {
     BodyContent body=getBodyContent();

     if (body==null) sBody="";
     else
     {
       sBody=body.getString();
       // Trimming lets setQuery's startsWith checks for SELECT and "{" see the first keyword.
       sBody=sBody.trim();
     }

     return SKIP_BODY;
   }

   public int doEndTag() throws JspException
   {
     setQuery sq;
     setBlobQuery sbq;

     // The nearest setQuery wins. setBlobQuery is looked up only when there is no setQuery
     // ancestor.
     sq=(setQuery) findAncestorWithClass(this,setQuery.class);
     sbq=null;
     if (sq==null)
     {
       sbq=(setBlobQuery) findAncestorWithClass(this,setBlobQuery.class);
       if (sbq==null)
       {
         throw new JspException("setSQL: could not find an ancestor setQuery or setBlobQuery");
       }
     }

     if (sq!=null) sq.setQuery(sBody);
     else sbq.setQuery(sBody);

     return EVAL_PAGE;
   }

   public void release()
   {
     sBody=null;
   }
}
