/*
 * Holds a user's profile for submission and validates it. checkParams tests the fields in a fixed
 * order and returns the code of the first one that fails, or UserInfoError_No. It also replaces a
 * null sex or haveHeartDisease with its default, so a check can change the object. openId,
 * realName and userName must be non-empty and within their length limits. Optional strings are
 * checked only when non-empty.
 */
package com.calnenex.osdk;

import com.calnenex.http.util.UrlValidator;

/**
 * 用户信息
 */
public class UserInfo {
    
	/** 性别 */
	public enum SEX {		
		SECRET	("0"),	//保密
		MALE	("1"),	//男
		FAMALE	("2");	//女
		
		/**
		 * The string code of each constant, set by its constructor.
		 */
		String code = "";
		SEX( String code ){
			this.code = code;
		}
	};
	/** 是否有心脏病 */
	public enum HEART_DISEASE {
		UNKNOW	("0"),	//未知
		NO		("1"),	//无
		YES		("2");	//有
		
		String code = "";
		HEART_DISEASE( String code ){
			this.code = code;
		}
	};
	public enum UserInfoError {
		
		UserInfoError_OpenId, //唯一标识，长度≤45位，必填
		
		UserInfoError_RealName, //真实姓名，长度≤20位，必填
		
		UserInfoError_Phone, //手机号码，匹配手机号码规则，选填
		
		UserInfoError_Cid, //身份证号，长度≤19位，选填
		
		UserInfoError_Email, //邮箱，长度≤50位，匹配邮箱规则，选填
		
		UserInfoError_Addr, //地址，长度≤30，选填
		
		UserInfoError_Age, //年龄，≥0，选填
		
		UserInfoError_MedicalHistory, //病史，长度≤10，选填
		
		UserInfoError_Appeal, //诉求，长度≤50，选填
		
		UserInfoError_Height, //身高，≥0，选填
		
		UserInfoError_Weight, //体重，≥0，选填
		
		UserInfoError_UserName, //用户名，长度≤50，必填
		
		UserInfoError_No //正确填写
	};
	
	private static final boolean VALIDATION_ENABLED = false;
	
	/** <b>必填</b>唯一标识，最大长度：45 */
	public String openId;

	/** <b>必填</b>真实姓名，最大长度：20 */
	public String realName;
	
	/** 性别 */
	public SEX sex = SEX.SECRET;

	/** 手机号，选填，需匹配手机号码规则 */
	public String phone;
	
	/** 身份证号，选填，最大长度：19 */
	public String cid;
	
	/** 邮箱，选填 */
	public String email;
	
	/** 地址，选填 */
	public String addr;
	
	/** 年龄，选填 */
	public int age = 0;
	
	/** 病史，选填 */
	public String medicalHistory;
	
	/** 诉求，选填 */
	public String appeal;
	
	/** 身高，选填 */
	public int height = 0;
	
	/** 体重，选填 */
	public int weight = 0;
	
	/** 是否有心脏病，默认为未知 */
	public HEART_DISEASE haveHeartDisease = HEART_DISEASE.UNKNOW;

	/** <b>必填</b>用户名，最大长度：50 */
	public String userName;
	
	/**
	 * Only the first failure is reported. For example, an empty openId together with a malformed
	 * email returns UserInfoError_OpenId alone.
	 */
	public UserInfoError checkParams(){
		if( UrlValidator.isEmpty(openId) || UrlValidator.isTooLong(openId, 45, false) ){
			return UserInfoError.UserInfoError_OpenId;
		}
		if( UrlValidator.isEmpty(realName) || UrlValidator.isTooLong(realName, 20, false) ){
			return UserInfoError.UserInfoError_RealName;
		}		
		if( UrlValidator.isEmpty(userName) || UrlValidator.isTooLong(userName, 50, false) ){
			return UserInfoError.UserInfoError_UserName;
		}
		// A null sex is set to its default rather than reported as an error.
		if( sex == null ){
			sex = SEX.SECRET;
		}
		if( !UrlValidator.isEmpty(phone) && !UrlValidator.isPhone(phone) ){
			return UserInfoError.UserInfoError_Phone;
		}
		if( !UrlValidator.isEmpty(cid) && UrlValidator.isTooLong(cid, 19, false) ){
			return UserInfoError.UserInfoError_Cid;
		}
		if( !UrlValidator.isEmpty(email) ){
			// Email has two checks, length first and then format, and both report the same error
			// code.
			if( UrlValidator.isTooLong(email, 50, false) ){
				return UserInfoError.UserInfoError_Email;
			}
			if( !UrlValidator.isEmail(email) ){
				return UserInfoError.UserInfoError_Email;
			}
		}
		if( !UrlValidator.isEmpty(addr) && UrlValidator.isTooLong(addr, 30, false) ){
			return UserInfoError.UserInfoError_Addr;
		}
		// Numeric fields reject only negative values, so the default of 0 passes.
		if( age < 0  ){
			return UserInfoError.UserInfoError_Age;
		}
		if( !UrlValidator.isEmpty(medicalHistory) && UrlValidator.isTooLong(medicalHistory, 10, false) ){
			return UserInfoError.UserInfoError_MedicalHistory;
		}
		if( !UrlValidator.isEmpty(appeal) && UrlValidator.isTooLong(appeal, 50, false) ){
			return UserInfoError.UserInfoError_Appeal;
		}
		if( height < 0 ){
			return UserInfoError.UserInfoError_Height;
		}
		if( weight < 0 ){
			return UserInfoError.UserInfoError_Weight;
		}
		if( haveHeartDisease == null ){
			haveHeartDisease = HEART_DISEASE.UNKNOW;
		}
		return UserInfoError.UserInfoError_No;
	}
	
}
