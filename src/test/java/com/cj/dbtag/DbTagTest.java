/*
 * Exercises the tag handlers against a fresh HSQLDB in-memory database through Spring mock servlet
 * and JSP objects, calling their lifecycle methods in the order a container would. setUp builds a
 * five-row item table and a page whose attribute db holds the connection, and tearDown drops the
 * schema, so each test starts from the same data. Helpers build a setQuery under id db, feed it
 * SQL through a nested setSQL body, and read back the row Vector, one column of it, or db_error.
 * The tests cover paged selects, updates, bound parameters, stored procedures, session and
 * application caching, errors, BLOB reads, sorting, transactions and the strVariable declaration.
 */
package com.cj.dbtag;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * Drives the tag handlers as a JSP container does, on an HSQLDB in-memory database
 */

public class DbTagTest
{
   @Rule
   public TemporaryFolder folder=new TemporaryFolder();

   private Connection connection;
   private MockServletContext servletContext;
   private MockHttpSession session;
   private PageContext pageContext;

   @Before
   public void setUp() throws Exception
   {
     // The named mem database lives in the JVM, so a second getConnection with the same URL sees
     // the same data, which the transaction test relies on.
     connection=DriverManager.getConnection("jdbc:hsqldb:mem:test","SA","");
     Statement st=connection.createStatement();
     st.execute("CREATE TABLE item(n INT, s VARCHAR(20), b BLOB, c CLOB, d DATE)");
     // One row has a null n and one a null s, so sorting and filtering meet null values.
     st.execute("INSERT INTO item(n,s) VALUES (1,'b'),(2,'a'),(3,'c'),(4,null),(null,'d')");
     st.close();
     servletContext=new MockServletContext();
     session=new MockHttpSession(servletContext);
     newPage();
   }

   @After
   public void tearDown() throws Exception
   {
     // Dropping everything lets the next setUp create the item table again from scratch.
     connection.createStatement().execute("DROP SCHEMA PUBLIC CASCADE");
     connection.close();
   }

   /**
    * Each call makes a new request and page context over the same session and servlet context, so
    * page attributes start empty while session and application attributes survive; the cache test
    * uses this to stand for a second page view.
    */
   private void newPage()
   {
     MockHttpServletRequest request=new MockHttpServletRequest(servletContext);
     request.setSession(session);
     pageContext=new MockPageContext(servletContext,request);
     pageContext.setAttribute("db",connection);
   }

   /**
    * Id db matches the page attribute newPage sets; res may be null, as for procedure calls and
    * transactional inserts.
    */
   private setQuery query(String res)
   {
     setQuery tag=new setQuery();
     tag.setPageContext(pageContext);
     tag.setParent(null);
     tag.setId("db");
     tag.setRes(res);
     return tag;
   }

   // Runs a setSQL tag with the given body inside parent, then the parent's end tag.
   private void run(Tag parent, String sql) throws JspException
   {
     assertEquals(Tag.EVAL_PAGE,runSQL(parent,sql));
     assertEquals(Tag.EVAL_PAGE,parent.doEndTag());
   }

   /**
    * Calls parent.doStartTag, then the setSQL child's start, body and end, and returns the child's
    * end result. The body is padded with a newline and spaces around the SQL. With a null parent
    * the child has no ancestor to hand the SQL to and throws.
    */
   private int runSQL(Tag parent, String sql) throws JspException
   {
     if (parent!=null) parent.doStartTag();
     setSQL tag=new setSQL();
     tag.setPageContext(pageContext);
     tag.setParent(parent);
     tag.doStartTag();
     tag.setBodyContent(new MockBodyContent("\n  "+sql+"\n",new MockHttpServletResponse()));
     tag.doAfterBody();
     return tag.doEndTag();
   }

   private Vector rows(String res)
   {
     return (Vector) pageContext.getAttribute(res);
   }

   private Object[] column(String res, int index)
   {
     Vector rows=rows(res);
     Object[] values=new Object[rows.size()];
     for(int i=0;i<values.length;i++) values[i]=((Object[]) rows.elementAt(i))[index];
     return values;
   }

   private String error()
   {
     return (String) pageContext.getAttribute("db_error");
   }

