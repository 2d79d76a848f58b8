/*
 * Turns server browse entries for files and folders into one record holding id, name, type flag,
 * size and an Attribute whose times are in seconds. Each converting constructor sets entryType (0
 * for a file entry, 1 for a folder entry) and derives the creation time from the server's
 * created-time text.
 */
package com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity;

import android.util.Log;

import com.teltario.service.cloudstorage.MyLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.yostore.aws.api.entity.Attribute;
import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;

public class FsInfo {
	/**
	 * FileId (FileObjId/FolderObjId) returned by the server side.
	 */
	public String entryId;

	/**
	 * 0 for files, 1 for folders.
	 */
	public int entryType = 0;

	/**
	 * Display name returned by the server.
	 */
	public String display;

	/**
	 * Parent fileId
	 */
	public String parent;
	// Bytes for file size
	public long size = 0;

	/**
	 * Binary unit constants: MB is 1,048,576 and TB is 1024 to the fourth power.
	 */
	private final long KB = 1024;
	private final long MB = KB * KB;
	private final long GB = MB * KB;
	private final long TB = GB * KB;

	public Attribute attribute;

	private static String TAG = "FsInfo";
	/**
	 * Per-instance formatter, so no SimpleDateFormat object is shared between FsInfo instances.
	 */
	private final DateFormat createTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final DateFormat attTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	
	public FsInfo() {
		
	}
	
	public FsInfo(int entryType, String display) {
		this.entryType = entryType;
		this.display = display;
	}

	/**
	 * attribute is cleared just before the test, so the test always passes and a fresh Attribute
	 * is built. Its times stay unset when the server sends no created time.
	 */
	public FsInfo(B_FileInfo fi) {
		this.entryId = fi.getId();
		this.display = fi.getDisplay();
		this.attribute = null;
		if(this.attribute==null || ((this.attribute.getLastwritetime() == null||this.attribute.getLastwritetime().trim().length() <= 0)&&
				(this.attribute.getCreationtime() == null || this.attribute.getCreationtime().trim().length() <= 0))){
			this.attribute = new Attribute();
			if (fi.getCreatedtime() != null && fi.getCreatedtime().trim().length()>0) {
				long ctime = 0;
				try{
					MyLog.d(TAG, "getCreatedtime from server: "+fi.getCreatedtime(), false);
					Date d = createTimeFormat.parse(fi.getCreatedtime().trim());
					ctime = d.getTime();
				}catch(ParseException pe){
					Log.e(TAG, pe.getMessage(), pe);
					// Fallback for plain numeric text; if that also fails, ctime stays 0 and the
					// creation time becomes "0".
					try{
						ctime = Long.parseLong(fi.getCreatedtime());
					}catch(NumberFormatException e){
						Log.e(TAG, e.getMessage(), e);
					}
				}
				long _nowDateTime = new Date().getTime();
				// values far beyond the current time are taken as a finer unit than milliseconds
				if(ctime > (_nowDateTime*10)){
					this.attribute.setCreationtime(String.valueOf(ctime/1000000));
					MyLog.d(TAG, "create time set to attribute from server: "+String.valueOf(ctime/1000000), false);
				}else{
					this.attribute.setCreationtime(String.valueOf(ctime/1000));
					MyLog.d(TAG, "create time set to attribute from server: "+String.valueOf(ctime/1000), false);
				}
				// Last access and last write times copy the creation time.
				if(this.attribute.getCreationtime() != null){
					this.attribute.setLastaccesstime(this.attribute.getCreationtime());
					this.attribute.setLastwritetime(this.attribute.getCreationtime());
				}
			}
		}
		this.entryType = 0;
		this.size = fi.getSize();
	}

	/**
	 * Same conversion as for files but with no numeric fallback: an unparsable created time leaves
	 * the Attribute without a creation time, and access and write times are never set here.
	 */
	public FsInfo(B_FolderInfo fi) {
		this.entryId = fi.getId();
		this.display = fi.getDisplay();
		this.attribute = null;

		if(this.attribute==null || ((this.attribute.getLastwritetime() == null||this.attribute.getLastwritetime().trim().length() <= 0)&&
				(this.attribute.getCreationtime() == null || this.attribute.getCreationtime().trim().length() <= 0))){
			this.attribute = new Attribute();
			if (fi.getCreatedtime() != null && fi.getCreatedtime().trim().length()>0) {
				try{
					MyLog.d(TAG, "getCreatedtime from server: "+fi.getCreatedtime(), false);
					Date d = createTimeFormat.parse(fi.getCreatedtime().trim());
					long createTimeLong = d.getTime();
					long _nowDateTime = new Date().getTime();
					if(createTimeLong > (_nowDateTime*10)){
						this.attribute.setCreationtime(String.valueOf(createTimeLong/1000000));
						MyLog.d(TAG, "create time set to attribute from server: "+String.valueOf(createTimeLong/1000000), false);
					}else{
						this.attribute.setCreationtime(String.valueOf(createTimeLong/1000));
						MyLog.d(TAG, "create time set to attribute from server: "+String.valueOf(createTimeLong/1000), false);
					}
				}catch(ParseException pe){
					
				}
			}
		}
		// Folders carry no size; size keeps its default of 0.
		this.entryType = 1;
	}
	
}
