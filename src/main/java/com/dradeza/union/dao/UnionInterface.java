/*
 * Persists card-payment transactions in the UNION_INTERFACE table through a caller-supplied JDBC
 * connection. A row is inserted with IS_VALID set to N when the payment request is built. It is
 * updated later from the response, keyed by ORDER_ID, and read back to decide whether the order is
 * valid. The class never commits, rolls back or closes the connection, so those steps stay with
 * the caller. Each method closes its own statement and result set in finally blocks, and any
 * failure while closing is ignored.
 */
package com.dradeza.union.dao;

import com.dradeza.union.common.CommonConstants;
import com.dradeza.union.model.PaymentUnion;
import com.dradeza.union.model.ResponseUnion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UnionInterface 
{
	  	private  Logger			log	= Logger.getLogger(UnionInterface.class);
	    
		public UnionInterface(){}

	    /**
	     * Insert the record into the database
	     *
	     * @param conn The database connection to use.
	     * @param pay PaymentUnion object
	     * @return the number of records affected
	     */
	    public int insertTransaction(Connection conn, PaymentUnion pay) throws SQLException
	    {
	            int updatedRecords = 0;
	            // Bind-parameter counter. It is pre-incremented, so the first placeholder gets
	            // index 1 and each later call takes the next position in column order.
	            int i = 0;
	            PreparedStatement sqlStatement = null;
	            
	            try
	            {
	                    // CREATE_DATETIME comes from the database clock, so only six values are
	                    // bound here.
	                    sqlStatement = conn.prepareStatement("INSERT INTO UNION_INTERFACE (ORDER_ID, " +
	                                    "TRX_TYPE, SHOPPER_REF_NO, CURRENCY, CHARGE_AMT, IS_VALID, CREATE_DATETIME)" +
	                                    " VALUES (?,?,?,?,?,?,CURRENT TIMESTAMP)");
	                
	                    sqlStatement.setString(++i,     pay.getOrderId());
		                sqlStatement.setString(++i,     pay.getTrxType());
		                sqlStatement.setString(++i,     pay.getShopperRefNo());
		                sqlStatement.setString(++i,     pay.getCurrency());
		                sqlStatement.setDouble(++i,     pay.getAmount());
		                // Every new row starts invalid. Only a later successful response can
		                // switch it to Y.
		                sqlStatement.setString(++i,     CommonConstants.IS_VALID_N);
	                
	                	updatedRecords = sqlStatement.executeUpdate();
	                	log.info(updatedRecords + "  transaction record inserted. Order ID[" + pay.getOrderId() + "]");
	                	         
	            }catch(SQLException s)
	            {         
	                    // Rethrown unchanged. The finally block still closes the statement first.
	                    throw s;
	            }finally
	            {
	            	if (sqlStatement != null)
	                    try
	                    {
	                            sqlStatement.close();
	                    }catch(SQLException e) {}
	            }
	
	            return updatedRecords;
	    }


	    
	    


	    /**
	     * Update record with status in the database
	     *
	     * @param conn The database connection to use.
	     * @param res The response received for the transaction
	     * @return the number of records affected
	     */
	    public int updateStatusByOrderNo(Connection conn, ResponseUnion res) throws SQLException
	    {
	            int updatedRecords = 0;
	            PreparedStatement sqlStatement = null;
	            
	            int i = 0;
	            try
	            {

	                    // The IS_VALID != 'Y' guard makes a valid row final. If an order is
	                    // already Y, a later notification updates 0 rows and leaves its query id
	                    // and error fields untouched.
	                    sqlStatement = conn.prepareStatement(" UPDATE UNION_INTERFACE SET QUERY_ID=?, ERROR_CODE=?, " +
	                                    "ERROR_DESC=?, " +
	                                    " IS_VALID=?, MODIFY_DATETIME=CURRENT TIMESTAMP" +
	                                    " WHERE ORDER_ID=? AND IS_VALID != ?");
	                
	                    sqlStatement.setString(++i,   	res.getUnionQueryId());
		                sqlStatement.setString(++i,   	res.getErrorCode());
		                sqlStatement.setString(++i,   	res.getErrorDesc());
		                // A response code of "00" writes Y. Any other code, such as "11", writes
		                // N, so the row can still be updated by a later response.
		                sqlStatement.setString(++i,		(res.getErrorCode().equalsIgnoreCase(CommonConstants.STATUS_SUCCESS)?CommonConstants.IS_VALID_Y:CommonConstants.IS_VALID_N));
		                sqlStatement.setString(++i, 	res.getOrderId());
		                sqlStatement.setString(++i, 	CommonConstants.IS_VALID_Y);
	                
	                	updatedRecords = sqlStatement.executeUpdate();
	                	// A logged count of 0 means either no row has this order id or the row was
	                	// already valid.
	                	log.info(updatedRecords + "  transaction status updated. Order No[" + res.getOrderId() + "]");

	            }catch(SQLException s)	{
	            	// Rethrown so the caller's notification handling fails and the status is not
	            	// silently left unrecorded.
	            	log.error("Update STATUS fail for Order No[" + res.getOrderId() + "]");
	            	log.error(s.getMessage(), s);
	            	throw s;
	            }finally
	            {
	            	if (sqlStatement != null)
	                    try
	                    {
	                            sqlStatement.close();
	                    }catch(SQLException e) {}
	            }

	            return updatedRecords;
	    }
	    
	    /**
	     * Returns true only if a row for the order exists and its IS_VALID is Y. A missing row
	     * gives false. A SQLException is logged and not rethrown, so it also gives false.
	     */
	    public boolean isTrxValid(Connection conn, String orderId)
	    {
	            boolean valid = false;
	            PreparedStatement sqlStatement = null;
	            ResultSet rs = null;
	            try
	            {
	                    sqlStatement = conn.prepareStatement("SELECT IS_VALID FROM UNION_INTERFACE WHERE ORDER_ID=? ");
	                    sqlStatement.setString(1, orderId);
	                    rs = sqlStatement.executeQuery();
	             
	                    // Only the first matching row is read.
	                    if (rs.next())
	                    	valid = rs.getObject("IS_VALID").equals(CommonConstants.IS_VALID_Y);

	            }catch(SQLException s)
	            {
	                   log.error(s.getMessage(), s);
	            }finally
	            {
	            	// The result set is closed before the statement that produced it.
	            	if (rs != null)
	                    try
	                    {
	                            rs.close();
	                    }catch(SQLException e) {}
	            	if (sqlStatement != null)
	                    try
	                    {
	                            sqlStatement.close();
	                    }catch(SQLException e) {}
	            }

	            return valid;
	    }

}
