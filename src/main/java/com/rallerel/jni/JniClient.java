package com.rallerel.jni;

public class JniClient {

	public static int version = 1;   
	/**
	 * 加密调用函数
	 * @param srcstr 明文字符串
	 * @param keystr 秘钥字符串
	 * @param keyinitial 秘钥校验值
	 * @return
	 */
	public  static native String encrypt(String srcstr,String keystr,int keyinitial); 	
	/**
	 * Loads the native library when the class is first used; encrypt fails if it is not packaged.
	 */
	static
	{
		System.loadLibrary("NdkEncrypt");
	}
}
