/*
 * Serializable record of a user id with a score and a kMoney amount, set by the constructor and
 * printed by toString.
 */
package com.elvara.im.protocol.model;

import java.io.Serializable;

public class UserScore implements Serializable{
	
	private static final long serialVersionUID = 4580219077727402657L;
	
	public int uid;
	public int score;
	public int kMoney;
	
	public UserScore( int uid,int score,int kMoney){
		this.uid = uid;
		this.score = score;
		this.kMoney = kMoney;
	}
	@Override
	public String toString() {
		return "uid:" + uid + ", score:" + score + ",kMoney:" + kMoney
				;
	}
	
	
}
