/*
 * Immutable holder for one SIP account. The constructor takes every value once and the getters
 * only return them. A profile built from the stored settings therefore stays fixed once it is
 * created.
 */
package com.zayan.object;

/**
 * The SIP account that the settings hold.
 */
public class UserProfile {
	private final String userName, password, host, outBound, opCode;
	/**
	 * Ports are plain ints here; the settings reader parses them from stored strings and uses 5060
	 * when none is set.
	 */
	private final int port, outBoundPort;

	public UserProfile(String userName, String password, String host, int port, String outBound, int outBoundPort, String opCode) {
		this.userName=userName;
		this.password=password;
		this.host=host;
		this.port=port;
		this.outBound=outBound;
		this.outBoundPort=outBoundPort;
		this.opCode=opCode;
	}
	public String getUserName() {return userName;}
	public String getPassword() {return password;}
	public String getHost() {return host;}
	public int getPort() {return port;}
	public String getOutBound() {return outBound;}
	public int getOutBoundPort() {return outBoundPort;}
	public String getOpCode() {return opCode;}
}
