/*
 * Holds the fixed string codes shared by the payment code. UnionInterface writes IS_VALID_N when
 * it inserts a transaction and IS_VALID_Y once a response carries STATUS_SUCCESS. UnionService
 * builds the signed request from the signing, transaction, business, channel and currency codes,
 * and uses KEY_NAME_ALLOW_REDIRECT to filter notification fields.
 */
package com.dradeza.union.common;

public class CommonConstants 
{
		//============================================================================
		//IMPORTANT: Do not change following constants
		//============================================================================
        public static final String IS_VALID_Y  									= "Y";
        public static final String IS_VALID_N  									= "N";
        /**
         * A response error code equal to this value, compared case-insensitively, is what marks a
         * stored transaction valid with IS_VALID_Y.
         */
        public static final String STATUS_SUCCESS         						= "00";
        public static final String STATUS_FAILURE         						= "11";
        public static final String STATUS_PENDING         						= "22";
        
		/**
		 * Used both to sign the outgoing request and to create the auto-submit form.
		 */
		public static  String ENCODING_UTF8 									= "UTF-8";
		public static  String SIGN_METHOD_RSA    					            = "01"	;// signature with certification
        public static  String SIGN_METHOD_SHA256 								= "11"	;// signature with sha256
        public static  String SIGN_METHOD_SM3									= "12"	;// signature with sm3
        
        /**
         * Transaction Types
         */
        public static  String TRX_TYPE_SALES                                    = "01"  ;// purchase transaction
        
        /**
         * Transaction Sub-Types
         */
        public static  String TRX_SUB_TYPE_SALES_SELF_SERVICE                   = "01"  ;// self-help type
        public static  String TRX_SUB_TYPE_SALES_INSTALLMENT                    = "03"  ;// Installment;
        
        /**
         * Business Type
         */
        public static  String BIZ_TYPE                                          = "000201";
        
        /**
         * Channel Type
         */
        public static  String CHANNEL_TYPE                                      = "07";
        
        
        public static  String CURRENCY_CODE_CHINA                               = "156";// currency code CNY
        
        
        /**
         * A notification parameter with this name is left out of the map whose signature is
         * checked, matched regardless of case.
         */
        public static  String KEY_NAME_ALLOW_REDIRECT     						= "allowRedirect";
        

        //============================================================================

}
