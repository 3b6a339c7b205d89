package com.elvara.android.pay;

//封装一些支付宝相关的常量值
public final class AlixId {
	
	//基准id，在一个继承结构中，子类数值应该在父类数值之后
	public static final int  BASE_ID = 0;
	
	//希望获得的请求支付的handler的请求码
	public static final int RQF_PAY = BASE_ID + 1;
	
	//希望获得检查客户端的handler的请求码
	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;
	

}
