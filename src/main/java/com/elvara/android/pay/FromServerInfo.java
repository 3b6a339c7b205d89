package com.elvara.android.pay;

//用来封装从服务器上获取的信息。
public class FromServerInfo {

	// 是否成功,success=true
	public String isSuccess = "";

	// 调用alipay的Url
	public String content = "";

	// 服务器端返回获取的sign签名
	public String sign = "";
}
