/*
 * Exercises UnionService end to end against one shared in-memory Derby connection. Payments go
 * through getURL_HTML or getURL_Redirect, and their signed fields are parsed back and checked with
 * AcpService.validate. Notifications are built with AcpService.sign and fed in through a mock POST
 * request. row() reads the stored row to show the effect of each step, and recording() wraps the
 * connection to prove that every statement the service opened was closed. Rows persist across
 * tests, so each test uses its own order ids.
 */
package com.dradeza.union.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dradeza.union.common.CommonConstants;
import com.dradeza.union.common.SDKConfig;
import com.dradeza.union.model.PaymentUnion;
import com.dradeza.union.model.ResponseUnion;
import com.dradeza.union.utils.AcpService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Runs the jobs on embedded Derby (standing in for DB2) with the shipped schema, and the test key
 * pair as both the merchant's key and UnionPay's certificate.
 */
public class UnionServiceTest
{
	private static Connection conn;
	private UnionService service = new UnionService();

	@BeforeClass
	public static void createSchema() throws Exception
	{
		conn = DriverManager.getConnection("jdbc:derby:memory:union;create=true");
		String sql = new String(UnionServiceTest.class.getResourceAsStream("/union_interface.sql").readAllBytes(), "UTF-8");
		// Semicolons are stripped because execute takes a single statement with no terminator.
		conn.createStatement().execute(sql.replace(";", ""));
	}

	@Test
	public void formPostsSignedFieldsToFrontUrlAndInsertsPendingRow() throws Exception
	{
		List<Statement> statements = new ArrayList<Statement>();
		String html = service.getURL_HTML(recording(statements), payment("F1"));

		assertTrue(html.contains("action=\"" + new SDKConfig().getFrontRequestUrl() + "\""));
		Map<String, String> fields = new HashMap<String, String>();
		// Collects the name and value of each hidden input; a value stops at its first double
		// quote.
		Matcher input = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
		while (input.find())
		{
			fields.put(input.group(1), input.group(2));
		}
		// The 614.8 set by payment() arrives in cents.
		assertEquals("61480", fields.get("txnAmt"));
		// The parsed map also holds certId and signature. validate hashes every field except
		// signature, so a dropped or extra field would fail here.
		assertTrue(AcpService.validate(fields, "UTF-8"));
		// IS_VALID is N and QUERY_ID is SQL NULL, which getString returns as null and the
		// concatenation prints as "null".
		assertEquals("N null", row("F1"));
		assertAllClosed(statements);
	}

