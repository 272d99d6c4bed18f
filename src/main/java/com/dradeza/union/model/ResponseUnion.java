package com.dradeza.union.model;

/**
 * The result of a UnionPay notification: errorCode, errorDesc and unionQueryId are its respCode,
 * respMsg and queryId; valid is read from the stored row.
 */
public class ResponseUnion extends CommonUnion
{
	private String errorCode;
	private String errorDesc;
	private String unionQueryId;
	private boolean valid;

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorDesc()
	{
		return errorDesc;
	}

	public void setErrorDesc(String errorDesc)
	{
		this.errorDesc = errorDesc;
	}

	public String getUnionQueryId()
	{
		return unionQueryId;
	}

	public void setUnionQueryId(String unionQueryId)
	{
		this.unionQueryId = unionQueryId;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}
	
}
