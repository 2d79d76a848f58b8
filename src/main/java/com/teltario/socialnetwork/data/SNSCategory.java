/*
 * A page category's id and name, held as two public fields with no accessors.
 */
package com.teltario.socialnetwork.data;

/**
 * A page category.
 */
public class SNSCategory {
	public String id;
	public String name;
}