   @Test
   public void selectPagesThroughRows() throws Exception
   {
     run(query("rows"),"SELECT n, s FROM item ORDER BY s");
     assertEquals("",error());
     assertEquals(5,rows("rows").size());
     // rows_current starts at 0, and rows_meta_data alternates each column's name and type name.
     assertEquals(0,pageContext.getAttribute("rows_current"));
     assertEquals(Arrays.asList("N","INTEGER","S","VARCHAR"),pageContext.getAttribute("rows_meta_data"));

     setQuery tag=query("page");
     tag.setStartRow("2");
     tag.setMaxRows("2");
     // startRow is 1-based and maxRows caps the count: of 1, 2, 3 and 4, starting at row 2 and
     // taking 2 rows gives 2 and 3.
     run(tag,"SELECT n FROM item WHERE n IS NOT NULL ORDER BY n");
     assertArrayEquals(new Object[]{2,3},column("page",0));

     // Non-numeric text, a start row of 0 and a maxRows of -2 each make setQuery throw instead of
     // reporting through db_error.
     String[][] invalid={{"x","1"},{"0","1"},{"1","x"},{"1","-2"}};
     for(int i=0;i<invalid.length;i++)
     {
       tag=query("page");
       tag.setStartRow(invalid[i][0]);
       tag.setMaxRows(invalid[i][1]);
       try
       {
         run(tag,"SELECT n FROM item");
         fail("accepted startRow "+invalid[i][0]+" maxRows "+invalid[i][1]);
       }
       catch(JspException e)
       {
         assertTrue(e.getMessage().startsWith("setQuery: invalid value"));
       }
     }
   }

   @Test
   public void updatePutsCountInRes() throws Exception
   {
     // n<3 matches the rows with 1 and 2; the row with a null n fails the comparison, so the count
     // is 2.
     run(query("count"),"UPDATE item SET s='z' WHERE n<3");
     assertEquals(2,pageContext.getAttribute("count"));
     assertEquals("",error());
   }

   @Test
   public void parametersAreBound() throws Exception
   {
     File blob=folder.newFile();
     Files.write(blob.toPath(),new byte[]{1,2,3});
     File clob=folder.newFile();
     Files.write(clob.toPath(),"text".getBytes("US-ASCII"));

     // Types are named by strings; BLOB and CLOB take a file path whose contents are bound, and
     // DATE takes yyyy-MM-dd text.
     setQuery tag=query("count");
     tag.setParameter(1,"INT","7");
     tag.setParameter(2,"STRING","seven");
     tag.setParameter(3,"BLOB",blob.getPath());
     tag.setParameter(4,"CLOB",clob.getPath());
     tag.setParameter(5,"DATE","2024-02-29");
     run(tag,"INSERT INTO item VALUES (?,?,?,?,?)");
     assertEquals("",error());
     ResultSet rs=connection.createStatement().executeQuery("SELECT s, b, c, d FROM item WHERE n=7");
     assertTrue(rs.next());
     assertEquals("seven",rs.getString(1));
     assertArrayEquals(new byte[]{1,2,3},rs.getBytes(2));
     assertEquals("text",rs.getString(3));
     assertEquals("2024-02-29",rs.getDate(4).toString());

     tag=query("count");
     // A missing file and non-numeric INT text are reported in db_error rather than thrown.
     tag.setParameter(1,"BLOB",new File(folder.getRoot(),"missing").getPath());
     run(tag,"UPDATE item SET b=?");
     assertTrue(error().contains("could not open file"));

     tag=query("count");
     tag.setParameter(1,"INT","seven");
     run(tag,"UPDATE item SET n=?");
     assertTrue(error().contains("NumberFormatException"));
   }

