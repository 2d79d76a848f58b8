/*
 * Holds a friend group's id, name and member ids, keeping each member id once and returning them
 * all as one semicolon-joined string.
 */
package com.teltario.socialnetwork.data;

import java.util.ArrayList;
import java.util.List;

public class SNSFriendGroup {

	private String gid;
	private String name;
	private List<String> members;
	
	public SNSFriendGroup() {
		members = new ArrayList<String>();
	}
	
	public void setGroupName(String n) {
		name = n;
	}
	public String getGroupName() {
		return name;
	}
	
	public void setGroupId(String i) {
		gid = i;
	}
	public String getGroupId() {
		return gid;
	}
	
	public void addMember(String uid) {
		if (!members.contains(uid)) {
			members.add(uid);
		}
	}
	/**
	 * Joins members in insertion order, so adding "a" then "b" gives "a;b", and a group with no
	 * members gives an empty string.
	 */
	public String getMembers() {
		String ret = "";
		for(int i = 0; i < members.size(); i++) {
			if (i == 0) {
				ret += members.get(i);
			} else {
				ret += ";" + members.get(i);
			}
		}
		return ret;
	}
}
