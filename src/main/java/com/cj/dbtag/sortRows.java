/*
 * Sorts, in place, the row Vector that setQuery published under res, by one 1-based column and a
 * direction. It passes a RowComparator the column's type name, taken from the res_meta_data
 * Vector. The tag has no body; all work happens in doEndTag, after which direction, position and
 * res return to their defaults. Because the Vector itself is reordered, later tags reading res see
 * the new order.
 */
package com.cj.dbtag;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
 * This class is the handler for the sortRows tag
 */

public class sortRows extends BodyTagSupport implements DB_const
{
   private PageContext pageContext;
   private Tag parent;
   private String direction;
   private int position;
   private String res;

   public sortRows()
   {
     direction="ASC";
     position=1;
     res=null;
   }

   /**
    * Direction is upper-cased when set, so asc and ASC reach the comparator alike.
    */
   public void setDirection(String _direction)
   {
     direction=_direction.toUpperCase();
   }

   public String getDirection()
   {
     return direction;
   }

   public void setRes(String _res)
   {
     res=_res;
   }

   public String getRes()
   {
     return res;
   }

   public void setPosition(int _position)
   {
     position=_position;
   }

   public int getPosition()
   {
     return position;
   }

   public int doStartTag() throws JspException
   {
     return SKIP_BODY;
   }

   public int doEndTag() throws JspException
   {
     Vector rsData;
     Object[] firstRow;
     Vector rsMetaData;
     String position_type;

     rsData=(Vector) pageContext.getAttribute(res,PageContext.PAGE_SCOPE);
     if (rsData==null)
     {
       throw new JspException("sortRows: could not find ResultSet "+res);
     }

     if (rsData.size()==0) return EVAL_PAGE;

     firstRow=(Object[]) rsData.elementAt(0);
     // Position is checked against the first row's length, so it must lie between 1 and the column
     // count; an empty set has already returned without this check.
     if (position<=0 || position>firstRow.length)
     {
       throw new JspException("sortRows: Invalid position "+position);
     }

     rsMetaData=(Vector) pageContext.getAttribute(res+"_meta_data",PageContext.PAGE_SCOPE);
     if (rsMetaData==null)
     {
       throw new JspException("sortRows: could not find meta data for ResultSet "+res);
     }

	 // meta data holds name and type name pairs per column
	 position_type=(String) rsMetaData.elementAt(2*position-1);

     Collections.sort(rsData,new RowComparator(position,direction,position_type));

     dropData();

     return EVAL_PAGE;
   }

   public void release()
   {
     dropData();
   }

   private void dropData()
   {
     direction="ASC";
     position=1;
     res=null;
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