   @Test
   public void storedProcedureReturnsStatement() throws Exception
   {
     connection.createStatement().execute("CREATE PROCEDURE twice(IN a INT, OUT b INT) BEGIN ATOMIC SET b=a*2; END");
     // An output parameter makes the tag store its CallableStatement under res for the page to
     // read; 21 doubled gives 42.
     setQuery tag=query("call");
     tag.setParameter(1,"INT","21");
     tag.setOutputParameter(2,Types.INTEGER);
     run(tag,"{call twice(?,?)}");
     assertEquals("",error());
     assertEquals(42,((CallableStatement) pageContext.getAttribute("call")).getInt(2));

     // Output parameters without a res throw, since the statement has nowhere to go; the call to
     // mark shows that without output parameters res may be null.
     tag=query(null);
     tag.setOutputParameter(2,Types.INTEGER);
     try
     {
       run(tag,"{call twice(?,?)}");
       fail("call without res accepted");
     }
     catch(JspException e)
     {
       assertTrue(e.getMessage().contains("res"));
     }

     connection.createStatement().execute("CREATE PROCEDURE mark() MODIFIES SQL DATA INSERT INTO item(n) VALUES (6)");
     run(query(null),"{call mark()}");
     assertEquals("",error());
   }

   @Test
   public void cacheServesRowsWithoutConnection() throws Exception
   {
     String[] scopes={"SESSION","APPLICATION"};
     for(int i=0;i<scopes.length;i++)
     {
       // The first page fills the cache from the database; the second removes db, so its rows can
       // only come from the cache, and db_error staying unset shows the connection was never
       // looked up.
       newPage();
       setQuery tag=query("rows");
       tag.setCache("k",scopes[i],60);
       run(tag,"SELECT n FROM item WHERE n=1");

       newPage();
       pageContext.removeAttribute("db");
       tag=query("rows");
       tag.setCache("k",scopes[i],60);
       run(tag,"SELECT n FROM item WHERE n=1");
       assertNull(error());
       assertArrayEquals(scopes[i],new Object[]{1},column("rows",0));
     }
     // Each scope holds its cache under the prefix dbtaglibcache2002 followed by the key.
     assertNotNull(session.getAttribute("dbtaglibcache2002k"));
     assertNotNull(servletContext.getAttribute("dbtaglibcache2002k"));

     // With refresh 0 the cache is never valid, so the query needs the connection.
     pageContext.removeAttribute("db");
     setQuery tag=query("rows");
     tag.setCache("k0","APPLICATION",0);
     run(tag,"SELECT n FROM item");
     assertEquals("setQuery: could not find a connection db",error());

     tag=query("rows");
     tag.setCache("k","SESSION",60);
     try
     {
       // Caching is only accepted for a SELECT, so a DELETE with a cache set throws.
       run(tag,"DELETE FROM item");
       fail("cache accepted for DELETE");
     }
     catch(JspException e)
     {
       assertEquals("setQuery: Could not set cache for this query",e.getMessage());
     }
   }

   @Test
   public void errorsLandInIdError() throws Exception
   {
     // SQL errors reach db_error as text that begins with the driver's exception class name.
     run(query("rows"),"SELECT nothing FROM nowhere");
     assertTrue(error().startsWith("java.sql.SQLSyntaxErrorException"));

     pageContext.removeAttribute("db");
     run(query("rows"),"SELECT n FROM item");
     assertEquals("setQuery: could not find a connection db",error());
   }

   @Test
   public void blobQueryReadsBytes() throws Exception
   {
     // X'0A0B0C' holds the bytes 10, 11 and 12.
     connection.createStatement().execute("UPDATE item SET b=X'0A0B0C' WHERE n=1");
     setBlobQuery tag=new setBlobQuery();
     tag.setPageContext(pageContext);
     tag.setId("db");
     tag.setRes("blob");
     run(tag,"SELECT b FROM item WHERE n=1");
     assertEquals("",error());
     assertArrayEquals(new byte[]{10,11,12},(byte[]) pageContext.getAttribute("blob"));

     tag=new setBlobQuery();
     tag.setPageContext(pageContext);
     tag.setId("db");
     tag.setRes("blob");
     run(tag,"SELECT b FROM item WHERE n=99");
     assertTrue(error().startsWith("setBlobQuery: no row"));

     try
     {
       // A setSQL with no setQuery or setBlobQuery ancestor throws.
       runSQL(null,"SELECT b FROM item");
       fail("setSQL without setQuery or setBlobQuery accepted");
     }
     catch(JspException e)
     {
       assertTrue(e.getMessage().contains("could not find an ancestor"));
     }
   }

