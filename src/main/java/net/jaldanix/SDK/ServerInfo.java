/*
 * Holds one server's description as strings, all starting empty; Reset empties them again so the
 * XML handler can reuse one instance for each record.
 */
package net.jaldanix.SDK;

import java.io.Serializable;

public class ServerInfo implements Serializable{
	
	public String Manufacturer;
	public String ModelName;
	public String ModelNumber;
	public String ProductType;
	public String IP;
	public String Port;
	public String Mac;
	public String Type;                       // 區別 Hermes H 與 Web Site W
	public String Name;
	
	public ServerInfo(){
		Manufacturer = "";
		ModelName = "";
		ModelNumber = "";
		ProductType = "";
		IP = "";
		Port = "";
		Mac = "";
		Type = "";
		Name = "";
	}
	
	public void Reset(){
		Manufacturer = "";
		ModelName = "";
		ModelNumber = "";
		ProductType = "";
		IP = "";
		Port = "";
		Mac = "";
		Type = "";
		Name = "";
	}

}
