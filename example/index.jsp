<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*, java.util.Vector" %>
<%@ taglib uri="urn:com.cj.dbtag" prefix="db" %>
<%
  Connection con=DriverManager.getConnection("jdbc:hsqldb:mem:example","SA","");
  pageContext.setAttribute("con",con);
%>
<db:setQuery id="con"><db:setSQL>
  CREATE TABLE IF NOT EXISTS item(id INT, name VARCHAR(20), data BLOB)
</db:setSQL></db:setQuery>
<db:transaction id="con">
  <db:setQuery id="con"><db:setSQL>DELETE FROM item</db:setSQL></db:setQuery>
  <db:setQuery id="con"><db:setSQL>
    INSERT INTO item VALUES (1,'apple',X'01'),(2,'pear',X'0203'),(3,'plum',X'040506'),(4,'fig',NULL)
  </db:setSQL></db:setQuery>
</db:transaction>
<db:setQuery id="con" res="rows" startRow="2" maxRows="3"><db:setSQL>
  SELECT id, name FROM item ORDER BY id
</db:setSQL></db:setQuery>
<db:sortRows res="rows" position="2" direction="DESC"/>
<db:setBlobQuery id="con" res="blob"><db:setSQL>SELECT data FROM item WHERE id=3</db:setSQL></db:setBlobQuery>
<html><body>
<h1>dbtag example</h1>
<table>
<% for (Object r : (Vector) pageContext.getAttribute("rows")) { Object[] row=(Object[]) r; %>
<tr><td><%= row[0] %></td><td><%= row[1] %></td></tr>
<% } %>
</table>
<p>blob length: <%= ((byte[]) pageContext.getAttribute("blob")).length %></p>
<p>con_error: "<%= pageContext.getAttribute("con_error") %>"</p>
</body></html>
<% con.close(); %>
