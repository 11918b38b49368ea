/*
 * Wraps one ServiceExecutor call in an interface where each step returns a status code. start
 * builds the executor for a service code, the set methods add body fields to it, send executes it
 * and keeps the response, and the get methods read body fields from that response. Calls have to
 * follow this order, since the set methods and send use the executor made by start, and
 * getResponseRemark reads the response stored by send.
 */
package com.dalrevex.utils;

import com.dalrevex.config.Loader;
import com.dalrevex.error.UnionError;
import com.dalrevex.message.V002Resolver;
import com.dalrevex.service.ServiceExecutor;
import com.dalrevex.service.ServiceResponse;

public class UnionAPI {
	private ServiceExecutor executor;
	private ServiceResponse response;

	public UnionAPI() {
		Loader.getInstance();  // 初始化一些资源
	}
	
	/*
	* api.start("D0117", userInfo, sysID, appID);
	* api.setString(stringID, stringVal);
	* api.setInteger(integerID, integerVal);
	* api.setByte(byteID, byteVal, byteVal.length);	
	* ret = api.send();
	* stringVal = api.getString(stringID);
	* integerVal = api.getInteger(integerID);
	* byteVal =  api.getByte(byteID);
	* api.end();
	*
	* 注意：所有函数名称后的前缀为 api.
	*/
	
	public int start(String serviceCode, String userInfo) {
		// Unlike the four-argument form, this overload and the next do not check the code and
		// return 0 whenever they return normally.
		executor = ServiceExecutor.service(serviceCode).addHead("userInfo", userInfo);
        return 0; // NONE ERROR
	}
	
	public int start(String serviceCode) {
		executor = ServiceExecutor.service(serviceCode);
        return 0; // NONE ERROR
	}
	
	public int start(String serviceCode, String userInfo, String sysID, String appID) {
		// A blank code is rejected before any executor is built, so an executor from an earlier
		// start stays in place.
		if (UnionStr.isBlank(serviceCode)) {
			return UnionError.ERRCODEAPIPARAMETER.getCode();
		}
		executor = ServiceExecutor.service(serviceCode)
				.addHead("userInfo", userInfo)
				.addHead("sysID", sysID)
				.addHead("appID", appID);
        return 0; // NONE ERROR
	}
	
	// 设置解析类型为V002
	public void useV002() {
		this.executor.setMessageResolver(new V002Resolver());
	}
	
	public int setString(String fieldName, String fieldValue) {
		if (!UnionStr.isNotBlank(fieldName)) {
			return UnionError.ERRCODEAPIPARAMETER.getCode();
		}
		if (UnionStr.isNotBlank(fieldValue)) {
			this.executor.addBody(fieldName, fieldValue);
		} // fieldValue = "" 或 null 不送
		return 0; // NONE ERROR
	}
	
	public int setInteger(String fieldName, Integer fieldValue) {
		if (!UnionStr.isNotBlank(fieldName)) {
			return UnionError.ERRCODEAPIPARAMETER.getCode();
		}
		if (fieldValue != null) {
			this.executor.addBody(fieldName, fieldValue.intValue());
		} // fieldValue = null 不送
		return 0; // NONE ERROR
	}
	
	public int setByte(String fieldName, byte[] fieldValue, int fieldValueLen){
		// Null becomes an empty array before the length check. So null with length 0 sends an
		// empty field, while null with any other length is a parameter error.
		if (fieldValue == null) {
			fieldValue = new byte[0];
		}
		if (!UnionStr.isNotBlank(fieldName)) {
			return UnionError.ERRCODEAPIPARAMETER.getCode();
		}
		if (fieldValue.length != fieldValueLen) {
			return UnionError.ERRCODEAPIPARAMETER.getCode();
		}
		this.executor.addBody(fieldName, fieldValue);
		return 0; // NONE ERROR
	}
	
	public int send() {
		response = executor.execute();
		if (response.getHead() != null) {
			// A missing code defaults to "-1", which is not "000000", so it takes the getAsInt
			// path. "000000" maps to 0, as does a response with no head.
			if (!"000000".equals(response.getHead().getAsString("responseCode", "-1"))) {
				return response.getHead().getAsInt("responseCode");
			} else {
				return 0; // NONE ERROR
			}
		}
		return 0; // NONE ERROR
	}
	
	public String getResponseRemark() {
		if (response.getHead() != null) {
			return response.getHead().getAsString("responseRemark", "");
		} else {
			return null;
		}
	}
	
	public String getString(String fieldName) {
		if (!UnionStr.isNotBlank(fieldName)) {
			return null;
		}
		if (response != null && response.getBody() != null) {
			return response.getBody().getAsString(fieldName, "");
		} else {
			return null;
		}
	}

	public String getString(String fieldName, String defaultValue) {
		if (!UnionStr.isNotBlank(fieldName)) {
			return null;
		}
		if (response != null && response.getBody() != null) {
			return response.getBody().getAsString(fieldName, defaultValue);
		} else {
			return null;
		}
	}
	
	public Integer getInteger(String fieldName) {
		if (!UnionStr.isNotBlank(fieldName)) {
			// A blank name returns the parameter error code itself as the Integer value, where the
			// other getters return null.
			return UnionError.ERRCODEAPIPARAMETER.getCode();
		}
		if (response != null && response.getBody() != null) {
			return response.getBody().getAsInt(fieldName);
		} else {
			return null;
		}
	}
	
	public byte[] getByte(String fieldName){
		if (!UnionStr.isNotBlank(fieldName)) {
			return null;
		}
		if (response != null && response.getBody() != null) {
			return response.getBody().getAsBytes(fieldName, new byte[0]);
		} else {
			return null;
		}
	}

	public int end() {
        // Does no cleanup and only reports 0.
        return 0; // NONE ERROR
	}
	
}
