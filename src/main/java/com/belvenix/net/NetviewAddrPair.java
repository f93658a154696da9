/*
 * Holds a host and port that are parsed from, and printed back as, "host:port". getInstance
 * returns null for null input or for text that parse rejects.
 */
package com.belvenix.net;

public class NetviewAddrPair {
	public String addr;
	public int port;
	public static NetviewAddrPair getInstance(String resp){
		NetviewAddrPair res = null;
		if(resp != null){
			res = new NetviewAddrPair();
			if(!res.parse(resp))
				res = null;
		}
		return res;
	}
	
	private NetviewAddrPair(){
	}
	
	public NetviewAddrPair(String addr, int port){
		this.addr = addr;
		this.port = port;
	}
	
	/**
	 * The text must split into exactly two parts with a numeric port. For example, "h:80" passes,
	 * while "h:1:2" or "h:x" return false. A bad port returns false after addr has already been
	 * set.
	 */
	public boolean parse(String resp){
		boolean res = true;
		String[] tmp = resp.split(":");
		if(tmp == null || tmp.length != 2)
			return false;
		
		this.addr = tmp[0];
		try{
			this.port = Integer.parseInt(tmp[1]);
		}catch(Exception e){
			res = false;
		}
		return res;
	}
	
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder(String.valueOf(addr));
		res.append(":").append(port);
		return res.toString();
	}
}
