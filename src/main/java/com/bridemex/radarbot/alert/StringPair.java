/*
 * Holds one mutable key and value, both strings, in public fields.
 */
package com.bridemex.radarbot.alert;

public class StringPair
{
	public String key;
	public String value;
}// class StringPair
