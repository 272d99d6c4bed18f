/*
 * Starts a demo merchant server. main builds the schema in a named in-memory Derby database, then
 * Jetty routes /pay and /notify to two servlets. Each servlet opens its own connection to that
 * database per request and hands it to UnionService. The schema has to be loaded before the server
 * starts, because both servlets rely on the table the script creates. Any checked failure inside a
 * servlet is rethrown as ServletException for Jetty to report.
 */
package com.dradeza.union.example;

import com.dradeza.union.common.CommonConstants;
import com.dradeza.union.model.PaymentUnion;
import com.dradeza.union.model.ResponseUnion;
import com.dradeza.union.service.UnionService;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Example merchant web app: embedded Jetty on port 8080 calls the library from two servlets, with
 * an in-memory embedded Derby database standing in for DB2, and the test settings and key pair.
 * GET /pay?orderId=..&amount=..[&redirect=1] writes the signed form, or the redirect string;
 * POST /notify hands UnionPay's notification to the library and writes the result.
 */
public class UnionExample
{
	private static final int PORT = 8080;
	private static final String DB_URL = "jdbc:derby:memory:example";

	public static void main(String[] args) throws Exception
	{
		// create=true makes the database on the first connect. Closing this connection leaves the
		// in-memory database alive for the life of the JVM, so later connections on DB_URL alone
		// reach it.
		try (Connection conn = DriverManager.getConnection(DB_URL + ";create=true"))
		{
			String sql = new String(UnionExample.class.getResourceAsStream("/union_interface.sql").readAllBytes(), "UTF-8");
			// JDBC execute takes one statement with no terminator, so every ';' is removed; this
			// works only while the script holds a single statement.
			conn.createStatement().execute(sql.replace(";", ""));
		}
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new PayServlet()), "/pay");
		context.addServlet(new ServletHolder(new NotifyServlet()), "/notify");
		Server server = new Server(PORT);
		server.setHandler(context);
		server.start();
		System.out.println("Listening on http://localhost:" + PORT + "/pay and /notify");
		server.join();
	}

	public static class PayServlet extends HttpServlet
	{
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{
			PaymentUnion payment = new PaymentUnion();
			payment.setOrderId(request.getParameter("orderId"));
			// A missing or non-numeric amount throws here, outside the try. amount=614.8 is in
			// major units and is sent as txnAmt 61480.
			payment.setAmount(Double.parseDouble(request.getParameter("amount")));
			payment.setCurrency(CommonConstants.CURRENCY_CODE_CHINA);
			payment.setTrxType(CommonConstants.TRX_TYPE_SALES);
			// Both the browser return and the background notification go to /notify, which handles
			// only POST.
			payment.setFrontUrl("http://localhost:" + PORT + "/notify");
			payment.setBackUrl("http://localhost:" + PORT + "/notify");
			// Any value selects the redirect string, even redirect=0 or an empty one.
			boolean redirect = request.getParameter("redirect") != null;
			try (Connection conn = DriverManager.getConnection(DB_URL))
			{
				UnionService service = new UnionService();
				String body = redirect ? service.getURL_Redirect(conn, payment) : service.getURL_HTML(conn, payment);
				response.setContentType(redirect ? "text/plain; charset=UTF-8" : "text/html; charset=UTF-8");
				response.getWriter().write(body);
			}catch (Exception e)
			{
				throw new ServletException(e);
			}
		}
	}

	public static class NotifyServlet extends HttpServlet
	{
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
		{
			try (Connection conn = DriverManager.getConnection(DB_URL))
			{
				ResponseUnion res = new UnionService().updateTransaction(conn, request);
				response.setContentType("text/plain; charset=UTF-8");
				response.getWriter().write("orderId=" + res.getOrderId() + " errorCode=" + res.getErrorCode() + " valid=" + res.isValid() + "\n");
			}catch (Exception e)
			{
				throw new ServletException(e);
			}
		}
	}
}
