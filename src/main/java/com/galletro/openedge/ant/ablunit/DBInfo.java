package com.galletro.openedge.ant.ablunit;

import java.io.File;
import java.util.Objects;

import org.apache.tools.ant.BuildException;

/**
 *  DB Info
 *   
 */
public class DBInfo {

	/**
	 * Connection settings for one database, turned into command-line options by getDbString.
	 */
	private String dbName;
	private String host;
	private String port;
	private String userId;
	private String password;
	
	
	/**
	 *Registers the DB name or local database path.
	 * 
	 * @param name DB name
	 */
	public void setName(String name) {
		if (name == null || name.trim().length() == 0) {
			throw new BuildException("DB name cannot be null or empty.");
		}
		
		// Any slash or backslash marks the name as a path. That path must be an existing file
		// ending in ".db" (ignoring case) and is stored absolute. Any other name is kept verbatim.
		if (name.contains("\\") || name.contains("/")) {
			File dbFile = new File(name);
			if (!dbFile.exists() || !dbFile.isFile() 
					|| !dbFile.getName().toLowerCase().endsWith(".db")) {
				throw new BuildException(name 
					+ " is not a valid local DB.");
			}
			this.dbName = dbFile.getAbsolutePath();
		} else {
			this.dbName = name;			
		}
	}


	/**
	 * @return DB name or absolute path of the local database
	 */
	public String getName() {
		return dbName;
	}


	/**
	 *Registers host name or IP address of the machine hosting the server
	 * 
	 * @param host name
	 */
	public void setHost(String host) {
		this.host = host;
	}


	/**
	 * @return host name or IP address of the machine hosting the server
	 */
	public String getHost() {
		return host;
	}


	/**
	 *Registers port number of the server
	 * 
	 * @param port number
	 */
	public void setPort(String port) {
		// Not validated. It is passed verbatim after -S.
		this.port = port;
	}


	/**
	 * @return port number
	 */
	public String getPort() {
		return port;
	}


	/**
	 *Retrieves user id
	 * 
	 * @return user id
	 */
	public String getUserId() {
		return userId;
	}


	/**
	 *Retrieves password
	 * 
	 * @return password
	 */
	public String getPassword() {
		return password;
	}


	/**
	 *Registers password
	 * 
	 * @param password password
	 */
	public void setPassword(String password) {
		this.password = password;
	}


	/**
	 *Registers user id
	 * 
	 * @param userId user id
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Because classes are compared with getClass, a subclass instance never equals a DBInfo.
		if (obj == null || obj.getClass() != this.getClass())
			return false;
		
		final DBInfo dbInfo = (DBInfo) obj;
		return (Objects.equals(this.port, dbInfo.port) 
				&& Objects.equals(this.host, dbInfo.host)
				&& Objects.equals(this.dbName, dbInfo.dbName)
				&& Objects.equals(this.userId, dbInfo.userId)
				&& Objects.equals(this.password, dbInfo.password));
	}
	
	@Override
	public int hashCode() {
		// Hashes the same five fields as equals, so equal objects hash equally. Null fields
		// contribute 0.
		int hashCode = 7;
		hashCode = 31 * hashCode + (null == dbName ? 0 : dbName.hashCode());
		hashCode = 31 * hashCode + (null == host ? 0 : host.hashCode());
		hashCode = 31 * hashCode + (null == port ? 0 : port.hashCode());
		hashCode = 31 * hashCode + (null == userId ? 0 : userId.hashCode());
		hashCode = 31 * hashCode + (null == password ? 0 : password.hashCode());
		return hashCode;
	}
	

	public String getDbString() {
		// For example, name "sports", host "localhost" and port "5555" give "-db sports -N TCP -H
		// localhost -S 5555". "-N TCP" is always present, and unset parts are left out.
		return "-db " + getName() + " -N TCP" + getHostString() 
			+ getServiceString() + getUserIdString() + getPasswordString();
	}


	private String getHostString() {
		if (host != null) {
			return " -H " + host;
		}
		return "";
	}


	private String getServiceString() {
		if (port != null) {
			return " -S " + port;
		}
		return "";
	}


	private String getUserIdString() {
		if (userId != null) {
			return " -U " + userId;
		}
		return "";
	}


	private String getPasswordString() {
		if (password != null) {
			return " -P " + password;
		}
		return "";
	}
}
