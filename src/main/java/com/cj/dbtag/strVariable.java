package com.cj.dbtag;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tells the JSP compiler to create a String variable,
 * named by the id attribute, available after the tag ends
 */

public class strVariable extends TagExtraInfo
{
   public VariableInfo[] getVariableInfo(TagData data)
   {
     String id=data.getAttributeString("id");
     // Without an id attribute no variable is declared.
     if (id==null) return null;

     // true declares a new variable, and AT_END makes it visible only after the end tag.
     VariableInfo[] info={new VariableInfo(id, "java.lang.String", true, VariableInfo.AT_END)};

     return info;
   }
}