   /**
    * sortRows acts on the rows attribute, skips any body and lets the page continue.
    */
   private void sort(int position, String direction) throws JspException
   {
     sortRows tag=new sortRows();
     tag.setPageContext(pageContext);
     tag.setParent(null);
     tag.setRes("rows");
     tag.setPosition(position);
     tag.setDirection(direction);
     assertEquals(Tag.SKIP_BODY,tag.doStartTag());
     assertEquals(Tag.EVAL_PAGE,tag.doEndTag());
   }

   @Test
   public void sortRowsOrdersByColumn() throws Exception
   {
     // The upper-case B shows that strings sort by character code, where B comes before a.
     connection.createStatement().execute("INSERT INTO item(n,s) VALUES (10,'B')");
     run(query("rows"),"SELECT n, s FROM item");

     sort(1,"asc");
     // Nulls come first ascending and last descending, because descending negates every
     // comparison, including those with null.
     assertArrayEquals(new Object[]{null,1,2,3,4,10},column("rows",0));
     sort(1,"desc");
     assertArrayEquals(new Object[]{10,4,3,2,1,null},column("rows",0));
     sort(2,"asc");
     assertArrayEquals(new Object[]{null,"B","a","b","c","d"},column("rows",1));
     sort(2,"DESC");
     assertArrayEquals(new Object[]{"d","c","b","a","B",null},column("rows",1));

     try
     {
       // Position is 1-based, so 3 lies past the two selected columns.
       sort(3,"ASC");
       fail("position 3 of 2 columns accepted");
     }
     catch(JspException e)
     {
       assertEquals("sortRows: Invalid position 3",e.getMessage());
     }
   }

   @Test
   public void transactionCommitsBody() throws Exception
   {
     // Like drivers that keep to JDBC here, this connection refuses commit() in auto-commit mode.
     pageContext.setAttribute("db",Proxy.newProxyInstance(getClass().getClassLoader(),new Class[]{Connection.class},(proxy,method,args)->
     {
       // Every other call passes straight to the real connection, so the test fails unless
       // transaction turns auto-commit off before it commits.
       if (method.getName().equals("commit") && connection.getAutoCommit()) throw new SQLException("commit in auto-commit mode");
       return method.invoke(connection,args);
     }));
     transaction tag=new transaction();
     tag.setPageContext(pageContext);
     tag.setId("db");
     // The start tag turns auto-commit off and includes the body directly.
     assertEquals(Tag.EVAL_BODY_INCLUDE,tag.doStartTag());
     assertFalse(connection.getAutoCommit());
     setQuery insert=query(null);
     // The nested insert reaches the proxy through the page attribute db.
     insert.setParent(tag);
     run(insert,"INSERT INTO item(n) VALUES (5)");
     assertEquals(Tag.EVAL_PAGE,tag.doEndTag());
     assertEquals("",error());
     // The end tag commits and turns auto-commit back on; a separate connection then counts the
     // committed row.
     assertTrue(connection.getAutoCommit());
     Connection other=DriverManager.getConnection("jdbc:hsqldb:mem:test","SA","");
     ResultSet rs=other.createStatement().executeQuery("SELECT COUNT(*) FROM item WHERE n=5");
     rs.next();
     assertEquals(1,rs.getInt(1));
     other.close();

     pageContext.removeAttribute("db");
     tag=new transaction();
     tag.setPageContext(pageContext);
     tag.setId("db");
     // Without a connection the transaction skips its body and puts a message without the setQuery
     // prefix in db_error.
     assertEquals(Tag.SKIP_BODY,tag.doStartTag());
     assertEquals("Could not find connection db",error());
   }

   @Test
   public void strVariableDeclaresStringById()
   {
     Hashtable attributes=new Hashtable();
     // Without an id attribute strVariable declares nothing and returns null.
     assertNull(new strVariable().getVariableInfo(new TagData(attributes)));
     attributes.put("id","name");
     // With id name it declares one new String variable called name, visible after the end tag.
     VariableInfo[] info=new strVariable().getVariableInfo(new TagData(attributes));
     assertEquals(1,info.length);
     assertEquals("name",info[0].getVarName());
     assertEquals("java.lang.String",info[0].getClassName());
     assertTrue(info[0].getDeclare());
     assertEquals(VariableInfo.AT_END,info[0].getScope());
   }
}