	@Test
	public void redirectCarriesFrontUrlAndEncodedSignedFields() throws Exception
	{
		String url = service.getURL_Redirect(conn, payment("R1"));

		// The redirect string is url=, then the front URL, then '&', then the signed query string.
		String prefix = "url=" + new SDKConfig().getFrontRequestUrl() + "&";
		assertTrue(url.startsWith(prefix));
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : url.substring(prefix.length()).split("&"))
		{
			String[] field = pair.split("=", 2);
			// Values were URL-encoded, so decoding restores the exact signed text, such as the '+'
			// and '=' in the Base64 signature.
			fields.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
		}
		assertEquals("61480", fields.get("txnAmt"));
		assertTrue(AcpService.validate(fields, "UTF-8"));
		assertEquals("N null", row("R1"));
	}

	@Test
	public void notificationWithRespCode00MarksOrderValid() throws Exception
	{
		// Creates the pending row that the notification will update.
		service.getURL_HTML(conn, payment("N1"));

		List<Statement> statements = new ArrayList<Statement>();
		ResponseUnion res = notify(recording(statements), notification("N1", "00", "Q1"));

		assertTrue(res.isValid());
		assertEquals("N1", res.getOrderId());
		assertEquals("00", res.getErrorCode());
		assertEquals("message00", res.getErrorDesc());
		assertEquals("Q1", res.getUnionQueryId());
		assertEquals("Y Q1", row("N1"));
		assertAllClosed(statements);
	}

	@Test
	public void tamperedNotificationFailsAndAllowRedirectAndEmptyFieldsAreDropped() throws Exception
	{
		service.getURL_HTML(conn, payment("T1"));

		Map<String, String> tampered = notification("T1", "00", "Q2");
		// Changed after signing, so the signature no longer matches and the row keeps N with no
		// query id.
		tampered.put("respMsg", "changed");
		assertFalse(notify(conn, tampered).isValid());
		assertEquals("N null", row("T1"));

		Map<String, String> extra = notification("T1", "00", "Q3");
		// Both are added after signing, yet the result is still valid: the service leaves
		// allowRedirect and empty-valued fields out of verification.
		extra.put("allowRedirect", "1");
		extra.put("reserved", "");
		assertTrue(notify(conn, extra).isValid());
		assertEquals("Y Q3", row("T1"));
	}

	@Test
	public void onlyRespCode00StoresYAndAYRowStaysFinal() throws Exception
	{
		service.getURL_HTML(conn, payment("S1"));

		// A verified respCode 01 stores N with its queryId but reports invalid. Once 00 has stored
		// Y, a later 01 still reports valid and leaves Y Q5 in place.
		assertFalse(notify(conn, notification("S1", "01", "Q4")).isValid());
		assertEquals("N Q4", row("S1"));
		assertTrue(notify(conn, notification("S1", "00", "Q5")).isValid());
		assertTrue(notify(conn, notification("S1", "01", "Q6")).isValid());
		assertEquals("Y Q5", row("S1"));
	}

	@Test
	public void failedInsertThrowsAndReturnsNoForm() throws Exception
	{
		service.getURL_HTML(conn, payment("D1"));

		// Reusing order D1 makes the insert fail, and the SQLException propagates instead of a
		// form being returned.
		assertThrows(SQLException.class, () -> service.getURL_HTML(conn, payment("D1")));
	}

	@Test
	public void mainPrintsCents()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures the output of main; the finally restores System.out even if main throws.
		System.setOut(new PrintStream(printed));
		try
		{
			UnionService.main(new String[0]);
		}finally
		{
			System.setOut(out);
		}
		assertEquals("61480", printed.toString().trim());
	}

	private static PaymentUnion payment(String orderId)
	{
		PaymentUnion payment = new PaymentUnion();
		payment.setOrderId(orderId);
		payment.setAmount(614.8);
		payment.setCurrency(CommonConstants.CURRENCY_CODE_CHINA);
		payment.setTrxType(CommonConstants.TRX_TYPE_SALES);
		payment.setFrontUrl("http://localhost/front");
		payment.setBackUrl("http://localhost/back");
		return payment;
	}

	/** The fields of a notification for the order, signed with the test key. */
	private static Map<String, String> notification(String orderId, String respCode, String queryId) throws Exception
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("encoding", "UTF-8");
		data.put("orderId", orderId);
		data.put("respCode", respCode);
		data.put("respMsg", "message" + respCode);
		data.put("queryId", queryId);
		// sign adds certId and signature, giving the same shape as a real notification.
		return AcpService.sign(data, "UTF-8");
	}

	private ResponseUnion notify(Connection db, Map<String, String> fields) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/notify");
		// Each field becomes a single-valued request parameter.
		request.setParameters(fields);
		return service.updateTransaction(db, request);
	}

	/** conn, adding each statement that it prepares to the list. */
	private static Connection recording(List<Statement> statements)
	{
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			// Every call goes to the shared conn. A failure there surfaces wrapped in
			// UndeclaredThrowableException rather than as SQLException.
			Object result = method.invoke(conn, args);
			if (result instanceof Statement)
				statements.add((Statement) result);
			return result;
		});
	}

	private static void assertAllClosed(List<Statement> statements) throws SQLException
	{
		// An empty list fails, so a path that prepared no statement cannot pass.
		assertFalse(statements.isEmpty());
		for (Statement statement : statements)
			assertTrue(statement.isClosed());
	}

	/** IS_VALID and QUERY_ID of the order's row. */
	private static String row(String orderId) throws SQLException
	{
		PreparedStatement select = conn.prepareStatement("SELECT IS_VALID, QUERY_ID FROM UNION_INTERFACE WHERE ORDER_ID=?");
		select.setString(1, orderId);
		ResultSet rs = select.executeQuery();
		// Fails the test if the order has no row.
		assertTrue(rs.next());
		return rs.getString(1) + " " + rs.getString(2);
	}
}
