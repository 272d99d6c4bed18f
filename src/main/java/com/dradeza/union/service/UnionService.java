package com.dradeza.union.service;

import com.dradeza.union.common.CommonConstants;
import com.dradeza.union.common.SDKConfig;
import com.dradeza.union.dao.UnionInterface;
import com.dradeza.union.model.PaymentUnion;
import com.dradeza.union.model.ResponseUnion;
import com.dradeza.union.utils.AcpService;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class UnionService
{
		private Logger log = Logger.getLogger(UnionService.class);
	
		public UnionService() {	}

		/**
		 * Shows the cents conversion: 614.8 * 100 is not exact in double, but the pattern rounds
		 * it to "61480".
		 */
		public static void main(String[] args)
		{
			DecimalFormat   df = new DecimalFormat( "##########" );
			double amount = 614.8;

			System.out.println(df.format((amount * 100)));
		}
		
		/**
		 * To get the sign html
		 * 
		 * @param conn
		 * @param payment
		 * @return  auto-submit form html
		 * @throws Exception
		 */
		public String getURL_HTML(Connection conn, PaymentUnion payment) throws Exception  {

			String html = null;
			try	{
				SDKConfig config = new SDKConfig();
				Map<String, String> submitFormData =  AcpService.sign(getRequestData(config, payment), CommonConstants.ENCODING_UTF8);  
				String requestFrontUrl = config.getFrontRequestUrl(); 
				html = AcpService.createAutoFormHtml(requestFrontUrl, submitFormData, CommonConstants.ENCODING_UTF8);
				
				// The row is inserted only after signing and form building succeed. If the insert
				// fails, no form is returned.
				new UnionInterface().insertTransaction(conn, payment);
				System.out.println("html[" + html +"]");
			}catch (Exception e) {
				log.error(e.getMessage(), e);
				throw e;
			}
			
			return html;
		}

		/**
		 * To get the url encode string
		 * 
		 * @param conn
		 * @param payment
		 * @return  url format
		 * @throws Exception
		 */
		public String getURL_Redirect(Connection conn, PaymentUnion payment) throws Exception  {

			StringBuilder url = new StringBuilder();
			try	{
				SDKConfig config = new SDKConfig();
				url.append("url=");
				url.append(config.getFrontRequestUrl());
				url.append("&");
				url.append(AcpService.getSign(getRequestData(config, payment), CommonConstants.ENCODING_UTF8));
				
				// Same ordering as getURL_HTML: sign first, then insert the pending row.
				new UnionInterface().insertTransaction(conn, payment);
				System.out.println("url[" + url +"]");
			}catch (Exception e) {
				log.error(e.getMessage(), e);
				throw e;
			}
			
			return url.toString();
		}
		
		private Map<String, String> getRequestData(SDKConfig config, PaymentUnion payment)	{
			DecimalFormat   df = new DecimalFormat( "##########" );

			Map<String, String> requestData = new HashMap<String, String>();

			/***银联全渠道系统，产品参数，除了encoding自行选择外其他不需修改***/
			requestData.put("version",  				config.getVersion());     					//version MUST  			UnionPay version number
			requestData.put("encoding", 				CommonConstants.ENCODING_UTF8);					                                        //encoding MUST  			character set encoding method
			requestData.put("signMethod",  				CommonConstants.SIGN_METHOD_RSA);			//sign method
			requestData.put("txnType",  				CommonConstants.TRX_TYPE_SALES);            //transaction type MUST
			requestData.put("txnSubType",  				CommonConstants.TRX_SUB_TYPE_SALES_SELF_SERVICE);            //transaction sub type MUST
			requestData.put("bizType",  				CommonConstants.BIZ_TYPE);                  //business type MUST
			requestData.put("channelType",  			CommonConstants.CHANNEL_TYPE);                     //channel type MUST

			/***后台上送使用的参数***/    
			requestData.put("merId",                	config.getMerchantId());           		//merchant number MUST
			requestData.put("accessType",               "0");                                   //access type MUST             

			/***商户相关信息***/
			requestData.put("orderId",              	payment.getOrderId());                    //orderId MUST
			// Server local time, to the second, e.g. 20240101120000 for 12:00:00.
			requestData.put("txnTime",              	new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));//Transaction time Order sending time MUST

			/***订单金额货币相关信息***/
			requestData.put("currencyCode",         	CommonConstants.CURRENCY_CODE_CHINA);              //currency code MUST        CNY: 156
			// DecimalFormat rounds half-even to a whole number with no grouping, which absorbs
			// floating-point error: 614.8 becomes "61480".
			requestData.put("txnAmt",               	df.format(payment.getAmount() * 100));//transaction amount MUST  in cents, no decimal point

			/***前台通知地址 ***/
			requestData.put("frontUrl",             	payment.getFrontUrl());       //front URL MUST  After successful payment, the link back to the merchant front address  web page jump

			/***后台通知地址 ***/
			requestData.put("backUrl",                	payment.getBackUrl());        //back end URL MUST   After successful payment, the link back to the merchant back address  Web page back end
            
			return  requestData;
	    }

		/**
		 * Update transaction status after get response from Union Pay
		 * 
		 * @param conn
		 * @param request
		 * @return
		 * @throws Exception
		 */
		public ResponseUnion updateTransaction(Connection conn, HttpServletRequest request) throws Exception {
			
			ResponseUnion res = null;
			try	{
				UnionInterface db = new UnionInterface();

				String encoding = request.getParameter("encoding");
			    
				Map<String, String> reqParam = getAllRequestParam(request);
			    Map<String, String> validateData = null;
			    if (null != reqParam && !reqParam.isEmpty()) {
			        Iterator<Map.Entry<String, String>> it = reqParam.entrySet().iterator();
			        validateData = new HashMap<String, String>(reqParam.size());
			        while (it.hasNext()) {
			            Map.Entry<String, String> e = it.next();
			            String key = e.getKey();
			            String value = e.getValue();
			            // Each value is encoded and decoded again with the charset named in the
			            // request's own encoding parameter.
			            value = new String(value.getBytes(encoding), encoding);
			            if(!key.equalsIgnoreCase(CommonConstants.KEY_NAME_ALLOW_REDIRECT))
			            {
			            	validateData.put(key, value);
			            }
			        }
			    }
			    
				res = new ResponseUnion();
				res.setValid(false);
			    //response  parameter list
			    res.setOrderId(validateData.get("orderId")); //other response parameters
			    res.setErrorCode(validateData.get("respCode")); 
			    res.setErrorDesc(validateData.get("respMsg")); 
			    res.setUnionQueryId(validateData.get("queryId")); 
			   
			    //validate data from UnionPay. Verify signature only
			    if (AcpService.validate(validateData, encoding)){
			        db.updateStatusByOrderNo(conn, res);
			    }else{
			    	log.error("VALIDATION FAIL. OrderId[" + res.getOrderId() + "]");
			    }

			    // valid comes from the stored row, not from this notification. An order already
			    // set to 'Y' stays valid even if this call failed validation.
			    res.setValid(db.isTrxValid(conn, res.getOrderId()));
				    
			}catch (Exception e) {
				log.error(e.getMessage(), e);
				throw e;
			}
			
			return res;
		}
		
	    /**
	     * Get All fields passed by Union Pay
	     * 
	     * @param request
	     * @return
	     * @throws UnsupportedEncodingException
	     */
	    private Map<String, String> getAllRequestParam(HttpServletRequest request) throws UnsupportedEncodingException
	    {
	        Map<String, String> res = new HashMap<String, String>();
	        Enumeration<String> paramNames = request.getParameterNames();
		    System.out.println("**************** temp[" + paramNames + "] ********************");
	        if (null != paramNames) 
	        {
	            while (paramNames.hasMoreElements()) 
	            {
	                String name = paramNames.nextElement();
	                // Form decoding turns '+' into a space; this restores '+', so Base64 values
	                // such as the signature match what was signed.
	                String value = request.getParameter(name).replace(" ", "+");
	    		    System.out.println("en[" + name + "]. value[" + value + "].");
	                res.put(name, value);
	                // Empty parameters are removed, so they are never part of the data passed to
	                // signature validation.
	                if (null == res.get(name) || "".equals(res.get(name))) 
	                    res.remove(name);
	            }
	        }
		    System.out.println("**************** END ********************");
	        
	        return res;
	    }
}
