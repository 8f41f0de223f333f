/*
 * Plain data holder with a name and two integer fields.
 */
package net.jaldanix.SDK;

public class DI_entity {
	public  String  m_istrName;
	public  int   m_iPos;
	public  int   m_img_id;

}
